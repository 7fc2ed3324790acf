/*
 * Holds one message list entry: a title, an image address, a group id, the content, a target
 * address and a date as a long. It also has four boolean flags, all false until set, with a getter
 * and setter for each, on top of what SliderItem carries.
 */
package com.sina.merp.data;

public class MessageItem extends SliderItem {
	String imTitle;
	String imgUrl;
	String groupId;
	String content;
	String directUrl;
	long date;
	boolean hasNewIm = false;
	boolean bShowIm = false;
	boolean bTop = false;
	boolean bNotice = false;

	public boolean isbShowIm() {
		return bShowIm;
	}

	public void setbShowIm(boolean bShowIm) {
		this.bShowIm = bShowIm;
	}

	public boolean isbTop() {
		return bTop;
	}

	public void setbTop(boolean bTop) {
		this.bTop = bTop;
	}

	public boolean isbNotice() {
		return bNotice;
	}

	public void setbNotice(boolean bNotice) {
		this.bNotice = bNotice;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImTitle() {
		return imTitle;
	}

	/**
	 * The parameter is named imName, but its value goes into imTitle, the field that getImTitle
	 * returns.
	 */
	public void setImTitle(String imName) {
		this.imTitle = imName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDirectUrl() {
		return directUrl;
	}

	public void setDirectUrl(String directUrl) {
		this.directUrl = directUrl;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isHasNewIm() {
		return hasNewIm;
	}

	public void setHasNewIm(boolean hasNewIm) {
		this.hasNewIm = hasNewIm;
	}
}
