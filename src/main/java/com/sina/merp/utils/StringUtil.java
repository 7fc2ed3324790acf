package com.sina.merp.utils;

/**
 * @category此工具类是提供字符串操作功能服务
 *
 */
public class StringUtil {
	/**
	 * 最大长度
	 */
	public final static int Maxlength = 15;

	/**
	 * 
	 * @Title: cropString
	 * @Description: 截取字符串
	 * @param src
	 *            原字符串
	 * @param nLen
	 *            最大长度参数
	 * @return 截取后字符串
	 */
	public static String cropString(String src, int nLen) {
		// Keeps the extension and shortens the base to nLen/2 chars on each side. With nLen 10,
		// "abcdefghijkl.txt" becomes "abcde...hijkl.txt". Names without a dot, or with a base
		// shorter than nLen, come back unchanged.
		if (null == src) {
			return null;
		}
		if (!src.contains(".")) {
			return src;
		}
		String tmp = src.substring(0, src.lastIndexOf("."));

		if (null == tmp || tmp.length() < nLen) {
			return src;
		}
		return tmp.substring(0, nLen / 2) + "..."
				+ tmp.substring(tmp.length() - nLen / 2)
				+ src.substring(src.lastIndexOf("."));
	}

}
