package com.sina.merp.data;

/**
 * One row of the app-management list: an app (the fields of HomeInfo), or (with title set) a
 * group header.
 */
public class CityBean extends HomeInfo {

	private String tag;
	/**
	 * True for a group header row.
	 */
	public boolean isTitle = false;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTitle(boolean title) {
		this.isTitle = title;
	}
}
