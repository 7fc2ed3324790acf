/*
 * Locates and creates the app's storage folders. get hands out one lazily built shared instance.
 * getRoot tries a Koudai folder on each preset mount in order, falls back to one under the
 * internal files path, and caches the first that exists. getSDCardRootPath caches the first preset
 * mount that exists. makedirs creates missing parent folders recursively.
 */
package com.sina.merp.helper;

import java.io.File;

public class StorageHelper {
	public final static String LI_PACKAGE_NAME = "com.sina.merp";
	private static final String LI_ROOT_FOLDER_TEMPLATE = "%s/Koudai";
	/**
	 * 配置文件夹 cache 文件夹， 要按着RootStroage优先级排列
	 */
	private static final String[] LI_ROOT_STORAGE_LIST = { "/mnt/sdcard", "/mnt/sdcard2",
		"/mnt/sdcard-ext" };

	private static StorageHelper sfStorageHelper = null;
	private File sdRoot = null;
	private File avaiRoot = null;
	
	public static StorageHelper get()
	{
		if (sfStorageHelper != null)
		{
			return sfStorageHelper;
		}
		sfStorageHelper = new StorageHelper();
		return sfStorageHelper;
	}
	/**
	 * @Title: StorageHelper
	 * @Description: 构造函数
	 */
	private StorageHelper() {

	}

	/**
	 * 得到应用的root目录，优先使用SDCard，否则使用应用内部目录
	 * 
	 * @return
	 */
	public File getRoot() {
		// Only a found folder is cached, so after a null result the next call repeats the whole
		// search.
		if (avaiRoot == null) {
			for (int idx = 0; idx < LI_ROOT_STORAGE_LIST.length; idx++) {
				// The first entry gives /mnt/sdcard/Koudai.
				String rootPath = String.format(LI_ROOT_FOLDER_TEMPLATE,
						LI_ROOT_STORAGE_LIST[idx]);
				File rootFolder = new File(rootPath);
				// 尝试创建这些预设的地址
				if (!rootFolder.exists() && !rootFolder.mkdirs()) {
					StorageHelper.makedirs(rootFolder);
				}

				// 如果是正确的文件系统
				if (rootFolder.exists()) {
					avaiRoot = rootFolder;
					return avaiRoot;
				}
			}

			// The fallback path is /data/data/com.sina.merp/files/Koudai.
			File rootFolder = new File(String.format(LI_ROOT_FOLDER_TEMPLATE,
					String.format("/data/data/%s/files", StorageHelper.LI_PACKAGE_NAME)));
			if (!rootFolder.exists() && !rootFolder.mkdirs()) {
				StorageHelper.makedirs(rootFolder);
			}
			if (rootFolder.exists()) {
				avaiRoot = rootFolder;
				return avaiRoot;
			}

			return null;
		}
		return avaiRoot;
	}
	public String getSDCardRootPath(){
		if (sdRoot == null) {
			for (int idx = 0; idx < LI_ROOT_STORAGE_LIST.length; idx++) {
				String rootPath = LI_ROOT_STORAGE_LIST[idx];
				File rootFolder = new File(rootPath);
				// 如果是正确的文件系统
				if (rootFolder.exists()) {
					sdRoot = rootFolder;
					return sdRoot.getAbsolutePath();
				}
			}

			return null;
		}
		return sdRoot.getAbsolutePath();
	}

	/**
	 * 创建文件夹路径
	 * 
	 * @param folder
	 */
	public static void makedirs(File folder) {
		// Recurses to the parent first so folders are made top-down, and an existing ancestor
		// stops the recursion.
		if (!folder.exists()) {
			StorageHelper.makedirs(folder.getParentFile());
			folder.mkdir();
		}
	}

	/**
	 * 创建文件夹路径
	 * 
	 * @param folder
	 */
	public static void makedirs(String folder) {
		// Same as the File overload, starting from a path string.
		File foldr = new File(folder);
		if (!foldr.exists()) {
			StorageHelper.makedirs(foldr.getParentFile());
			foldr.mkdir();
		}
	}
	
	public static boolean isFileExisted(String strFilePath) {
		File file = new File(strFilePath);
		return file.exists();
	}
}
