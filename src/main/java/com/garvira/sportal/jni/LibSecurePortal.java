/*
 * Answers key-based lookups of device and storage values, and loads three native libraries when
 * the class is first initialized. jniGetValue handles the package name, Android ID, Wi-Fi MAC,
 * private data directory and external storage paths, and yields an empty string when a value can't
 * be found. The static initializer calls loadLib once. loadLib records in two flags whether the
 * tunnel and vspace libraries loaded. The native methods declared at the end run commands, return
 * local ports and control the tunnel and vspace.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import com.garvira.comm.app.SPApplication;

import java.io.File;

public class LibSecurePortal
{
	/**
	 * Set true only when secure_tunnel loads in loadLib, and false if loading it throws;
	 * vspaceHooked follows the same rule for secure_vspace.
	 */
	private static boolean tunnelHooked = false;
	private static boolean vspaceHooked = false;
	
	/**
	 * Returns "" for an unknown key, an unmounted storage or a missing path; any exception, such
	 * as from a null key or a null connection info, is swallowed and the "" set first is returned.
	 */
	public static String jniGetValue(Context ctx, String key)
	{
		String val = null;
		try {
			val = "";
			if( key.equals("packagename") )
			{
				val = SPApplication.getPkgName(ctx);
			}
			else if( key.equals("android_id") )
			{
				val = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
			}
			else if( key.equals("wifi_mac") )
			{
				WifiManager wimanager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
				// Colons become hyphens, so a MAC of the form aa:bb:cc:dd:ee:ff is returned as
				// aa-bb-cc-dd-ee-ff.
				val = wimanager.getConnectionInfo().getMacAddress().replace(':', '-');
			}
			else if( key.equals("private_dir") )
			{
				// The parent of the files directory is the app's private data root.
				val = ctx.getFilesDir().getParent();
			}
			else if( key.equals("sdcard") )
			{
				String status = Environment.getExternalStorageState();
				
				if( Environment.MEDIA_MOUNTED.equals(status) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(status) )
				{
					val = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				
			}
			else if( key.equals("extsdcard") )
			{
				String status = Environment.getExternalStorageState();
				if( Environment.MEDIA_MOUNTED.equals(status) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(status) )
				{
					// This fixed path is checked only when primary external storage is mounted,
					// and val stays "" if the path doesn't exist.
					File extSDCard = new File("/storage/extSdCard/");
					if( extSDCard.exists() )
					{
						val = extSDCard.getAbsolutePath();
					}
				}
			}
		} catch(Exception ex) {
		}
		
		return val;
	}
	
	/**
	 * Each library is loaded in its own try, so one failing doesn't stop the others; a
	 * secure_portal failure is only printed.
	 */
	private synchronized static void loadLib()
	{
		try {
			System.loadLibrary("secure_portal");
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		try {
			System.loadLibrary("secure_tunnel");
			tunnelHooked = true;
		} catch(Throwable ex) {
			tunnelHooked = false;
		}
		
		try {
			System.loadLibrary("secure_vspace");
			vspaceHooked = true;
		} catch(Throwable ex) {
			vspaceHooked = false;
		}
	}
	
	static {
		// Runs once at class initialization, so the libraries are loaded before any native method
		// of this class is reached.
		loadLib();
	}
	
	/**
	 * execute cmd
	 * 
	 * 
	 * for instance,
	 * "sys_set_info"
	 * "sys_get_error"
	 */
	public native static int    nativeExeCmd(String cmd, String jsonbuf, byte[] rspbuf, int rsplen);
	
	/**
	 * SPLibBridge passes its MODE_* constants as protocol.
	 */
	public native static int    nativeGetPort(int protocol, String selfip, int selfport);
	
	public native static int  nativeTunnelHook(int level);
	
	public native static void  nativeVSpaceControl(String cmd, String params);
}
