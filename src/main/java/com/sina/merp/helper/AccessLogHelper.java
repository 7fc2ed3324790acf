/*
 * Appends timestamped log lines to files under the config cache root, empties such files, and
 * reads one back into a scrolling text view. Recording is gated by the static doRecord flag, and
 * while it is false messages are dropped. Messages queue in waitList, and at most one background
 * thread drains them: it writes the head entry, and each write removes itself and then either
 * writes the next entry or clears the thread field once the queue is empty. Access to waitList and
 * the thread field happens under the waitList lock.
 */
package com.sina.merp.helper;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.MerpApplication;
import com.sina.merp.factory.CacheFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class AccessLogHelper {
	/**
	 * Off by default; doRecord and the timing methods do nothing until setRecord(true) is called.
	 */
	private static boolean doRecord=false;
	public static final String ACCESS_LOG_FILE_NAME = "/accessLog.txt";
	public static final String HTTP_LOG_FILE_NAME = "/log.txt";
	
	
	static String lastUrl = null;
	static long lastTime = -1;
	/**
	 * 设置是否需要记录当前服务
	 * @param bshow
	 */
	public static void setRecord(boolean bshow){
		doRecord = bshow;
	}

	public static void deleteRecord(String fileName) {
		try{
			String configCacheRoot = CacheFactory.get().getConfigCacheRoot();
			String httpLogFileName = configCacheRoot + fileName;
			// Append set to false truncates the file, so writing zero bytes leaves it empty;
			// failures are only printed.
			FileOutputStream fout = new FileOutputStream(httpLogFileName,false);
			byte[] bytes = "".getBytes();
			fout.write(bytes);
			fout.close();


		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示服务记录
	 * @param fileName 
	 */
	public static void showRecord(String fileName) {
		String configCacheRoot = CacheFactory.get().getConfigCacheRoot();
		String httpLogFileName = configCacheRoot + fileName;
		try {
			FileInputStream fin = new FileInputStream(httpLogFileName);
			// available() is taken as the whole file size, and the file is read in a single call.
			int length = fin.available();

			byte[] buffer = new byte[length];
			fin.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();

			TextView tv = new TextView(MerpApplication.getContext());
			tv.setLayoutParams(new RelativeLayout.LayoutParams(PixelHelper.getScreenWidth(),PixelHelper.getScreenHeight()));
			tv.setText(res);
			tv.setBackgroundColor(Color.WHITE);
			tv.setTextColor(Color.BLACK);
			tv.setMovementMethod(ScrollingMovementMethod.getInstance());

			tv.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						float x = event.getX();
						if (x - lastX > PixelHelper.getScreenWidth() / 2) {
						}
						break;
					default:
						break;
					}
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static float lastX;

	private static void startRecord(String url) {
		if (doRecord) {
			lastUrl = url;
			lastTime = System.currentTimeMillis();
		}
	}

	private static void stopRecord() {
		if (doRecord) {
			if (lastUrl != null) {
				long currTime = System.currentTimeMillis();
				// Logs url_elapsedMillis: a start at 1000 and a stop at 1250 give "url_250". The
				// pending pair is then cleared, so a repeated stop logs nothing.
				doRecord(lastUrl + "_" + (currTime - lastTime), HTTP_LOG_FILE_NAME);
				lastUrl = null;
				lastTime = -1;
			}
		}
	}

	private static List<LogWritter> waitList = new ArrayList<AccessLogHelper.LogWritter>();
	public static Thread thread;

	/**
	 * 执行记录
	 * @param msg
	 * @param fileName
	 */
	public static void doRecord(String msg, String fileName) {
		if (doRecord) {
			synchronized (waitList) {
				waitList.add(new LogWritter(msg, fileName));
				// Only one drain thread runs. If one exists it will reach this entry, because each
				// write passes on to the next queued entry before clearing the field.
				if (thread == null) {
					thread = new Thread() {
						public void run() {
							LogWritter logWritter;
							synchronized (waitList) {
								// The head is read but not removed; the writer removes itself
								// after writing.
								logWritter = waitList.get(0);
							}
							logWritter.write();
							super.run();
						}
					};
	                thread.start();
				}
			}
		}
	}

	private static class LogWritter {
		private String msg;
		private String fileName;

		@SuppressLint("SimpleDateFormat")
		public LogWritter(String msg, String fileName) {
			this.fileName = fileName;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The timestamp is taken when the message is queued, not when it is written, and each
			// line ends with CRLF.
			this.msg = "[" + formatter.format(new Date(System.currentTimeMillis())) + "] " + msg + "\r\n";
		}

		protected void write() {
			String configCacheRoot = CacheFactory.get().getConfigCacheRoot();
			String httpLogFileName = configCacheRoot + fileName;
			File file = new File(httpLogFileName);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
			    FileOutputStream fout = new FileOutputStream(httpLogFileName, true);
			    byte[] bytes = msg.getBytes();
			    fout.write(bytes);
			    fout.close();
			   }
			   catch(Exception e){
			    e.printStackTrace();
			   }
			LogWritter logWritter = null;
			synchronized (waitList) {
				// remove(this) goes by identity because equals is not overridden. The next writer
				// is chosen under the lock but written outside it, so callers can keep queuing
				// during the write.
				waitList.remove(this);
				if (waitList.size() != 0) {
					logWritter = waitList.get(0);
				} else {
					thread = null;
				}
			}
			if (logWritter != null) {
				logWritter.write();
			}
		}
	}
	
}
