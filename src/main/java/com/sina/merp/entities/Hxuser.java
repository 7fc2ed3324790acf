/*
 * Maps one row of the hxuser table through xUtils annotations. Each column name comes from its
 * annotation, so renaming a Java field does not rename the stored column.
 */
package com.sina.merp.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A chat user's nickname and head image, keyed by the user id.
 */
@Table(name = "hxuser")
public class Hxuser {

	/**
	 * isId makes this the key column, so the table holds one row per id.
	 */
	@Column(name = "id", isId = true)
	private String id;

	@Column(name = "nick_name")
	private String nickName;

	@Column(name = "url")
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
