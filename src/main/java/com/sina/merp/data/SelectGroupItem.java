package com.sina.merp.data;

/**
 * A group chat the user can pick: id, name and head image.
 */
public class SelectGroupItem {

	private String groupId;
	private String groupName;
	private String imgUrl;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
