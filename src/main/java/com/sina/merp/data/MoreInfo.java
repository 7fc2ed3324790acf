/*
 * Maps one row of the xUtils table "application_more". It has the same id, name, url, image,
 * new-flag and type columns as HomeInfo, but no type id or type name columns and no SliderItem
 * parent. bCanDelete, bSelect and order have no @Column, so they are kept only in memory.
 */
package com.sina.merp.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "application_more")
public class MoreInfo {

	@Column(isId = true, name = "Item_Id")
	private String id;

	@Column(name = "Name")
	private String name;

	@Column(name = "Url")
	private String url;

	@Column(name = "Img_Url")
	private String img_ur;

	/**
	 * Starts as true, so an item can be deleted unless something turns this off. Like bSelect, it
	 * is not saved to the table.
	 */
	private boolean bCanDelete = true;

	private boolean bSelect = false;

	@Column(name = "Is_New")
	private int isNew;
	
	@Column(name = "Type")
	private String type;
	
	/**
	 * Not stored by xUtils, so display order has to be set again after rows are loaded.
	 */
	private int order;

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

	public String getImg_ur() {
		return img_ur;
	}

	public void setImg_ur(String img_ur) {
		this.img_ur = img_ur;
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
	

}
