/*
 * Saves crash reports to files and later uploads them. init stores the upload target and installs
 * a CrashHandler that writes each uncaught exception, with time, app version, device and thread,
 * into the cache folder crashLog, then passes the exception on to the handler that was there
 * before. upload runs on its own thread, posts each saved file as a multipart form with the init
 * parameters, and deletes only the files the server accepted, so failed ones are retried next
 * time. An upload asked for before init is held and started by init.
 */
package com.sina.merp.logcollector;

import android.content.Context;
import android.os.Build;

import com.sina.merp.logcollector.upload.HttpParameters;
import com.sina.merp.logcollector.utils.Constants;
import com.sina.merp.logcollector.utils.LogHelper;
import com.sina.merp.okhttp.OkHttpUtils;
import com.sina.merp.utils.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Collects crash logs and uploads them. init installs a handler for uncaught exceptions that
 * writes each crash (with the device and app version) to a file in the cache folder "crashLog"
 * before the default handler runs; upload sends every such file to the URL given to init and
 * deletes the ones the server accepted.
 */
public class LogCollector {

	private static final String TAG = "LogCollector";
	private static final String LOG_DIR = "crashLog";
	/**
	 * The multipart field name under which each log file is posted.
	 */
	private static final String FILE_FIELD = "_upload_fileupload[]";

	private static Context context;
	private static String uploadUrl;
	private static HttpParameters parameters;

	/**
	 * An upload asked for before init; init runs it.
	 */
	private static Boolean pendingWifiOnly = null;

	/**
	 * Turns LogHelper's default output on or off together with the shared debug flag.
	 */
	public static void setDebugMode(boolean debug) {
		Constants.DEBUG = debug;
		LogHelper.enableDefaultLog = debug;
	}

	public static synchronized void init(Context ctx, String url, HttpParameters params) {
		context = ctx.getApplicationContext();
		uploadUrl = url;
		// A null params argument becomes an empty HttpParameters, so uploadFile can always iterate
		// it.
		parameters = params != null ? params : new HttpParameters();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The handler is skipped when it is already a CrashHandler, so calling init again does not
		// chain it twice or save each crash twice.
		if (!(previous instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
		}
		// The pending flag is cleared before upload, because upload would store it again if init
		// had not set context and URL.
		if (pendingWifiOnly != null) {
			boolean wifiOnly = pendingWifiOnly;
			pendingWifiOnly = null;
			upload(wifiOnly);
		}
	}

	private static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		CrashHandler(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				// A save that fails is only logged, so the previous handler still runs and the
				// app's normal crash handling goes ahead.
				saveCrash(thread, ex);
			} catch (Exception e) {
				LogHelper.e(TAG, "cannot save crash: " + e);
			}
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}

	private static File logDir() {
		// The context comes from init, which also installs the handler, so saving never runs
		// before init.
		File dir = new File(context.getCacheDir(), LOG_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private static void saveCrash(Thread thread, Throwable ex) throws IOException {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		writer.println("time: " + time);
		writer.println("package: " + context.getPackageName());
		try {
			writer.println("version: " + context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			writer.println("version: unknown");
		}
		writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
		writer.println("android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		writer.println("thread: " + thread.getName());
		ex.printStackTrace(writer);
		writer.flush();

		// Millisecond timestamps keep file names apart, so a new crash does not overwrite an
		// older, still unsent log.
		File file = new File(logDir(), "crash_" + System.currentTimeMillis() + ".log");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		LogHelper.e(TAG, "crash saved to " + file.getPath());
	}

	/**
	 * Uploads the saved crash logs on a worker thread. With wifiOnly, nothing is sent unless the
	 * device is on Wi-Fi. Called before init, the upload waits for init.
	 */
	public static synchronized void upload(final boolean wifiOnly) {
		// Only the wifiOnly value of the most recent early call is kept; init then runs one upload
		// with it.
		if (context == null || uploadUrl == null) {
			pendingWifiOnly = wifiOnly;
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network check runs on the worker thread, so with wifiOnly and no Wi-Fi the
				// files stay for a later upload.
				if (wifiOnly && !NetworkUtil.isWifi(context)) {
					return;
				}
				// listFiles returns null if the folder cannot be read, and then nothing is sent.
				File[] files = logDir().listFiles();
				if (files == null) {
					return;
				}
				for (File file : files) {
					// Each file is sent in its own request, one after another, and deleted only
					// after a 2xx reply.
					if (file.isFile() && uploadFile(file)) {
						file.delete();
					}
				}
			}
		}, TAG).start();
	}

	private static boolean uploadFile(File file) {
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// Every parameter given to init goes into each request as a plain form field, ahead of the
		// file.
		for (Map.Entry<String, String> entry : parameters.getParams().entrySet()) {
			builder.addFormDataPart(entry.getKey(), entry.getValue());
		}
		builder.addFormDataPart(FILE_FIELD, file.getName(),
				RequestBody.create(MediaType.parse("text/plain"), file));
		Request request = new Request.Builder().url(uploadUrl).post(builder.build()).build();
		Response response = null;
		try {
			response = OkHttpUtils.getClient().newCall(request).execute();
			LogHelper.i(TAG, "upload " + file.getName() + ": " + response.code());
			// isSuccessful covers codes 200 to 299; any other code keeps the file for a retry.
			return response.isSuccessful();
		} catch (IOException e) {
			LogHelper.e(TAG, "upload " + file.getName() + " failed: " + e);
			return false;
		} finally {
			if (response != null) {
				// The response is closed on every path so its connection goes back to the shared
				// client.
				response.close();
			}
		}
	}
}
