/*
 * Holds one group member record: an index letter, name, image address, department, id, email and
 * an owner flag, with a getter and setter for each, on top of what SliderItem carries.
 */
package com.sina.merp.data;

public class AtGroupItem extends SliderItem {
	String letter;
	String employName;
	String imgUrl;
	String employDept;
	String employId;
	String email;
	/**
	 * Stays false until setOwner(true) is called. The getter is named getOwner rather than
	 * isOwner.
	 */
	boolean owner;

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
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

	public boolean getOwner() {
		return owner;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}
}
