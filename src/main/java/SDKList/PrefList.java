package SDKList;

/**
 * One row of the preferences pop-up: its text, drawable name, id, url and type ("2" opens the
 * url in PlatformActivity).
 */
public class PrefList {

	private String text;
	private String image;
	private String id;
	private String url;
	private String type;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		return image;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
