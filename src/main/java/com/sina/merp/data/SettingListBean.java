package com.sina.merp.data;

/**
 * The settings page's reply, read with Gson: the person ({name, img_url, is_vp}) and the list
 * of extra entries ({wallet: {name, url}}).
 */
public class SettingListBean {

	private Person person;
	private ListBean list;

	public Person getPerson() {
		return person;
	}

	public ListBean getList() {
		return list;
	}

	public static class Person {
		private String name;
		private String img_url;
		private int is_vp;

		public String getName() {
			return name;
		}

		public String getImg_url() {
			return img_url;
		}

		public int getIs_vp() {
			return is_vp;
		}
	}

	public static class ListBean {
		private Wallet wallet;

		public Wallet getWallet() {
			return wallet;
		}
	}

	public static class Wallet {
		private String name;
		private String url;

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}
}
