package com.sina.merp.data;

/**
 * A person in an employee list: id, name, head image and the row type.
 */
public class PersonInfo {

	private String id;
	private String name;
	private String imgUrl;
	private int type;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public int getType() {
		return type;
	}
}
