package generalClass;

/**
 * Role and server of the player who starts a purchase.
 */
public class GameInfo {

	private String roleId = "0";
	private String serverId = "0";

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleId() {
		return this.roleId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerId() {
		return this.serverId;
	}
}
