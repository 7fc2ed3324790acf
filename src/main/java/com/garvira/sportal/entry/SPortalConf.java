/*
 * Loads the portal's connection and login settings from the bundled asset "sportal.conf" and turns
 * them into one cached SPortalConf object. load() reads the text and sends it through
 * SPTripleDes.decrypt when it lacks a "vpn_host=" entry. It then parses the text as UTF-8
 * properties and hands them to parse(), which fills the typed public fields. parse() also applies
 * fallbacks for the SNI and for certificate-based logins and copies any "extra_" keys into extras.
 * Any failure during loading leaves a default-valued instance cached instead.
 */
package com.garvira.sportal.entry;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPTripleDes;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Properties;

/**
 * Portal配置
 */
public class SPortalConf implements Serializable {

	private static final long serialVersionUID = -613667851121344149L;
	
	/**key: 应用标识名*/
	public static final String KEY_APP_IDENTIFY = "app_identify";
	/**key: 零信任VPN主机 string*/
	public static final String KEY_VPN_HOST = "vpn_host";
	/**key: 零信任VPN主机端口 int*/
	public static final String KEY_VPN_PORT = "vpn_port";
	/**key: 零信任VPN主机SNI string*/
	public static final String KEY_VPN_SNI = "vpn_sni";
	/**key: 认证服务器IP:端口 iphost*/
	public static final String KEY_AUTH_SERVER = "auth_server";
	/**key: 组织标识授权码 string*/
	public static final String KEY_AUTH_EMARK = "auth_emark";
	/**key: 0-不认证;1=需要认证 int*/
	public static final String KEY_AUTH_MODE="auth_mode";
	/**key: 0-不认证;1=自动登录 int*/
	public static final String KEY_AUTH_AUTOLOGIN="auth_autologin";
	/**key: 零信任用户登录用户名 string*/
	public static final String KEY_AUTH_USERNAME="auth_username";
	/**key: 零信任用户登录用户口令 string*/
	public static final String KEY_AUTH_PASSWORD="auth_password";
	/**key: SSLVPN用户证书 string*/
	public static final String KEY_AUTH_CERT = "auth_cert";
	/**key: SSLVPN用户证书密码 string*/
	public static final String KEY_AUTH_CERT_PASS = "auth_cert_pass";
	/**key: UTM认证策略 json text*/
	public static final String KEY_APP_POLICY="app_policy";
	/**key: 天云 int*/
	public static final String KEY_SKY_MOBILE="sky_mobile";
	
	public String app_identify="";	//应用标识名
	public String vpn_host="";		//VPN IP
	public int vpn_port=443;		//VPN 服务端口
	public String vpn_sni="";       //vpn sni
	public String auth_server="";	//认证服务器ip:port
	public String auth_emark="";	//授权码
	public int auth_mode=0;			//0-不认证,1=需要认证
	/**
	 * Read from an int key and stored as a boolean: any nonzero value turns auto-login on.
	 */
	public boolean auth_autologin=false;	//0-不认证,1=自动认证
	public String auth_username="";	//零信任用户登录用户名
	public String auth_password="";	//零信任用户登录用户口令
	/**
	 * The "{}" default holds only for directly constructed objects; parse() stores "" when the key
	 * is missing.
	 */
	public String app_policy="{}";	//UTM认证策略
	public boolean sky_mobile = false;
	
	/**
	 * Receives every property whose name starts with "extra_", stored under its full name, prefix
	 * included.
	 */
	public SPLiteBundle extras=new SPLiteBundle();
	



	/**
	 * Shared by every load() call; once set, later calls return it without reading the asset
	 * again.
	 */
	private static SPortalConf _instance=null;
	
	/**
	 * 加载sportal.conf配置内容
	 */
	public static synchronized SPortalConf load(Context context) {
		// The check sits inside the synchronized method, so concurrent first calls parse the asset
		// only once.
		if (null==_instance) 
		try {
			Properties conf=new Properties();
			String cont=SPFileUtil.readAssetsText(context, "sportal.conf");
			// Plain text is recognised by the presence of a "vpn_host=" entry; any other content
			// is treated as encrypted and decrypted first.
			if (-1==cont.indexOf("vpn_host=")) cont=SPTripleDes.decrypt(cont);
			byte[] buf=cont.getBytes();
			conf.load(new InputStreamReader(new ByteArrayInputStream(buf),"UTF-8"));
			_instance=parse(conf);
		} catch (Exception e) {
			// A missing asset, a decrypt failure or a parse error all end here, so callers get
			// field defaults such as port 443 and auth_mode 0, never null.
			_instance=new SPortalConf();
		}
		return _instance;
	}
	
	/**
	 * 解析配置
	 */
	public static SPortalConf parse(Properties conf) {
		// Returns null only for a null argument; a non-null Properties always yields an object.
		if (null==conf) return null;
		SPortalConf cfg=new SPortalConf();
		cfg.app_identify = conf.getProperty(SPortalConf.KEY_APP_IDENTIFY,"").trim();
		
		cfg.vpn_host = conf.getProperty(SPortalConf.KEY_VPN_HOST,"").trim();
		cfg.vpn_port = SPStringUtil.propOptInt(conf, SPortalConf.KEY_VPN_PORT,443);
		cfg.vpn_sni = conf.getProperty(SPortalConf.KEY_VPN_SNI, "").trim();
		
		cfg.auth_emark = conf.getProperty(SPortalConf.KEY_AUTH_EMARK,"").trim();
		// An empty or missing vpn_sni falls back to the organisation code, so auth_emark "abc"
		// with no vpn_sni gives vpn_sni "abc".
		if (TextUtils.isEmpty(cfg.vpn_sni))
			cfg.vpn_sni = cfg.auth_emark;  // 为空的话，将auth_emark赋值给sni
		cfg.auth_server = conf.getProperty(SPortalConf.KEY_AUTH_SERVER,"").trim();
		cfg.auth_mode = SPStringUtil.propOptInt(conf, SPortalConf.KEY_AUTH_MODE,0);
		cfg.auth_autologin = (0!=SPStringUtil.propOptInt(conf, SPortalConf.KEY_AUTH_AUTOLOGIN,0));
		cfg.auth_username = conf.getProperty(SPortalConf.KEY_AUTH_USERNAME,"").trim();
		cfg.sky_mobile = (0 != SPStringUtil.propOptInt(conf, SPortalConf.KEY_SKY_MOBILE, 0));
		// With no username configured, the certificate and its password are stored in
		// auth_username and auth_password, the same slots that certificate logins later read from.
		if (TextUtils.isEmpty(cfg.auth_username)) {
			cfg.auth_username=conf.getProperty(SPortalConf.KEY_AUTH_CERT,"").trim();
			cfg.auth_password=conf.getProperty(SPortalConf.KEY_AUTH_CERT_PASS,"").trim();
		} else {
			cfg.auth_password=conf.getProperty(SPortalConf.KEY_AUTH_PASSWORD,"").trim();
		}
		
		cfg.app_policy = conf.getProperty(SPortalConf.KEY_APP_POLICY,"").trim();
        // Decoding is attempted only on non-empty text; if Base64 decoding throws, the raw value
        // is kept as it is.
        if (!TextUtils.isEmpty(cfg.app_policy)) {
            try {
                cfg.app_policy=new String(Base64.decode(cfg.app_policy, Base64.NO_WRAP));
            } catch (Exception e) {}
        }
		
		// Property order is not defined, so extras are filled in no particular order.
		for (Object key : conf.keySet()) {
			String n=key.toString();
			if (n.startsWith("extra_")) 
				cfg.extras.put(n, conf.getProperty(n, "").trim());
		}
		return cfg;
	}
	
	@Override
	public String toString() {
		StringBuilder buf=new StringBuilder("SPortalConf[");
		
		buf.append("app_idname=").append(this.app_identify);
		buf.append(", vpn_host=").append(this.vpn_host);
		buf.append(", vpn_port=").append(this.vpn_port);
		buf.append(", auth_emark=").append(this.auth_emark);
		buf.append(", auth_server=").append(this.auth_server);
		buf.append(", auth_mode=").append(this.auth_mode);
		buf.append(", auth_autologin=").append(this.auth_autologin);
		buf.append(", auth_username=").append(this.auth_username);
		// Only whether a password exists is shown, as "******"; an empty password prints as
		// nothing.
		buf.append(", auth_password=").append(TextUtils.isEmpty(this.auth_password) ? "" : "******");
		buf.append(", app_policy=").append(this.app_policy);
		
		buf.append("]");
		return buf.toString();
	}
}
