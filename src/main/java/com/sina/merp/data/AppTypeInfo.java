package com.sina.merp.data;

/**
 * An app category: its shown name and its type id.
 */
public class AppTypeInfo {

	private String name;
	private String id;

	public AppTypeInfo(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
