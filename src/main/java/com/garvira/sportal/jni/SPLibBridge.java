/*
 * Turns the native command channel into typed Java calls. Most methods build a JSON request string
 * and pass it through the synchronized exeCmd to nativeExeCmd. Where a reply is needed, they parse
 * a JSON object out of a fixed-size byte buffer that the native side fills. initLibrary sends
 * device information once on a background thread, and the login, logout, bypass, NC and tunnel
 * methods push session state through the same channel. Setting an SSL fingerprint instead posts an
 * HTTP request through the local proxy port. encryptFile keeps a backup of the source file and a
 * cipher tail file on external storage, so a failed call can be rolled back and a later decryption
 * can find its tail.
 */
package com.garvira.sportal.jni;

import static com.garvira.comm.utils.SPStringUtil.jsonPut;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.SPLog;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.GatewayLink;
import com.calridex.agent.android.instrumentation.HttpInstrumentation;
import com.calridex.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@Instrumented
public class SPLibBridge {
	/**
	 * Bit flags combined into ssl_flag; the SMX subtypes are 32 plus 1 to 4, so SM4 is 36 and (36
	 * & 32) > 0 still selects SMX.
	 */
	public final static int SSL_FLAG_TWOWAY = 16;
	public final static int SSL_FLAG_SMX = 32;
	public final static int SSL_FLAG_SMX_SM1 = SSL_FLAG_SMX + 1;
	public final static int SSL_FLAG_SMX_SM2 = SSL_FLAG_SMX + 2;
	public final static int SSL_FLAG_SMX_SM3 = SSL_FLAG_SMX + 3;
	public final static int SSL_FLAG_SMX_SM4 = SSL_FLAG_SMX + 4;

	/**
	 * Values passed as the protocol argument of nativeGetPort.
	 */
	public final static int MODE_RELAY = 0;
	public final static int MODE_PROXY_PROXY = 16;
	public final static int MODE_PROXY_MAPPING = 17;
	
	/**
	 * Guards initLibrary so that the system-info request is started at most once per process.
	 */
	private static AtomicBoolean _initialized = new AtomicBoolean(false);
	
	/**
	 * 初始化底层库，在后台线程中向底层库设置系统信息。
	 * @param ctx
	 */
	public static void initLibrary(final Context ctx)
	{
		// compareAndSet lets only the first caller start the thread; later calls return at once,
		// even before sys_set_info has been sent.
		if( _initialized.compareAndSet(false, true) )
		{
			Thread t = new Thread(new SPRunnable<Context>(ctx.getApplicationContext()) {
			
				@Override
				public void run() {
					_initialized.set(true);
					
					// Each jniGetValue call falls back to "", so a failed lookup gives an empty
					// field instead of dropping the key.
					StringBuilder setinfo_json = new StringBuilder();
					setinfo_json.append("{\"os\":\"Android");
					setinfo_json.append("\", \"os_version\":\"").append(android.os.Build.VERSION.RELEASE);
					setinfo_json.append("\", \"dev_model\":\"").append(android.os.Build.MODEL);
					setinfo_json.append("\", \"pkgname\":\"").append(LibSecurePortal.jniGetValue(mUserObject, "packagename"));
					setinfo_json.append("\", \"wifi_mac\":\"").append(LibSecurePortal.jniGetValue(mUserObject, "wifi_mac"));
					setinfo_json.append("\", \"os_version_code\":\"").append(android.os.Build.VERSION.SDK_INT);
					setinfo_json.append("\", \"android_id\":\"").append(LibSecurePortal.jniGetValue(mUserObject, "android_id"));
					setinfo_json.append("\", \"android_priv_dir\":\"").append(LibSecurePortal.jniGetValue(mUserObject, "private_dir"));
					setinfo_json.append("\"}");
					exeCmd("sys_set_info", setinfo_json.toString());
					
					// Depends on the native get_debug reply, so it runs after sys_set_info; level
					// 0 in debug, 3 otherwise.
					SPLog.level = isDebug() ? 0 : 3;
				}
			});
			t.start();
		}
	}
	
	/**
	 * Synchronized on the class, so all native commands run one at a time. rsplen is the reply
	 * buffer length, or 0 when there is no buffer, and an empty or null request becomes "{}".
	 * Callers treat a return of 0 as success.
	 */
	public synchronized static int exeCmd(String cmd, String jsonReq, byte[] rspbytes)
	{
		int rsplen = 0;
		if( rspbytes != null )
		{
			rsplen = rspbytes.length;
		}
		
		return LibSecurePortal.nativeExeCmd(cmd,
										TextUtils.isEmpty(jsonReq) ? "{}" : jsonReq,
										rspbytes, rsplen);
	}
	
	private static int exeCmd(String cmd, String jsonReq)
	{
		String _jsonReq = TextUtils.isEmpty(jsonReq) ? "{}" : jsonReq;
		return exeCmd(cmd, _jsonReq, null);
	}
	private static int exeCmd(String cmd)
	{
		return exeCmd(cmd,"{}",null);
	}
	
	public static int getRelayPort()
	{
		// No local address is given, so selfip is "" and selfport is 0.
		return LibSecurePortal.nativeGetPort(MODE_RELAY, "", 0);
	}
	public static int getProxyPort()
	{
		return LibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0);
	}
	/**
	 * @param svcid     服务id
	 * @param dst_ip    本地IP地址，字符串形式
	 * @param dst_port  本地端口，0~65535 
	 * @return          返回映射后本地代理端口号
	 */
	public static int openProxyMapping(int svcid, String dst_ip, int dst_port)
	{
		// Passes the local target address and port, and returns the local proxy port the native
		// side mapped for them.
		return LibSecurePortal.nativeGetPort(MODE_PROXY_MAPPING,dst_ip,dst_port);
	}
	
	public static void setVpnAddress(String host, int port, String sni)
	{
		// The port is sent as a JSON string; a null or empty host or SNI becomes "".
		String jsondata = String.format(Locale.ENGLISH,"{\"vpn_host\":\"%s\",\"vpn_port\":\"%d\",\"vpn_sni\":\"%s\"}",
										TextUtils.isEmpty(host) ? "" : host, port, TextUtils.isEmpty(sni) ? "" : sni);
		exeCmd("session_set_vpn",jsondata);
	}
	
	/**
	 * Each address becomes {"ip":...,"port":"tcp:p1-p2"}; for example, port1 80 and port2 443 give
	 * "tcp:80-443". Null or empty lists send empty arrays, so both keys are always present.
	 */
	public static void setBypass(List<SPInetAddress> addrList,List<String> pkgnames)
	{
		JSONObject json_req = new JSONObject();
		JSONArray json_addrList = new JSONArray();
		
		if( addrList != null && addrList.size() > 0 )
		{
			for(SPInetAddress addr : addrList)
			{
				JSONObject json_addr = new JSONObject();
				jsonPut( json_addr, "ip", addr.ip );
				jsonPut( json_addr, "port", "tcp:" + addr.port1 + "-" + addr.port2 );
				json_addrList.put(json_addr);
			}
		}
		
		jsonPut(json_req,"address",json_addrList);

		JSONArray json_pkgnames = new JSONArray();
		if( pkgnames != null && pkgnames.size() > 0 )
		{
			for(String s : pkgnames)
			{
				json_pkgnames.put(s);
			}
		}

		jsonPut(json_req,"pkgname",json_pkgnames);
		exeCmd("session_set_bypass", json_req.toString());
	}
	
	/**
	 * With uid <= 0 only the uid is sent, the same shape logout uses. With uid > 0, clogin,
	 * policy, services and iphosts are dereferenced, so they must be non-null, while loads may be
	 * null.
	 */
	public static void login(int uid, final Properties clogin, List<SPServiceInfo> services, List<IPHost> iphosts,
							 SPUserPolicy policy, List<SPLoadItem> loads)
	{
		JSONObject json_req = new JSONObject();
		
		jsonPut( json_req, "uid", Integer.toString(uid) );
		if( uid > 0 )
		{
			jsonPut( json_req, "eid", clogin.getProperty("eid", "") );
			jsonPut( json_req, "auth_type", clogin.getProperty("auth_type", "") );
			jsonPut( json_req, "username", clogin.getProperty("username", "") );
			jsonPut( json_req, "ticket", clogin.getProperty("ticket", "") );
			
			String login_json = clogin.getProperty("login_json", "");
			if( TextUtils.isEmpty(login_json) )
			{
				login_json = "";
			}
			else
			{
				// Base64 with NO_WRAP keeps the login JSON as one single-line string value; an
				// empty value is sent as "".
				login_json = Base64.encodeToString(login_json.getBytes(), Base64.NO_WRAP);
			}
			jsonPut( json_req, "login_json", login_json );
			jsonPut( json_req, "tunnel_block_tlv", clogin.getProperty("tunnel_block_tlv", "0") );

			String smx = clogin.getProperty("smx_encrypt_algorithm");
			// Set from the smx_encrypt_algorithm property as checked by GatewayLink.isSSLSMXSM4.
			jsonPut( json_req, "sslsmx_enable",
						GatewayLink.isSSLSMXSM4(smx) ? "1" : 0 );
			
			jsonPut( json_req, "vspace_enable", policy.vspaceEnable ? "1" : "0" );
			jsonPut( json_req, "vspace_algo", policy.vspaceAlgo );
			jsonPut( json_req, "net_hook_enable", clogin.getProperty("net_hook_enable", "1") );
			
			JSONArray json_services = new JSONArray();
			for( SPServiceInfo svc : services )
			{
				json_services.put( svc.toJSON() );
			}
			jsonPut( json_req, "service", json_services );
		
			JSONArray json_iphosts = new JSONArray();
			for( IPHost host : iphosts )
			{
				// Each entry is "ip host" with one space between them.
				json_iphosts.put( host.ip + " " + host.host );
			}
			jsonPut( json_req, "hosts", json_iphosts );
			
			jsonPut( json_req, "inet_blocking_enable", policy.inetBlockingEnable ? "1" : "0" );
			
			JSONArray json_blacks = new JSONArray();
			for( SPIPRange range : policy.inetBlockingBlackList )
			{
				// Ranges are held as longs and sent as dotted addresses joined by a hyphen,
				// "start-end".
				String ip_range = SPIPUtil.longToIP( range.start ) + "-" +
									SPIPUtil.longToIP( range.end );
				json_blacks.put( ip_range );
			}
			jsonPut( json_req, "inet_blocking_blacks", json_blacks );
			
			JSONArray json_loads = new JSONArray();
			if( loads != null )
			{
				for( SPLoadItem load : loads )
				{
					JSONObject one = new JSONObject();
					jsonPut( one, "host", load.host );
					jsonPut( one, "port", String.valueOf(load.port) );
					jsonPut( one, "load", String.valueOf(load.load) );
					json_loads.put( one );
				}
			}
			jsonPut( json_req, "loads", json_loads );

			JSONArray json_vpwhites = new JSONArray();
			JSONArray json_vpblacks = new JSONArray();
			// Both lists are semicolon-separated, trimmed, with empty entries dropped, so " a; ;b
			// " gives ["a","b"]. When vspace is disabled, both arrays are sent empty.
			if( policy.vspaceEnable )
			{
				if( policy.vspaceWhiteList != null )
				{
					for(String e : policy.vspaceWhiteList.split(";"))
					{
						e = e.trim();
						if( e.length() > 0 )
						{
							json_vpwhites.put(e);
						}
					}
				}
				if( policy.vspaceBlackList != null )
				{
					for(String e : policy.vspaceBlackList.split(";"))
					{
						e = e.trim();
						if( e.length() > 0 )
						{
							json_vpblacks.put(e);
						}
					}
				}
			}
			jsonPut( json_req, "vspace_whites", json_vpwhites );
			jsonPut( json_req, "vspace_blacks", json_vpblacks );
		}
		
		exeCmd("session_set_userdata", json_req.toString());
		// Erasing happens only after the user data has been sent, and only for a logged-in user
		// whose policy asks for it on a rooted device.
		if( uid > 0 && policy != null &&
			policy.vspaceEraseOnRooted &&
			SPDeviceUtil.isRooted() )
		{
			eraseVSpace();
		}
	}
	
	/**
	 * When filter is false, empty service and dns arrays are sent; when true, services and dnslist
	 * must be non-null.
	 */
	public static void setNCConfig(boolean filter, List<SPServiceInfo> services, List<String> dnslist)
	{
		JSONObject json_req = new JSONObject();
		
		jsonPut( json_req, "filter_enable", filter ? "1" : "0" );
		
		JSONArray json_services = new JSONArray();
		JSONArray json_dns = new JSONArray();
		if( filter )
		{
			for( SPServiceInfo svc : services )
			{
				json_services.put( svc.toJSON() );
			}
			
			for( String arg : dnslist )
			{
				json_dns.put( arg );
			}
		}
		
		jsonPut( json_req, "service", json_services );
		jsonPut( json_req, "dns", json_dns );
		
		exeCmd("session_set_ncdata", json_req.toString());
	}
	
	public static void logout()
	{
		// Uses the same command as login, with the uid "0" form that login sends when uid <= 0.
		exeCmd("session_set_userdata", "{\"uid\":\"0\"}");
	}
	
	public static int setSSLCertificate(String pfx_base64, String password)
	{
		// the password is quoted and escaped so it cannot break the JSON request
		String s = String.format(Locale.ENGLISH,"{\"pfx_base64\":\"%s\", \"password\":%s}",
				pfx_base64, JSONObject.quote(password));
		return exeCmd("ssl_certificate_set", s);
	}
	
	/**
	 * loopbackExeCmd does network I/O, so on the main thread the request runs on a new thread and
	 * 0 is returned at once. Otherwise the reply's _errcode is returned.
	 */
	public static int putSSLFingerprint(String host, int port, String fingerprint)
	{
		final String param_finga = String.format(Locale.ENGLISH, "{\"host\":\"%s\", \"port\":\"%d\", \"fingerprint\":\"%s\"}",
				TextUtils.isEmpty(host) ? "" : host,
				port, fingerprint);
		if( SPSystemUtil.isRunInMainThread() )
		{
			(new Thread() {
				public void run() {
					loopbackExeCmdEx("ssl_fingerprint_set", param_finga);
				}
			}).start();
		}
		else
		{
			return ( loopbackExeCmdEx("ssl_fingerprint_set", param_finga) );
		}
		
		return 0;
	}
	
	public static boolean checkSSLFingerprint(String host, int port, String servername, String fingerprint)
	{
		final String param_check = String.format(Locale.ENGLISH, "{\"host\":\"%s\", \"port\":\"%d\", \"servername\":\"%s\", \"fingerprint\":\"%s\"}",
				TextUtils.isEmpty(host) ? "" : host,
				port,
				TextUtils.isEmpty(servername) ? "" : servername, 
				fingerprint);
		
		// True only when the native command returns 0.
		return ( exeCmd("ssl_fingerprint_check", param_check) == 0 );
	}
	
	/**
	 * @param mode         转发模式(主要是通过何种方式完成底层加密隧道的条包转发)
	 * @param app_port     TCP 代理模式下的端口号
	 * @param ssl_flag     16: TLS双向认证，0: TLS单向认证，32: 国密SSL(SM1-SM4为对应子算法)
	 * @param auth               附加auth数据
	 * @return               0: succ
	 */
	public static int setTunnelOptions(int mode, int app_port, int ssl_flag, byte[] auth)
	{
		// two_way is 1 when bit 16 is set, and ssl_smx is 4 whenever bit 32 is set, whatever the
		// SM subtype. For example, 48 gives two_way 1 and ssl_smx 4, while 16 gives 1 and 0.
		String jsonbuf = String.format(Locale.ENGLISH,
					"{\"mode\":\"%d\", \"app_port\":\"%d\", \"two_way\":\"%d\", \"ssl_smx\":\"%d\", \"svcid\":\"%d\", \"auth\":\"%s\"}",
					mode,
					app_port,
					(ssl_flag & SSL_FLAG_TWOWAY) > 0 ? 1 : 0,
					(ssl_flag & SSL_FLAG_SMX) > 0 ? 4 : 0,
					0,  // svcid is always 0
					auth != null ? Base64.encodeToString(auth, Base64.NO_WRAP) : "");
		return exeCmd("tunnel_set_option", jsonbuf);
	}
	
	public static void restartCore()
	{
		exeCmd("core_restart");
	}
	
	public static int getWhoami()
	{
		// Returns the native return code itself; there is no reply buffer.
		return exeCmd("session_get_whoami");
	}
	
	public static int getLastError()
	{
		byte[] errbuf = new byte[128];
		
		return exeCmd("sys_get_error", "{}", errbuf);
	}
	
	/**
	 * Reads state_code from the reply. nextValue stops after the first JSON object, so the zero
	 * bytes left in the 128-byte buffer are not parsed. A missing key, a non-number or a parse
	 * failure gives 0.
	 */
	public static int getSessionState()
	{
		int ret = 0;
		byte[] errbuf = new byte[128];
		
		exeCmd("sys_get_error", "{}", errbuf);
		try {
			String strerr = new String(errbuf);
			
			Object json_rsp = new JSONTokener(strerr).nextValue();
			strerr = ((JSONObject)json_rsp).getString("state_code");
			ret = Integer.parseInt(strerr);

		} catch (Exception ex) {}
		
		return ret;
	}
	
	public static void eraseVSpace()
	{
		// From the main thread, vspace_erase is sent on a new thread and the caller doesn't wait
		// for it.
		if( SPSystemUtil.isRunInMainThread() )
		{
			(new Thread(){
				public void run()
				{
					SPLibBridge.exeCmd("vspace_erase");
				}
			}).start();
		}
		else
		{
			SPLibBridge.exeCmd("vspace_erase");
		}
	}
	
	public static boolean isNetHooking()
	{
		boolean hooked = false;
		byte[] rsp = new byte[128];
		
		// A reply "net" greater than 0 means hooked; any parse failure gives false.
		SPLibBridge.exeCmd("sys_get_hook", "{}", rsp);
		try {
			String _hooked = new String(rsp);
		
			Object json_rsp = new JSONTokener(_hooked).nextValue();
			_hooked = ((JSONObject)json_rsp).getString("net");
			
			int ihooked = Integer.parseInt(_hooked);
			if( ihooked > 0 )
				hooked = true;
		} catch(Exception ex) {}
		
		return hooked;
	}
	
	public static boolean isTunnelEnabled()
	{
		boolean enabled = false;
		byte[] rsp = new byte[128];
		// Sends set_tunnel_state "0" and reads tunnel_enable from the reply: greater than 0 means
		// enabled, and a parse failure gives false.
		exeCmd("session_set_tunnel", "{\"set_tunnel_state\":\"0\"}", rsp);
		try {
			String _enabled = new String(rsp);
		
			Object json_rsp = new JSONTokener(_enabled).nextValue();
			_enabled = ((JSONObject)json_rsp).getString("tunnel_enable");
			
			int ienabled = Integer.parseInt(_enabled);
			if( ienabled > 0 )
				enabled = true;
		} catch(Exception ex) {}
		
		return enabled;
	}
	
	public static boolean setTunnelEnabled(boolean enabled)
	{
		boolean success = true;
		byte[] rsp = new byte[128];
		// true maps to state 1 and false to state 2. success stays true only when the reply parses
		// and tunnel_enable is greater than 0.
		String param = String.format(Locale.ENGLISH, "{\"state\":\"%d\"}",
				enabled ? 1 : 2);
		exeCmd("session_set_tunnel", param, rsp);
		try {
			String _enabled = new String(rsp);
		
			Object json_rsp = new JSONTokener(_enabled).nextValue();
			_enabled = ((JSONObject)json_rsp).getString("tunnel_enable");
			
			int ienabled = Integer.parseInt(_enabled);
			if( ienabled <= 0 )
				success = false;
		} catch(Exception ex) {
			success = false;
		}
		
		return success;
	}
	
	public static boolean isDebug() {
		// Any non-zero native return counts as debug.
		return exeCmd("get_debug") != 0 ;
	}
	
	/**
	 * The source is first copied to src.<millis> beside it. An empty dst, or one equal to src,
	 * means the file is processed in place. On success the copy is deleted; on failure the source
	 * is restored from it.
	 */
	public static boolean encryptFile(boolean encrypt, String src, String dst, String password) {
		boolean ret = false;
		byte[] rsp = new byte[128];
		
		String backupdir = SPFileUtil.getSdCardPath() + "/Android/data/.secureportal/encrypt";
		new File(backupdir).mkdirs();
		
		File srcbak = new File(src + "." + System.currentTimeMillis());
		SPFileUtil.copyFile(new File(src), srcbak);
		
		src = SPFileUtil.realpath(src);
		dst = SPFileUtil.realpath(dst);
		if( TextUtils.isEmpty(dst) || dst.equalsIgnoreCase(src) ) {
			dst = src;
		}
		
		String preserve = "";
		String path = "";
		if( encrypt ) {
			// The tail file is named by the MD5 of dst when encrypting and of src when decrypting,
			// so decrypting the file that was the encryption target finds its saved tail.
			path = backupdir + "/" + SPStringUtil.md5(dst);
		} else {
			path = backupdir + "/" + SPStringUtil.md5(src);
			// Decryption sends back the tail saved when the file was encrypted.
			preserve = new String(SPFileUtil.readFile(path));
		}
		
		JSONObject json_req = new JSONObject();
		jsonPut(json_req, "encrypt", encrypt ? "1" : "0");
		jsonPut(json_req, "src_file", src);
		jsonPut(json_req, "dst_file", dst);
		jsonPut(json_req, "password", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
		jsonPut(json_req, "cipher_tail", preserve);

		if( exeCmd("vspace_crypt_file", json_req.toString(), rsp) == 0 ) {
			if( encrypt ) {
				try {
					String strrsp = new String(rsp);

					Object json_rsp = new JSONTokener(strrsp).nextValue();
					strrsp = ((JSONObject)json_rsp).getString("cipher_tail");
					// The returned cipher_tail is kept for later decryption; a parse failure
					// leaves ret false, which triggers the restore below.
					SPFileUtil.writeFile(path, strrsp.getBytes());
					ret = true;
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// After a successful decryption the tail is no longer needed.
				new File(path).delete();
				ret = true;
			}
		}
		
		if( ret )
			srcbak.delete();
		else {
			// The source is deleted and then copied back from the backup, so a failed call leaves
			// the original content.
			new File(src).delete();
			SPFileUtil.copyFile(srcbak, new File(src));
		}
		
		return ret;
	}

	/**
	 * Returns content unchanged on any failure. Encrypting base64-encodes the plaintext and
	 * returns the reply's base64 as is; decrypting expects base64 input and decodes the reply. The
	 * reply must fit the 4096-byte buffer.
	 */
	public static String encryptString(boolean encrypt, String content, String password) {
		String newcontent = content;
		
		JSONObject json_req = new JSONObject();
		jsonPut(json_req, "encrypt", encrypt ? "1" : "0");
		jsonPut(json_req, "password", password);
		
		if( encrypt ) {
			jsonPut(json_req, "base64", Base64.encodeToString(content.getBytes(),Base64.NO_WRAP));
		} else {
			jsonPut(json_req, "base64", content);
		}
		
		byte[] rsp = new byte[4096];
		if( exeCmd("vspace_crypt_buffer", json_req.toString(), rsp) == 0 ) {
			try {
				String strrsp = new String(rsp);

				Object json_rsp = new JSONTokener(strrsp).nextValue();
				strrsp = ((JSONObject)json_rsp).optString("base64");
				if( encrypt )
					newcontent = strrsp;
				else
					newcontent = new String(Base64.decode(strrsp, Base64.NO_WRAP));
			} catch(Exception ex) {
			}
		}
		
		return newcontent;
	}

	/**
	 * optInt gives 0 when _errcode is absent, and loopbackExeCmd returns "{}" on failure, so a
	 * failed request also yields 0.
	 */
	private static int loopbackExeCmdEx(String cmd, String param) {
		int ret = 0;
		String rsp = loopbackExeCmd(cmd, param);

		try {
			Object json_rsp = new JSONTokener(rsp).nextValue();
			ret = ((JSONObject)json_rsp).optInt("_errcode");
		} catch(Exception ex) {}
		
		return ret;
	}

	private static String loopbackExeCmd(String cmd, String param) {
		SPNetUtil.networkOnMainThread();

		String ret = "{}";
		HttpURLConnection conn = null;

		try {
			SocketAddress sa = new InetSocketAddress("127.0.0.1", getProxyPort());
		    Proxy p = new Proxy(Proxy.Type.HTTP, sa);
			URL url = new URL("http://127.0.0.1/_inner/" + cmd);
			conn = (HttpURLConnection) HttpInstrumentation.openConnectionWithProxy( url.openConnection(p));
			
			// A 1 s connect timeout and a 2 s read timeout bound how long the caller blocks.
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(2000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", String.valueOf(param.getBytes().length));
			conn.connect();
			
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			osw.write(param);
			osw.close();
			
			// Reads Content-Length bytes in a loop, since one read may return fewer; at end of
			// stream it stops and leaves the rest zero. Any exception falls through to return
			// "{}".
			byte[] rsp = new byte[conn.getContentLength()];
			int remain = rsp.length;
			int read = 0;
			int start = 0;
			while( remain > 0 ) {
				read = conn.getInputStream().read(rsp, start, remain);
				if( read < 0 )
					break;
				remain -= read;
				start += read;
			}
			
			osw.close();
			conn.getInputStream().close();
			conn.disconnect();
			
			return new String(rsp);
		} catch(Exception ex) {
		} finally {
			// Runs on both the return path and the exception path.
			if( conn != null )
				conn.disconnect();
		}
		
		return ret;
	}
}
