/*
 * Fetches the recommendation list from the merp/getAppMore endpoint, sending the user's email, a
 * share number id, the app version and the platform. On success it caches the returned list as
 * JSON text in shared preferences; a failure, or a reply without the list, leaves any earlier
 * cache untouched.
 */
package com.sina.merp.utils;

import android.content.SharedPreferences;

import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMoreInfoUtils {
	
	/**
	 * 请求更多推荐信息，并将返回的列表缓存到本地
	 */
	 public static void getAppMoreInfo()
	 {
     	//请求参数
         TreeMap <String,String> parameters = new TreeMap <String,String>();
         // TreeMap keeps the parameters sorted by key.
         parameters.put("username",VDunController.getEmail(MerpApplication.getContext()));
         parameters.put("ssn",CommonUtils.getShareNumId(MerpApplication.getContext()));
         parameters.put("version",DataController.getCurrentVersionCode());
         parameters.put("mobile_type","android");
         
         new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getAppMore", parameters,new VDunNetController.Callback() {
             @Override
             public void call(String data) {
            	 //解析json获取数组对象
           		try {
					JSONArray jsonArr =  new JSONObject(data).optJSONArray("list");
					// A reply without a list array returns before anything is written, so
					// haveCache is only set alongside real data.
					if (jsonArr == null) return;
					SharedPreferences spdata = DataController.getSharedPreferences(MerpApplication.getContext());
					SharedPreferences.Editor editor=spdata.edit();
					editor.putString("appMoreInfo",jsonArr.toString());//用数组
					editor.putString("haveCache", "yes");//标示，是否有缓存
					// commit writes synchronously on the callback's thread.
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
             }
             @Override
             public void callFailed(int nStatus, String msg) {
             	//请求失败了
             }
             @Override
             public void calFinally() {
             }
	 });
	 
	}
}
