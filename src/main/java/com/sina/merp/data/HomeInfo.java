/*
 * Maps one row of the xUtils table "application" and is also used as an item on screen through
 * SliderItem. Only fields marked @Column are stored: Item_Id is the primary key, plus name, url,
 * image url, type id, type name, the new flag and type. app_type, menu_list, delete, the
 * bCanDelete and bSelect flags and order live only in memory. The nine-argument constructor fills
 * the descriptive fields but leaves isNew, type and order at their defaults.
 */
package com.sina.merp.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "application")
public class HomeInfo extends SliderItem {

	@Column(isId = true, name = "Item_Id")
	private String id;

	@Column(name = "Name")
	private String name;

	@Column(name = "Url")
	private String url;
	
	@Column(name = "Img_Url")
	private String img_url;

	@Column(name = "Type_Id")
	private String type_id;
	
	@Column(name = "Type_Name")
	private String type_name;
	
	private String app_type;
	private String menu_list;
	private String delete;
	
	/**
	 * Starts as true, so a new item can be deleted unless something sets this to false. bSelect
	 * starts unselected.
	 */
	private boolean bCanDelete = true;
			
	private boolean bSelect = false;
	
	@Column(name = "Is_New")
	private int isNew;
	
	@Column(name = "Type")
	private String type;
	
	/**
	 * order is not stored in the table, so any ordering must be applied again after loading.
	 */
	private int order;

	public HomeInfo() {
		super();
	}

	public HomeInfo(String id, String name, String url, String img_url, String type_id,
			String type_name, String app_type, String menu_list, String delete) {
		super();
		this.id = id;
		this.name = name;
		this.url = url;
		this.img_url = img_url;
		this.app_type = app_type;
		this.type_id = type_id;
		this.type_name = type_name;
		this.menu_list = menu_list;
		this.delete = delete;
	}

	public boolean isbCanDelete() {
		return bCanDelete;
	}

	public void setbCanDelete(boolean bCanDelete) {
		this.bCanDelete = bCanDelete;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The accessors are named getImg_ur and setImg_ur but read and write the field img_url.
	 */
	public String getImg_ur() {
		return img_url;
	}

	public void setImg_ur(String img_ur) {
		this.img_url = img_ur;
	}
	
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isbSelect() {
		return bSelect;
	}

	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setApp_type(String app_type) {
		this.app_type = app_type;
	}

	public String getApp_type() {
		return app_type;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public String getType_name() {
		return type_name;
	}

	public void setMenu_list(String menu_list) {
		this.menu_list = menu_list;
	}

	public String getMenu_list() {
		return menu_list;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

	public String getDelete() {
		return delete;
	}
	

}
