/*
 * Process-wide singleton that builds cache directory paths under the storage root reported by
 * StorageHelper. Each getter builds its path on first call, asks StorageHelper to create the
 * directory, keeps the string in a field and returns that field afterwards. The thumbnail root is
 * nested inside the image root, so asking for it also creates the image folder. The public
 * constants are key names and flag values; nothing in this class reads them.
 */
package com.sina.merp.factory;

import com.sina.merp.helper.StorageHelper;

public class CacheFactory {
	/**
	 * volatile so the double-checked read in get() never sees a partly built instance.
	 */
	private static volatile CacheFactory cacheFactory = null;
	
	private String thumbImageCacheRoot = null;
	private String imageCacheRoot = null;
	private String fileCacheRoot = null;
	private String configCacheRoot = null;

	private final static String THUMBIMAGE_CACHE_FOLDER = "/thumbimages";
	private final static String IMAGE_CACHE_FOLDER = "/cache/images";
	private final static String FILE_CACHE_FOLDER = "/cache/shareFiles";
	private final static String CONFIG_CACHE_FOLDER = "/config";
	public final static String HEAD_MODULE_FOLDER = "/head";
	
	
	public final static String USER_INFO_IMG = "userImg";
	public final static String USER_INFO_NAME = "userName";
	public final static String HAVE_CACHE = "haveCache";
	public final static String HAVE_CACHE_DEFAULT = "no";
	public final static String HAVE_CATHE_DONE = "yes";
	public final static String GENDER_INFO = "genderInfo";
	public final static int GENDER_INFO_MALE = 1;//男
	public final static int GENDER_INFO_FEMALE = 2;//女
	public final static String ALLAPP_INFO = "allAppInfo";
	
		
	public final static String APPMORE_INFO = "appMoreInfo";
	public final static String HOME_BANNER = "homeBanner";
	public final static String HOME_INFO = "homeInfo";
	public final static String DEFAULT_INFO = "default";

	
	/**
	 * Same key string as APPMORE_INFO, so both constants address one entry.
	 */
	public final static String APPMORE_INFO_MODIFY = "appMoreInfo";
	public final static String APPMORE_INFO_MODIFY_YES = "yes";
	public final static String APPMORE_INFO_MODIFY_NO = "no";
	
	
	private CacheFactory() {}
	
	/**
	 * The lock is taken only while the instance is still null, and the second check stops two
	 * threads that both passed the first from each creating one.
	 */
	public static CacheFactory get() {
		if(cacheFactory == null) {
			synchronized (CacheFactory.class) {
				if(cacheFactory == null) {
					cacheFactory = new CacheFactory();
				}
			}
		}
		return cacheFactory;
	}
	
	public String getThumbImageCacheRoot() {
		if(thumbImageCacheRoot != null) {
			return thumbImageCacheRoot;
		}
		// Example: with a storage root of /sdcard/app this yields
		// /sdcard/app/cache/images/thumbimages.
		thumbImageCacheRoot = getImageCacheRoot() + THUMBIMAGE_CACHE_FOLDER;
		StorageHelper.makedirs(thumbImageCacheRoot);
		return thumbImageCacheRoot;
	}

	public String getImageCacheRoot() {
		
		if(imageCacheRoot != null) {
			return imageCacheRoot;
		}
		imageCacheRoot = StorageHelper.get().getRoot().getAbsolutePath() + IMAGE_CACHE_FOLDER;
		StorageHelper.makedirs(imageCacheRoot);
		return imageCacheRoot;
	}
	
	public String getFileCacheRoot() {
		if(fileCacheRoot != null) {
			return fileCacheRoot;
		}
		fileCacheRoot = StorageHelper.get().getRoot().getAbsolutePath() + FILE_CACHE_FOLDER;
		StorageHelper.makedirs(fileCacheRoot);
		return fileCacheRoot;
	}
		
	public String getConfigCacheRoot() { 
		if(configCacheRoot != null) {
			return configCacheRoot;
		}
		configCacheRoot = StorageHelper.get().getRoot().getAbsolutePath() + CONFIG_CACHE_FOLDER;
		StorageHelper.makedirs(configCacheRoot);
		return configCacheRoot;
	}
	
	
	
}
