package SDKList;

import org.json.JSONArray;

/**
 * One promo product from the in-game settings: its product id and product type ("consume" or
 * "purchase"), with the whole promo list it came from.
 */
public class Promo {

	private JSONArray list;
	private String id;
	private String type;

	public void setList(JSONArray list) {
		this.list = list;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
