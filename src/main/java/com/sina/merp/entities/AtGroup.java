package com.sina.merp.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A group chat in which the user was mentioned, keyed by the group id.
 */
@Table(name = "atgroup")
public class AtGroup {

	@Column(name = "id", isId = true)
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
