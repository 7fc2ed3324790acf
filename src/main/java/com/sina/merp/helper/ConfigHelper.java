/*
 * Holds the current environment and build type in static fields, and rewrites request URLs and
 * method names to match them. type is set from a database record by setEnv or from a flag by
 * getEnvInfo, and every failure path falls back to formal. version becomes debug only when
 * getEnvInfo sees both the version key and "debug" in its content. convertUrl and convertMethod
 * read type, while isFormalEnvi and isApkDebug fill in defaults for null fields on first use.
 */
package com.sina.merp.helper;

import com.sina.merp.entities.Env;
import com.sina.merp.entities.EnvDB;
import com.sina.merp.factory.CacheFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class ConfigHelper {
	/**
	 * apk版本
	 */
	public static final String CONFIG_APK_VERSION = "apk包版本";
	/**
	 * 开发版本
	 */
	public static final String CONFIG_APK_DEBUG = "debug";
	/**
	 * 正式版本
	 */
	public static final String CONFIG_APK= "release";
	/**
	 * 环境配置
	 */
	public static final String CONFIG_ENVIROMENT = "环境";
	/**
	 * 开发环境
	 */
	public static final String CONFIG_SIMULATE = "开发";
	/**
	 * 测试环境
	 */
	public static final String CONFIG_TEST = "测试";
	/**
	 * 正式环境
	 */
	public static final String CONFIG_FORMAL = "正式";	
	/**
	 * 配置文件名
	 */
	public static final String CONFIG_MODULE_FILE = "/config.txt";

	// 环境 版本
	public static String type;
	public static String version;

	public static String convertUrl(String url) {
		// 转化带路径的url

		String urlResult;
		try {
			// If type is null, equals throws and the catch sets type to formal, so the first call
			// also initialises type. The test branch folds the m2, m4 and m6 path segments into
			// m7, so ".../my_m4/x" becomes ".../my_m7/x". The other branch folds m2, m4 and m7
			// into m6. Both branches replace the apitest host prefix with the api one.
			if (type.equals(CONFIG_TEST)) {
				urlResult = url.replace("https://apitest.example", "https://api.example").replace("/my_m2/", "/my_m7/")
						.replace("/my_m4/", "/my_m7/").replace("/my_m6/", "/my_m7/");
			} else {
				urlResult =url.replace("https://apitest.example", "https://api.example").replace("/my_m2/", "/my_m6/")
						.replace("/my_m4/", "/my_m6/").replace("/my_m7/", "/my_m6/");
			}
		} catch (Exception e) {
			type = ConfigHelper.CONFIG_FORMAL;
			urlResult =url.replace("https://apitest.example", "https://api.example").replace("/my_m2/", "/my_m6/")
					.replace("/my_m4/", "/my_m6/").replace("/my_m7/", "/my_m6/");
		}
		// Only the first matching path is rewritten. The crash-log form "m_upload_share_ajax?catDir="
		// must be checked before the bare one, so that it maps to file-uploadLogs; shared files
		// ("?readOnly=") map to file-uploadFile.
		if (urlResult.contains("index.php/se/find_someone4app_ajax")) {
			urlResult = urlResult.replace("index.php/se/find_someone4app_ajax",
					"app/index.php/r/biz/json/se-search");
		} else if (urlResult
				.contains("index.php/se/find_deptEmp4app_ajax")) {
			urlResult = urlResult.replace(
					"index.php/se/find_deptEmp4app_ajax",
					"app/index.php/r/biz/json/se-search");
		} else if (urlResult
				.contains("index.php/se/get_mycontact4app_ajax")) {
			urlResult = urlResult.replace(
					"index.php/se/get_mycontact4app_ajax",
					"app/index.php/r/biz/json/se-contact");
		} else if (urlResult
				.contains("index.php/se/save_contact4app_ajax")) {
			urlResult = urlResult.replace(
					"index.php/se/save_contact4app_ajax",
					"app/index.php/r/biz/json/se-handle");
		} else if (urlResult.contains("index.php/audit/audit_index_ajax")) {
			urlResult = urlResult.replace("index.php/audit/audit_index_ajax",
					"app/index.php/r/biz/json/audit-list");
		} else if (urlResult
				.contains("index.php/api/api4unlogin/getFileReadonlyForHuanxin")) {
			urlResult = urlResult
					.replace(
							"index.php/api/api4unlogin/getFileReadonlyForHuanxin",
							"app/index.php/r/biz/json/im-getFileReadonlyForHuanxin");
		} else if (urlResult.contains("api/gainFile4mobileShow.php")) {
			urlResult = urlResult.replace("api/gainFile4mobileShow.php",
					"app/index.php/b/file-show");
		} else if (urlResult
				.contains("index.php/api/api4unlogin/needUpdate?")) {
			urlResult = urlResult
					.replace(
							"index.php/api/api4unlogin/needUpdate?",
							"app/index.php/b/home-needUpdate?");
		} else if (urlResult
				.contains("index.php/im/uploadFiles4Share/m_upload_share_ajax?catDir=")) {
			// The replaced text ends at "?", so the catDir query is kept:
			// "...m_upload_share_ajax?catDir=a" becomes
			// "app/index.php/b/file-uploadLogs?catDir=a".
			urlResult = urlResult
					.replace(
							"index.php/im/uploadFiles4Share/m_upload_share_ajax?",
							"app/index.php/b/file-uploadLogs?");
		} else if (urlResult
				.contains("index.php/im/uploadFiles4Share/downloadFile4Share")) {
			urlResult = urlResult
					.replace(
							"index.php/im/uploadFiles4Share/downloadFile4Share",
							"app/index.php/r/biz/json/file-downloadFile");
		} else if (urlResult
				.contains("index.php/im/uploadFiles4Share/m_upload_share_ajax")) {
			urlResult = urlResult
					.replace(
							"index.php/im/uploadFiles4Share/m_upload_share_ajax",
							"app/index.php/r/biz/json/file-uploadFile");
		}

		return urlResult;
	}

	public static String convertMethod(String method) {
		// A null type returns the method unchanged. Otherwise every branch appends a version query
		// and replaces every "merp" with "mymerp". Only test type without "environment_get" gets
		// my_m7, so "merp.list" under test becomes "mymerp.list?v=my_m7".
		if (type != null) {
			// 以下是转化不带路径的method
			if (method.contains("environment_get")) {
				method += "?v=my_m6";
				method = method.replace("merp", "mymerp");
			} else if (type.equals(CONFIG_TEST)) {
				method += "?v=my_m7";
				method = method.replace("merp", "mymerp");
			} else if (type.equals(CONFIG_FORMAL)) {
				method += "?v=my_m6";
				method = method.replace("merp", "mymerp");
			} else {
				method += "?v=my_m6";
				method = method.replace("merp", "mymerp");
			}
		}
		return method;
	}

	// 根据数据库中的环境记录设置环境
	public static void setEnv() {
		try {
			// Only the record with id "1" is read. Type "3" selects test; any other value, an
			// empty list or an exception selects formal.
			List<Env> env = EnvDB.getEnvById("1");
			if (env.size() > 0) {
				Env en = env.get(0);
				if (en.getType().equals("2")) {
					type = CONFIG_FORMAL;
				} else if (en.getType().equals("3")) {
					type = CONFIG_TEST;
				} else {
					type = CONFIG_FORMAL;
				}
			} else {
				type = CONFIG_FORMAL;
			}
		} catch (Exception e) {
			type = CONFIG_FORMAL;
		}
	}

	// 切换环境仅切换环境
	private static void writeInfo(String path, String flag) {

		try {
			// Appends one line to the file at path. Flag "2" selects formal and any other flag
			// selects test; version is always release here. Any failure, including a null flag,
			// falls back to formal and release.
			FileOutputStream fout = new FileOutputStream(path, true);
			String content1;
			if (flag.equals("2")) {
				content1 = "环境=正式\r\n";
				type = CONFIG_FORMAL;
				version = CONFIG_APK;
			} else {
				content1 = "环境=测试\r\n";
				type = CONFIG_TEST;
				version = CONFIG_APK;
			}
			byte[] bytes1 = content1.getBytes();
			fout.write(bytes1);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
			type = CONFIG_FORMAL;
			version = CONFIG_APK;
		}
	}

	// 恢复默认环境
	private static void writeEnvInfo(String path) {

		try {
			// Appends the default lines instead of replacing the file, then sets formal and
			// release even if the write failed.
			FileOutputStream fout = new FileOutputStream(path, true);
			String content1 = "环境=正式\r\n";
			byte[] bytes1 = content1.getBytes();
			fout.write(bytes1);
			String content2 = "apk包版本=release\r\n";
			byte[] bytes2 = content2.getBytes();
			fout.write(bytes2);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		type = CONFIG_FORMAL;
		version = CONFIG_APK;
	}

	// 读取文件
	private static void readInfo(String envTagPath, String flag) {
		try {
			FileInputStream fin = new FileInputStream(envTagPath);
			int length = fin.available();

			byte[] buffer = new byte[length];
			fin.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			getEnvInfo(res, flag);
			fin.close();
		} catch (IOException e) {
			type = CONFIG_FORMAL;
			version = CONFIG_APK;
			e.printStackTrace();
		}
	}

	// 读取environment内容
	public static String getEnvInfo(String content, String flag) {
		try {
			// writeInfo sets type from flag first, and the check below sets it again. A flag such
			// as "5" therefore ends as formal, although writeInfo chose test.
			writeInfo(content, flag);
			if (flag.equals("2")) {
				type = CONFIG_FORMAL;
			} else if (flag.equals("3")) {
				type = CONFIG_TEST;
			} else {
				type = CONFIG_FORMAL;
			}
		} catch (Exception e) {
			type = CONFIG_FORMAL;
		}

		// Version depends only on content: debug needs both the version key and "debug" somewhere
		// in the text, while "debug" alone gives release.
		if (content.contains("apk包版本")) {
			if (content.contains("debug")) {
				version = CONFIG_APK_DEBUG;
			} else {
				version = CONFIG_APK;
			}
		} else {
			version = CONFIG_APK;
		}

		return type;
	}

	/**
	 * 判断是不是开发环境
	 * 
	 * @return
	 */
	public static boolean isSimulateEnvi() {
		String envTagPath = CacheFactory.get().getConfigCacheRoot()
				+ CONFIG_MODULE_FILE;
		File f = new File(envTagPath);
		// A missing file or an IOException gives false; the development marker matches anywhere in
		// the text.
		if (f.exists()) {
			try {
				FileInputStream fin = new FileInputStream(envTagPath);
				int length = fin.available();

				byte[] buffer = new byte[length];
				fin.read(buffer);
				fin.close();
				String res = EncodingUtils.getString(buffer, "UTF-8");
				return res.contains(CONFIG_SIMULATE);
			} catch (IOException e) {

			}
		}
		return false;
	}

	/**
	 * 正式环境
	 * 
	 * @return
	 */
	public static boolean isFormalEnvi() {
		// The read also fills a null type with formal, so type is non-null after this call.
		if (type == null)
			type = CONFIG_FORMAL;
		return type.equals(CONFIG_FORMAL);
	}

	/**
	 * 是否开发版本
	 * 
	 * @return
	 */
	public static boolean isApkDebug() {
		// A null version becomes release, so only an explicit debug value returns true.
		if (version == null)
			version = CONFIG_APK;
		return version.equals(CONFIG_APK_DEBUG);
	}
}
