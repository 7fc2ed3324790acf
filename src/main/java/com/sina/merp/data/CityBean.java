package com.sina.merp.data;

/**
 * One row of the app-management list: an app, or (with title set) a group header.
 */
public class CityBean {

	private String id;
	private String name;
	private String img_url;
	private String url;
	private int isNew;
	private String type_id;
	private String type_name;
	private String menu_list;
	private String type;
	private String tag;
	/**
	 * True for a group header row.
	 */
	public boolean isTitle = false;
	private boolean bCanDelete = true;
	private boolean bSelect = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg_ur() {
		return img_url;
	}

	public void setImg_ur(String img_url) {
		this.img_url = img_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public String getMenu_list() {
		return menu_list;
	}

	public void setMenu_list(String menu_list) {
		this.menu_list = menu_list;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTitle(boolean title) {
		this.isTitle = title;
	}

	public boolean isbCanDelete() {
		return bCanDelete;
	}

	public boolean isbSelect() {
		return bSelect;
	}

	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}
}
