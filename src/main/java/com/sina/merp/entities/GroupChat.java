/*
 * Maps the single Group_Chat_Id column of the groupchat table; getId and setId read and write that
 * value.
 */
package com.sina.merp.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

//列表
@Table(name = "groupchat")
public class GroupChat {
	//列表id
	@Column(name = "Group_Chat_Id")
	private String group_chat_id;
	
	public String getId() {
		return group_chat_id;
	}

	public void setId(String group_chat_id) {
		this.group_chat_id = group_chat_id;
	}
	
}
