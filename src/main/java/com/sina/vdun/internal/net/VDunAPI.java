/*
 * Builds signed, encrypted requests for a device-bound token service and posts them through
 * VDunRestClient. These cover binding by phone, SMS and mail code checks, PIN checks and resets,
 * keep-alive, messages and version checks. One shared instance, created by getInstance, caches the
 * device identity once in its constructor. Most request methods follow the same path: a seconds
 * timestamp five minutes ahead, an alphabetically keyed string signed by NetSeedEncrypt with the
 * access token, a JSON body holding the fields plus that sign, and the encrypted JSON posted as
 * "data" with "dv"=2 and "k". getToken instead sends k, t and a sign built by getM.
 */
package com.sina.vdun.internal.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.TokenInfo;
import com.sina.vdun.internal.bean.VersionInfo;
import com.sina.vdun.internal.utils.Logger;
import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;
import com.sina.vdun.utils.encry.SHA;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class VDunAPI {

	/**
	 * Every request path below is appended to this root.
	 */
	public final static String BASE_URL = "https://vpn.staff.example/staffvdun";
	private static final String TAG = "VDunAPI";

	private static String appkey = CommonUtils.getAPPKEY();
	/**
	 * Read once when the class loads; getS uses it as the SHA key.
	 */
	private static String verifyBindSecretKey = CommonUtils.getVerifyBindSecretKey();
	private static String secretKey4 = CommonUtils.getSecretKey4();

	/**
	 * Five minutes in milliseconds. Each request adds it to the current time before dividing by
	 * 1000, so 1,700,000,000,000 ms becomes t = "1700000300".
	 */
	public final static long expired = 300 * 1000;

	/**
	 * nextInt(9000) + 1000 yields 1000..9999, so every salt built from it has exactly four digits
	 * and charAt(0..3) is always valid.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private String IMEI;
	private String versionName;
	private String model;
	/**
	 * MD5 hex of the device id; every request sends it unencrypted as "k" beside the encrypted
	 * data.
	 */
	private String imeiMd5;
	private String timestamp;
	/**
	 * Salt shared by getM and getS; whichever loads it first leaves it set for the other.
	 */
	private String rand;

	private Context mContext;

	private String mResult;
	/**
	 * Holds the last digest computed by getM.
	 */
	private String md5;

	private static VDunAPI sApi = null;

	/**
	 * Captures device identity once. getPhoneType 2 is CDMA and 1 is GSM in TelephonyManager; any
	 * other type is labelled "none". The model label is later signed into the PIN requests.
	 */
	private VDunAPI(Context ctx) {
		IMEI = Utils.getDeviceId(ctx);
		versionName = VersionInfo.getFormatVerName(ctx);
		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = telephonyManager.getPhoneType();
		if (type == 2) {
			model = "cdma";
		} else if (type == 1) {
			model = "gsm";
		} else {
			model = "none";
		}
		imeiMd5 = MD5.hexdigest(IMEI);
		mContext = ctx;
	}

	/**
	 * Synchronized so only one instance is built; the Context from the first call is the one kept,
	 * and later calls ignore theirs.
	 */
	public static synchronized VDunAPI getInstance(Context ctx) {
		if (sApi == null) {
			sApi = new VDunAPI(ctx);
		}
		return sApi;
	}

	public String getK() {
		return imeiMd5;
	}

	public String getIMEI() {
		return IMEI;
	}

	/**
	 * Only call here that is neither encrypted nor signed with NetSeedEncrypt; its sign comes from
	 * getM, which mixes the salt, k, t and the original access token.
	 */
	public void getToken(AsyncHttpResponseHandler handler) {
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);
		RequestParams params = new RequestParams();
		params.put("k", imeiMd5);
		params.put("t", t);
		params.put("sign", getM(mContext, t));
		VDunRestClient.post(BASE_URL + "/vdun/get_tk", params, handler);
	}

	/**
	 * The signed string lists phone, sn and t, the same values the JSON carries besides sign and
	 * k, with keys in alphabetical order.
	 */
	public void sendMsgForBind(String phoneNum, String accessToken,
			AsyncHttpResponseHandler handler) {

		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);

		String str_para = "phone=" + phoneNum + "&sn=" + IMEI + "&t=" + t;

		// One NetSeedEncrypt keyed by the caller's access token both signs the parameter string
		// and encrypts the JSON, so both use the same token.
		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone", phoneNum);
			jo.put("sn", IMEI);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + "/phvdun/ck_phone", params, handler);
	}

	/**
	 * The signature and the JSON must stay in step, so the repeat flag is added to both or to
	 * neither.
	 */
	public void checkSmsCode(String phoneNum, String code, String accessToken,
			boolean isRepeat, AsyncHttpResponseHandler handler) {

		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);
		String str_para;

		if (isRepeat == false) {
			str_para = "code=" + code + "&phone=" + phoneNum + "&sn=" + IMEI
					+ "&t=" + t;
		} else {
			// repeat=1 sits between phone and sn so the keys stay alphabetical.
			str_para = "code=" + code + "&phone=" + phoneNum + "&repeat=1"
					+ "&sn=" + IMEI + "&t=" + t;
		}

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone", phoneNum);
			jo.put("sn", IMEI);
			jo.put("code", code);
			if (isRepeat == true) {
				jo.put("repeat", 1);
			}
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		// Logs only the encrypted payload, not the plain JSON.
		Logger.d("", "data:" + data);

		VDunRestClient.post(BASE_URL + "/phvdun/ck_phcode_new", params, handler);
	}

	/**
	 * Same fields and endpoint as the phone code check, but posted to the mail-code path.
	 */
	public void checkMailCode(String phoneNum, String code,
			String accessToken, AsyncHttpResponseHandler handler) {

		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);
		String str_para;

		str_para = "code=" + code + "&phone=" + phoneNum + "&sn=" + IMEI
				+ "&t=" + t;

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone", phoneNum);
			jo.put("sn", IMEI);
			jo.put("code", code);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + "/phvdun/ck_mailcode", params,
				handler);
	}
	
	/**
	 * The mail comes from the static VDunController.mail, with a stored lookup when that is null.
	 * The code argument is sent as "pwd".
	 */
	public void resetPinCheckMailPwd(String phoneNum, String code,
			String accessToken, AsyncHttpResponseHandler handler) {
		
		String mail;
		if(VDunController.mail==null){
			mail = VDunController.getEmail(MerpApplication.getContext());
		} else {
			mail = VDunController.mail;
		}
		
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);
		String str_para;

		// Keys mail, pwd, sn and t are in alphabetical order, matching the JSON fields other than
		// sign and k.
		str_para = "mail=" + mail + "&pwd=" + code + "&sn=" + IMEI
				+ "&t=" + t;

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("mail", mail);
			jo.put("sn", IMEI);
			jo.put("pwd", code);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		
		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + "/preset/check", params,
				handler);
	}

	/**
	 * Builds the same body as checkMailCode and posts to the same ck_mailcode path.
	 */
	public void checkPinMailCode(String phoneNum, String code,
			String accessToken, AsyncHttpResponseHandler handler) {

		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);
		String str_para;

		str_para = "code=" + code + "&phone=" + phoneNum + "&sn=" + IMEI
				+ "&t=" + t;

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone", phoneNum);
			jo.put("sn", IMEI);
			jo.put("code", code);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + "/phvdun/ck_mailcode", params,
				handler);
	}
	
	/**
	 * A null phone number falls back to the one VDunController reads from storage. type=2 is both
	 * signed and sent as an integer field.
	 */
	public void resetPinCode(String phoneNum, String pin, String accessToken,
			AsyncHttpResponseHandler handler) {
		
		if(phoneNum==null){
			phoneNum = VDunController.getPhoneNum(MerpApplication.getContext());
		}
		
		String url ="/preset/reget";
		
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);

		// This signed string is identical in form to the one in checkPinCode; only the endpoint
		// differs.
		String str_para = "model=" + model + "&phone=" + phoneNum + "&pin="
				+ pin + "&sn=" + IMEI + "&t=" + t + "&type=2";

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone", phoneNum);
			jo.put("sn", IMEI);
			jo.put("pin", pin);
			jo.put("model", model);
			jo.put("sign", sign);
			jo.put("type", 2);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + url, params, handler);

	}
	
	/**
	 * Identifies the user by mail instead of phone, with the same mail fallback as
	 * resetPinCheckMailPwd, and posts to /preset/reset.
	 */
	public void resetMePinCode(String phoneNum, String pin, String accessToken,
			AsyncHttpResponseHandler handler) {

		String url ="/preset/reset";
		
		String mail;
		if(VDunController.mail==null){
			mail = VDunController.getEmail(MerpApplication.getContext());
		} else {
			mail = VDunController.mail;
		}
		
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);

		String str_para = "mail=" + mail + "&pin="
				+ pin + "&sn=" + IMEI + "&t=" + t;

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("mail", mail);
			jo.put("sn", IMEI);
			jo.put("pin", pin);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + url, params, handler);

	}

	/**
	 * Signs model, phone, pin, sn, t and type, then chooses the endpoint from a stored flag.
	 */
	public void checkPinCode(String phoneNum, String pin, String accessToken,
			AsyncHttpResponseHandler handler) {

		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);

		String str_para = "model=" + model + "&phone=" + phoneNum + "&pin="
				+ pin + "&sn=" + IMEI + "&t=" + t + "&type=2";

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone", phoneNum);
			jo.put("sn", IMEI);
			jo.put("pin", pin);
			jo.put("model", model);
			jo.put("sign", sign);
			jo.put("type", 2);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		// When getIsVp returns exactly "1", the vip endpoint is used; any other value, such as
		// "0", goes to ck_pincode.
		if(CommonUtils.getIsVp(MerpApplication.getContext()).equals("1")){
			VDunRestClient.post(BASE_URL + "/phvdun/ck_pincode_vip", params, handler);
		}else {
			VDunRestClient.post(BASE_URL + "/phvdun/ck_pincode", params, handler);
		}
	}
	
	/**
	 * Reads the stored access token itself instead of taking one from the caller, and signs mail,
	 * model, pin, sn and t.
	 */
	public void checkVpAlive(String pin, AsyncHttpResponseHandler handler) {
		
		String mail;
		if(VDunController.mail==null){
			mail = VDunController.getEmail(MerpApplication.getContext());
		} else {
			mail = VDunController.mail;
		}
		
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);

		String str_para = "mail=" + mail + "&model=" + model +"&pin=" + pin + "&sn=" + IMEI + "&t=" + t; 

		String accessToken = TokenInfo.readAccessToken(mContext).getAccessToken();
		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("mail", mail);
			jo.put("model", model);
			jo.put("pin", pin);
			jo.put("sn", IMEI);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + "/phvdun/get_pincode_vip", params, handler);
	}

	/**
	 * Bound phone, vsn and mail come from BindInfo, so this only sends meaningful values after a
	 * bind has been stored. pin must not be null, because pin.equals is called on it.
	 */
	public void checkAlive(String pin, AsyncHttpResponseHandler handler) {
		BindInfo bindInfo = BindInfo.getBindInfo(mContext);
		String phoneNum = bindInfo.phone;
		String vsn = bindInfo.vsn;
		String mail = bindInfo.mail;

		String modelname = Build.MODEL;
		// An empty Build.MODEL is replaced by "unknow" so that the modelname field is never blank.
		if (TextUtils.isEmpty(modelname)) {
			modelname = "unknow";
		}

		String accessToken = TokenInfo.readAccessToken(mContext)
				.getAccessToken();
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);
		// A non-empty pin is saved first. An empty pin skips saving, so the PIN last kept by
		// BindInfo is sent instead.
		if(!pin.equals("")){
			BindInfo.keepPin(MerpApplication.getContext(), pin);
		}

		
		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		// The PIN is encrypted on its own, and that ciphertext is what goes into both the signed
		// string and the JSON.
		String pinEncString = enc.getPinEncString(BindInfo.getPin(MerpApplication.getContext()));
		String str_para = "mail=" + mail + "&modelname=" + modelname + "&phone="
				+ phoneNum + "&pin=" + pinEncString + "&sn=" + IMEI
				+ "&t=" + t + "&vsn=" + vsn;

		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone", phoneNum);
			jo.put("sn", IMEI);
			jo.put("vsn", vsn);
			jo.put("mail", mail);
			jo.put("modelname", modelname);
			jo.put("pin", pinEncString);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

	
		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		// The app version code travels outside the encrypted data, alongside dv and k.
		params.put("ver", DataController.getCurrentVersionCode());
		VDunRestClient.post(BASE_URL + "/phvdun/ck_alive", params, handler);
	}

	/**
	 * Signs only the bound mail and t; the mail comes from BindInfo, not VDunController.
	 */
	public void getMessage(AsyncHttpResponseHandler handler) {
		BindInfo bindInfo = BindInfo.getBindInfo(mContext);
		String mail = bindInfo.mail;

		String accessToken = TokenInfo.readAccessToken(mContext)
				.getAccessToken();
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);

		String str_para = "mail=" + mail + "&t=" + t;
		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("mail", mail);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + "/message/get_msg", params, handler);
	}

	public void setMsgStatus(int id, int status,
			AsyncHttpResponseHandler handler) {
		BindInfo bindInfo = BindInfo.getBindInfo(mContext);
		String mail = bindInfo.mail;

		String accessToken = TokenInfo.readAccessToken(mContext)
				.getAccessToken();
		long currentTime = System.currentTimeMillis();
		currentTime += expired;
		long time = currentTime / 1000;
		String t = String.valueOf(time);
		// The bound mail is sent under the key "username"; msgid, status, t and username stay in
		// alphabetical order.
		String str_para = "msgid=" + id + "&status=" + status + "&t=" + t
				+ "&username=" + mail;

		NetSeedEncrypt enc = new NetSeedEncrypt(accessToken);
		String sign = enc.getSign(str_para);

		JSONObject jo = new JSONObject();
		try {
			jo.put("username", mail);
			jo.put("msgid", id);
			jo.put("status", status);
			jo.put("sign", sign);
			jo.put("k", imeiMd5);
			jo.put("t", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jo.toString();
		RequestParams params = new RequestParams();

		String data = enc.getEncString(jsonStr);

		params.put("data", data);
		params.put("dv", 2);
		params.put("k", imeiMd5);
		VDunRestClient.post(BASE_URL + "/message/set_status", params, handler);
	}

	/**
	 * Posts only the version code and type "2", with no signature or encryption.
	 */
	public void checkVersion(final AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("ver", VersionInfo.getVerCode(mContext));
		params.put("type", "2");
		VDunRestClient.post(BASE_URL + "/message/check_version", params,
				handler);
	}

	/**
	 * Builds the get_tk sign. It takes the MD5 of salt + MD5(device id) + t + original token, then
	 * interleaves the four salt digits into the 32 hex characters after every 8. For salt "4821",
	 * the result is md5[0..8] + '4' + md5[8..16] + '8' + md5[16..24] + '2' + md5[24..32] + '1',
	 * which is 36 characters.
	 */
	public String getM(Context ctx, String t) {

		String token = TokenInfo.getOriginAccessToken();

		SharedPreferences sp = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		rand = sp.getString("rand", "");
		// The salt is created once, committed to the "prefs" file and reused for later calls, so
		// the same device keeps the same salt.
		if (rand.equals("")) {
			rand = "" + (RANDOM.nextInt(9000) + 1000);
			sp.edit().putString("rand", rand).commit();
		}
		String k = MD5.hexdigest(IMEI);

		md5 = MD5.hexdigest(rand + k + t + token);
		String result = md5.substring(0, 8) + rand.charAt(0) + md5.substring(8, 16)
				+ rand.charAt(1) + md5.substring(16, 24) + rand.charAt(2)
				+ md5.substring(24, 32) + rand.charAt(3);

		return result;
	}

	/**
	 * Reuses the salt already in the field. If it is unset, the salt is loaded or created in the
	 * "vdun" preferences file instead of "prefs".
	 */
	private String getS(String params, Context ctx) {
		if (rand == null) {
			SharedPreferences sp = ctx.getSharedPreferences("vdun", Context.MODE_PRIVATE);
			rand = sp.getString("rand", "");
			if (rand.equals("")) {
				rand = "" + (RANDOM.nextInt(9000) + 1000);
				sp.edit().putString("rand", rand).commit();
			}
		}
		// The SHA output must be at least 64 characters for the substring calls below.
		String enSign = SHA.encrypt(rand + params, verifyBindSecretKey);
		// A fresh four-digit salt is drawn on every call. One of its digits follows each
		// 16-character block, giving 68 characters.
		String rand_s = "" + (RANDOM.nextInt(9000) + 1000);
		String result = enSign.substring(0, 16) + rand_s.charAt(0)
				+ enSign.substring(16, 32) + rand_s.charAt(1)
				+ enSign.substring(32, 48) + rand_s.charAt(2)
				+ enSign.substring(48, 64) + rand_s.charAt(3);
		return result;
	}
}
