package com.sina.vdun.utils.encry;

import com.sina.merp.utils.MathUtil;

/**
 * MD5摘要
 */
public class MD5 {

	/**
	 * 32位小写十六进制MD5
	 */
	public static String hexdigest(String s) {
		return MathUtil.toMD5(s);
	}

	/**
	 * type 0 gives the 16-character middle part (digits 8 to 23) of the lowercase hex digest;
	 * any other type gives all 32 characters.
	 */
	public static String getMD5(String s, int type) {
		String md5 = hexdigest(s);
		if (md5 != null && type == 0) {
			return md5.substring(8, 24);
		}
		return md5;
	}
}
