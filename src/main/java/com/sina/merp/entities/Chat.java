package com.sina.merp.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A chat, keyed by the id of the user or group it is with.
 */
@Table(name = "chat")
public class Chat {

	@Column(name = "id", isId = true)
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
