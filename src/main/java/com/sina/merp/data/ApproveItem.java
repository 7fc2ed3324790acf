/*
 * Holds one approval entry: a count, a name, an image address, a target address and a flag for
 * whether authentication is needed. Each field has a plain getter and setter.
 */
package com.sina.merp.data;

public class ApproveItem {
	/**
	 * The fields have package access, so other classes in this package can also reach them
	 * directly.
	 */
	int apprCount;
	String apprName;
	String imgUrl;
	String directUrl;
	boolean needAuth;

	public boolean isNeedAuth() {
		return needAuth;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	public String getDirectUrl() {
		return directUrl;
	}

	public void setDirectUrl(String directUrl) {
		this.directUrl = directUrl;
	}

	public int getApprCount() {
		return apprCount;
	}

	public void setApprCount(int apprCount) {
		this.apprCount = apprCount;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getApprName() {
		return apprName;
	}

	public void setApprName(String apprName) {
		this.apprName = apprName;
	}
}
