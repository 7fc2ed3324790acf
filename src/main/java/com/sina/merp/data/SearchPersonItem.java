/*
 * Holds one person search result for a list: image, name, department, direct URL, employee ID,
 * email and two phone forms, plus a type, a contact flag, a numeric id and two string flags.
 * Extending SliderItem lets each item also carry the SlideView it is shown in. Every member is a
 * plain getter or setter with no checks, so values are stored and returned as given; unset String
 * fields stay null and the int fields stay 0.
 */
package com.sina.merp.data;

public class SearchPersonItem extends SliderItem {

	private String ImgUrl;
	private String PersonName;
	private String DepartName;
	private String DirectUrl;
	private String EmployID;
	private String Email;
	private String TelNumber;
	private String SimpleTelNumber;

	private String PeopleType;

	/**
	 * Two accessor pairs, getIsMyContact/setIsMyContact and isMyContact/setMyContact, both read
	 * and write this one field, so a write through either pair is seen by the other.
	 */
	private int isMyContact;

	private int id;

	private String isPosition;

	private String delete;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPeopleType() {
		return PeopleType;
	}

	public void setPeopleType(String peopleType) {
		PeopleType = peopleType;
	}

	public int getIsMyContact() {
		return isMyContact;
	}

	public void setIsMyContact(int isMyContact) {
		this.isMyContact = isMyContact;
	}

	public String getIsPosition() {
		return isPosition;
	}

	public void setIsPosition(String isPosition) {
		this.isPosition = isPosition;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getImgUrl() {
		return ImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}

	public String getPersonName() {
		return PersonName;
	}

	public void setPersonName(String personName) {
		PersonName = personName;
	}

	public String getDepartName() {
		return DepartName;
	}

	public void setDepartName(String departName) {
		DepartName = departName;
	}

	public String getDirectUrl() {
		return DirectUrl;
	}

	public void setDirectUrl(String directUrl) {
		DirectUrl = directUrl;
	}

	public String getEmployID() {
		return EmployID;
	}

	public void setEmployID(String employID) {
		EmployID = employID;
	}

	public String getTelNumber() {
		return TelNumber;
	}

	public void setTelNumber(String telNumber) {
		TelNumber = telNumber;
	}

	/**
	 * Returns the same int as getIsMyContact, not a boolean, so callers compare it to a number.
	 */
	public int isMyContact() {
		return isMyContact;
	}

	public void setMyContact(int isMyContact) {
		this.isMyContact = isMyContact;
	}

	public String getSimpleTelNumber() {
		return SimpleTelNumber;
	}

	public void setSimpleTelNumber(String simpleTelNumber) {
		SimpleTelNumber = simpleTelNumber;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

}
