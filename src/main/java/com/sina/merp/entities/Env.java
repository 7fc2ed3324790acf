package com.sina.merp.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The environment record: type "2" is the formal environment, "3" the test one.
 */
@Table(name = "env")
public class Env {

	@Column(name = "id", isId = true)
	private String id;

	@Column(name = "type")
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
