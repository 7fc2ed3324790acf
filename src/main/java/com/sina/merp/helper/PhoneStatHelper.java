/*
 * Collects device, connection and memory facts and turns them into strings for the rest of the
 * app. The static readers reach system services through the application context from
 * MerpApplication, except getOperator, which takes its own Context. getDeviceInformation builds on
 * getConnType, and getDeviceId builds on getIMEI and getMacAddress. getPhoneStat is the one
 * instance method: it gathers available and total memory, the top activity's screen size and an
 * IMEI/model/brand object into one JSON string. getDeviceInformation, getConnType, getNetworkType
 * and getOperator catch any exception and fall back to a fixed string; the others catch only I/O
 * or JSON errors, or nothing.
 */
package com.sina.merp.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import cn.com.sina.locallog.manager.MD5;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: {@link PhoneStatHelper}
 * @Description: device, network and memory information
 * 
 */

public class PhoneStatHelper {

	/**
	 * @Title: getDeviceInformation
	 * @Description: android__device id__device type__os version__manufacturer__version code__connection type
	 */

	public static String getDeviceInformation() {
		// Fields are joined with a double underscore after the leading "android", giving
		// android__deviceId__model__release__manufacturer__versionCode__connType.
		String separator = "__";
		String productInfo = "android";
		try {
			// Any exception while reading the services or build fields discards the partial
			// string, so callers get either the full line or "".
			TelephonyManager mTm = (TelephonyManager) MerpApplication.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// On Wi-Fi getConnType starts its own result with "__", so that case has four
			// underscores before the MAC. On mobile the operator label follows a single separator.
			productInfo +=separator+ mTm.getDeviceId()+separator+android.os.Build.MODEL + 
					separator + android.os.Build.VERSION.RELEASE+separator
					+android.os.Build.MANUFACTURER
					+separator+DataController.getCurrentVersionCode()
					+separator+getConnType();
		} catch (Exception e) {
			e.printStackTrace();
			
			return "";
		}
		return productInfo;
	}
	
	/**
	 * Describes the active connection. On Wi-Fi it is "__" plus the MAC with its colons removed.
	 * On mobile it is the operator label, "__", then a generation label. It is empty when nothing
	 * is connected or the type is neither Wi-Fi nor mobile, and "UNKNOW" if any step throws.
	 */
	public static String getConnType(){
		String str = "";
		try{
			ConnectivityManager connMgr = (ConnectivityManager) MerpApplication.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();
			// A null or disconnected network skips the switch and leaves str empty.
			if (networkinfo != null && networkinfo.isConnected()) {
				switch (networkinfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					WifiManager wifiManager = (WifiManager) MerpApplication.getContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// A null MAC would throw on replace, and the catch below then turns the whole
					// result into "UNKNOW".
					str+="__"+wifiInfo.getMacAddress().replace(":", "");
					break;
				case ConnectivityManager.TYPE_MOBILE:
					TelephonyManager telephonyManager = (TelephonyManager) MerpApplication
							.getContext().getSystemService(Context.TELEPHONY_SERVICE);
					String mno = telephonyManager.getSimOperator();
					// Listed operator codes become short labels, and any other code is appended
					// unchanged. For example, code 46001 on LTE gives CUCC__4G. A null code adds
					// nothing, so the result then starts with "__".
					if(mno != null){
						if (mno.equals("46000") || mno.equals("46002")
								|| mno.equals("46007")) {
							str += "CMCC";
						} else if (mno.equals("46001")) {
							str += "CUCC";
						} else if (mno.equals("46003")) {
							str += "CTCC";
						}else{
							str += mno;
						}	
					}
					
					
					str+="__";
					int networkType = networkinfo.getSubtype();
					// Subtypes are grouped into 2G, 3G or 4G. NETWORK_TYPE_UNKNOWN and any subtype
					// not listed here give "UNKNOW".
					switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						str += "UNKNOW";
						break; 
						/* 网络类型为2G -- start */
					case TelephonyManager.NETWORK_TYPE_GPRS: //GPRS
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						str+="2G";
						break;
					/* 网络类型为2G -- end */
					/* 网络类型为3G -- start */
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						str+="3G";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						str+="4G";
						break;

					default:
						str+="UNKNOW";
						break;

					}
					
					break;
				default:
					break;
				}
			}
			
			
		}catch (Exception e) {
			// The catch replaces anything already appended, so a half-built label never reaches
			// the caller.
			str="UNKNOW";
		}
		return str;
	}

	/**
	 * Mirrors getConnType with a different format. Wi-Fi becomes "wifi_" plus the SSID, and mobile
	 * becomes only the generation with a trailing underscore, such as "3G_". Unknown subtypes give
	 * "UNKNOW" with no underscore, and a failure gives "UNKNOW".
	 */
	public static String getNetworkType() {
		String networkType = "";
		try {
			ConnectivityManager connMgr = (ConnectivityManager) MerpApplication.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isConnected()) {
				switch (networkinfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					WifiManager wifiManager = (WifiManager) MerpApplication.getContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// The platform may report the SSID wrapped in double quotes, which replaceAll
					// strips, so a network named lab gives wifi_lab.
					networkType += "wifi" + "_"
							+ wifiInfo.getSSID().replaceAll("\"", "");
					break;
				case ConnectivityManager.TYPE_MOBILE:
					TelephonyManager telephonyManager = (TelephonyManager) MerpApplication
							.getContext().getSystemService(Context.TELEPHONY_SERVICE);
					String mno = telephonyManager.getSimOperator();
					// the operator is not part of the result
					if (mno != null && (mno.equals("46000") || mno.equals("46002")
							|| mno.equals("46007"))) {
					} else if (mno != null && mno.equals("46001")) {
					} else if (mno != null && mno.equals("46003")) {
					}
					int networkTypeInt = networkinfo.getSubtype();
					switch (networkTypeInt) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						networkType += "UNKNOW";
						break; 
						/* 网络类型为2G -- start */
					case TelephonyManager.NETWORK_TYPE_GPRS: //GPRS
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						networkType += "2G_";
						break;
					/* 网络类型为2G -- end */
					/* 网络类型为3G -- start */
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						networkType += "3G_";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						networkType += "4G_";
						break;

					default:
						networkType += "UNKNOW";
						break;

					}
					break;
				default:
					break;
				}
			}
		}catch (Exception e) {
			networkType="UNKNOW";
		}
		return networkType;
	}
	
	/**
	 * 获取手机运营商
	 */
	public static String getOperator(Context context){
		// Matches on the IMSI prefix rather than the SIM operator code, and also accepts 46006 for
		// the second label. A non-null IMSI with a prefix outside the list leaves the result
		// empty.
		String operator = "";
		try{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = telephonyManager.getSubscriberId();
		Log.i("qweqwes","运营商代码" + IMSI);
		 if (IMSI != null){
             if (IMSI.startsWith("46000") || IMSI.startsWith("46002") || IMSI.startsWith("46007")){
            	 operator = "中国移动";
             }else if(IMSI.startsWith("46001") || IMSI.startsWith("46006")){
            	 operator = "中国联通";
             }else if(IMSI.startsWith("46003")){
            	 operator = "中国电信";
             }
         }else{
        	 // A null subscriber id and any exception both yield the same no-SIM message.
        	 operator = "没有获取到sim卡信息";
         }
		}catch(Exception e){
			operator = "没有获取到sim卡信息";
		}
		return operator;
		
	
	}


	/**
	 * Builds an object with total_memory, avaliable_memory, pixels and info, where info holds
	 * imei, type and brand. A JSONException is only printed, so any keys after the failing put are
	 * missing. getHeightAndWidth dereferences AppManager's top activity without a null check, so
	 * this needs an activity in front.
	 */
	public String getPhoneStat() {
		String avaMemo = getAvailMemory();// 获取当前可用内存
		String totalMemo = getTotalMemory();// 获取总内存
		String pixels = getHeightAndWidth();// 获取分辨率

		JSONObject info = getInfo();// 获取手机信息

		JSONObject obj = new JSONObject();
		try {
			obj.put("total_memory", totalMemo);
			obj.put("avaliable_memory", avaMemo);
			obj.put("pixels", pixels);
			obj.put("info", info);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	private String getAvailMemory() {
		// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) MerpApplication.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// mi.availMem; 当前系统的可用内存

		return Formatter.formatFileSize(MerpApplication.getContext(),
				mi.availMem);// 将获取的内存大小规格化
	}

	/**
	 * Total memory comes from the first line of /proc/meminfo, read as whitespace-separated
	 * tokens.
	 */
	private String getTotalMemory() {
		String path = "/proc/meminfo";// 系统内存信息文件
		long initial_memory = 0;
		String firstLine;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
			String firstLineArr[] = firstLine.split("\\s+");
			for (String num : firstLineArr) {
				Log.i(firstLine, num + "\t");
			}
			// Token 1 is the kilobyte count, multiplied by 1024L to get bytes: 2048000 kB becomes
			// 2097152000 bytes. A non-numeric token throws NumberFormatException, which is not
			// caught. An IOException leaves the value at 0, which is then formatted as a zero
			// size.
			initial_memory = Integer.valueOf(firstLineArr[1]).intValue() * 1024L;
			bufferedReader.close();

		} catch (IOException e) {

		}
		return Formatter.formatFileSize(MerpApplication.getContext(),
				initial_memory);// Byte转换为KB或者MB，内存大小规格化
	}

	/**
	 * Returns height before width, such as "1920 x 1080", from the top activity's default display.
	 */
	private String getHeightAndWidth() {
		int width = AppManager.create().topActivity()
				.getWindowManager().getDefaultDisplay().getWidth();
		int hight = AppManager.create().topActivity()
				.getWindowManager().getDefaultDisplay().getHeight();

		return hight + " x " + width;
	}

	private JSONObject getInfo() {
		String imei = getIMEI();// IMEI号
		String mtype = android.os.Build.MODEL; // 手机型号
		String brand = android.os.Build.BRAND;// 手机品牌

		JSONObject obj = new JSONObject();

		try {
			obj.put("imei", imei);
			obj.put("type", mtype);
			obj.put("brand", brand);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}
	
	/**
	 * Has no catch, so a failure to read the device id reaches the caller. Only a null id is
	 * replaced by not_available.
	 */
	public static String getIMEI() {

		TelephonyManager mTm = (TelephonyManager) MerpApplication.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = mTm.getDeviceId();

		if (imei == null) {
			imei = "not_available";
		}
		return imei;

	}
	
	public static String getMacAddress() {
		WifiManager wifimgr = (WifiManager) MerpApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifimgr.getConnectionInfo();
		// A null connection info gives null. Otherwise the platform's reported MAC is returned as
		// is, with colons.
		if (info != null){
			return info.getMacAddress();
		}
		return null;
	}
	
	/**
	 * Reads the MAC by running cat on the wlan0 address file and returns the first output line
	 * trimmed. It returns null if there is no output or an IOException occurs.
	 */
	public static String getMac() {  
        String macSerial = null;  
        Process pp = null;
        String str = "";  
        try {  
            pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");  
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());  
            LineNumberReader input = new LineNumberReader(ir);  
  
            // The loop ends at the first non-null line or at end of stream, so at most one line is
            // used.
            for (; null != str;) {  
                str = input.readLine();  
                if (str != null) {  
                    macSerial = str.trim();// 去空格  
                    break;  
                }  
            }  
        } catch (IOException ex) {  
            ex.printStackTrace();  
        } finally {
            // Closing the stream and destroying the child process in finally runs whether or not
            // reading succeeded.
            if (pp != null) {
                try {
                    pp.getInputStream().close();
                } catch (IOException e) {
                }
                pp.destroy();
            }
        }  
        return macSerial;  
    } 
	
	// MD5 of the device info, shortened to its middle 16 characters
	public static String getDeviceId(){
		// A null MAC from getMacAddress is formatted by %s as the text null, so the hash input
		// always has four parts.
		String out = String.format("%s_%s_%s_%s", getIMEI(), getMacAddress(), Build.MANUFACTURER, Build.MODEL);
		out = MD5.EncoderByMD5(out);
		// A result shorter than 32 characters is returned whole and uncut.
		if (out.length()>=32){
			out =  out.substring(8, 24);
		}
		return out;
	}

}
