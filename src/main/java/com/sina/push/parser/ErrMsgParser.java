/*
 * Parses JSON replies to registration calls. checkApiError tests a raw response for an error
 * object and throws PushApiException holding the parsed ErrMsg. parseErrMsg and
 * parseRegisterResult map fields with optString, so a missing key gives an empty string rather
 * than an error.
 */
package com.sina.push.parser;

import android.text.TextUtils;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.ErrMsg;
import com.sina.push.response.RegisterResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册时，错误信息解析器
 */
public class ErrMsgParser {
	public static ErrMsg parseErrMsg(String str)
			throws PushParseException {
		try {
			JSONObject resObj = new JSONObject(str);
			ErrMsg msg = new ErrMsg();
			msg.setErrno(resObj.optString("errno"));
			msg.setErrmsg(resObj.optString("errmsg"));
			return msg;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PushParseException(e.toString());
		}
	}
	
	public static void checkApiError(String str)
			throws PushParseException,PushApiException {
		// indexOf must be greater than 0, so "errno" has to appear after the first character. An
		// empty or null string skips the check without throwing.
		if(!TextUtils.isEmpty(str) && str.indexOf("errno")>0){
			ErrMsg errMsg = parseErrMsg(str);
			// A reply counts as an error only if errmsg or errno is non-empty. A key present with
			// an empty value throws nothing.
			if(!TextUtils.isEmpty(errMsg.getErrmsg()) || !TextUtils.isEmpty(errMsg.getErrno())){
				throw new PushApiException(errMsg);
			}
		}
	}
	
	public static RegisterResult parseRegisterResult(String response) throws PushParseException {
		try {
			JSONObject resObj = new JSONObject(response);
			RegisterResult rlt = new RegisterResult();
			
			rlt.setResult(resObj.optString("result"));
			rlt.setConnType(resObj.optString("conn_type"));			
			
			JSONObject data = resObj.optJSONObject("data");
			// gdid is read only from the nested "data" object. When that object is missing, gdid
			// is left unset.
			if(data!=null) rlt.setGdid(data.optString("gdid"));
			return rlt;
		} catch (JSONException e) {
			throw new PushParseException(e.toString());
		}
	}
}
