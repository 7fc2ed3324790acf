/*
 * Starts a local logging library with fixed parameters and records an app launch, and provides a
 * gzip helper that returns the compressed bytes as a string.
 */
package com.sina.merp.helper;

import cn.com.sina.locallog.manager.LogManager;
import cn.com.sina.locallog.manager.LogParams;

import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class LogHelper {

	public static void logSDKinit() {
		LogParams logParams = new LogParams(MerpApplication.getContext());
		logParams.setDbName("SinaFinanceLog.db");
		logParams.setAppkey("YOUR_APP_KEY");
		// A version code of 12 gives "881205012".
		logParams.setFrom("88" + DataController.getCurrentVersionCode()
				+ "05012");
		logParams.setWm("3030_0018");
		logParams.setUploadLogDataAuto(true);
		LogManager.createInstance(logParams);
		// 记录启动
		LogManager.onLaunchApp();
	}

	/**
	 * gzip压缩 使用前请注意压缩先进性编码处理 String.toURLEncoded();或者android.net.Uri.encode(,
	 * charset);or java.net.URLEncoder.encode(,charset)
	 * 
	 * @param str
	 * @return
	 * @throws IOException
	 */
	public static String compress(String str) throws IOException {

		// 判断传入的字符串是否为空，若为空的话则直接返回
		if (str != null && str.length() > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);

			gzip.write(str.getBytes("utf-8"));
			// close() writes the gzip trailer before the buffer is read. ISO-8859-1 maps each byte
			// to one char, so the string holds exactly the compressed bytes. Null or empty input
			// is returned as is.
			gzip.close();
			str = out.toString("ISO-8859-1");

		}
		return str;
	}

}
