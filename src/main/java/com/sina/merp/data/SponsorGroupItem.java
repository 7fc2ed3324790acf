/*
 * Holds one member who can be chosen when starting a chat: name, image, department, ID and email,
 * plus the bSel flag that marks whether this member has been picked.
 */
package com.sina.merp.data;

/*发起聊天 选择组员（搜索、已有群组选择） 获取数据 Item定义*/
public class SponsorGroupItem {

	String employName; // 员工姓名
	String imgUrl; // 图片
	String employDept; // 部门
	String employId; // id
	String email; // 邮箱
	/**
	 * Defaults to false, so a new item starts unselected until setbSel(true) is called.
	 */
	boolean bSel;// 是否已选择
	
	public boolean isbSel() {
		return bSel;
	}

	public void setbSel(boolean bSel) {
		this.bSel = bSel;
	}

	public String getEmployName() {
		return employName;
	}

	public void setEmployName(String employName) {
		this.employName = employName;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getEmployDept() {
		return employDept;
	}

	public void setEmployDept(String employDept) {
		this.employDept = employDept;
	}

	public String getEmployId() {
		return employId;
	}

	public void setEmployId(String employId) {
		this.employId = employId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
