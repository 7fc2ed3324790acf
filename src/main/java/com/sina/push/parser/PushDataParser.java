/*
 * Builds a PushDataPacket from the JSON of one pushed message. It fills an MPS object from "mps",
 * parses the "acts" entries and copies the "extra" keys. "app-id" and "mps" are required, and a
 * missing one throws JSONException to the caller. Title and content each try a structured form
 * first and fall back to a plain string when the structured read throws.
 */
package com.sina.push.parser;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataParser {
	
	public static PushDataPacket parseDataPacket(String msgID, String json) throws JSONException{
		PushDataPacket packet = new PushDataPacket();
		packet.setSrcJson(json);
		packet.setMsgID(msgID);
		
		JSONObject data = new JSONObject(json);
		JSONObject mps = data.getJSONObject("mps");		
		packet.setAppID(data.getInt("app-id"));
		//解析 mps 属性
		MPS objMPS = new MPS();
		packet.setMPS(objMPS);
		objMPS.setBadge(mps.optString("badge"));
		objMPS.setSound(mps.optString("sound"));
		objMPS.setIcon(mps.optString("icon"));
		objMPS.setLaunchImage(mps.optString("launch-image"));
		objMPS.setDisplay(mps.optString("display"));
		if (!mps.isNull("act-button")) {	
			String temp = mps.getString("act-button");
			if(temp==null ){
				temp = "";
			}
			objMPS.setActButton(temp);
		}
		objMPS.setUniqID(mps.optString("uniq_id"));
		
		try {
			// A structured title gives a format key plus arguments. If it is absent or malformed,
			// the format becomes "normal" with the plain "title" string as the only argument. If
			// that string is also missing, the exception reaches the caller.
			JSONObject title = mps.getJSONObject("title");
			objMPS.setTitleFormat(title.getString("loc-key"));
			JSONArray locArgs = title.getJSONArray("loc-args");
			for (int index = 0; index < locArgs.length(); index++) {
				objMPS.addTitleArg(locArgs.getString(index));
			}
		} catch (JSONException e) {
			objMPS.setTitleFormat("normal");
			objMPS.addTitleArg(mps.getString("title"));
		}
		

		// typeCode combines two parts. The tens digit comes from the MIME type (png 20, wav 30,
		// mp4 40, zip 50, html 0) and the ones digit from the payload field (url 1, bin 2, text
		// 3). For example, image/png with a url gives 21.
		int typeCode = 0;
		try {
			JSONObject content = mps.getJSONObject("content"); 
			if (!content.isNull("type")) {
				String type = content.getString("type");
				if("image/png".equals(type)){
					typeCode += 20;
				}else if("audio/x-wav".equals(type)){
					typeCode += 30;
				}else if("video/mp4".equals(type)){
					typeCode += 40;				
				}else if("application/zip".equals(type)){
					typeCode += 50;
				}else if("text/html".equals(type)){//类型为网页时不作映射
					
				}
				if(!content.isNull("desc")) objMPS.setDesc(content.getString("desc"));
				
				if (!content.isNull("url")) {
					typeCode += 1;
					objMPS.setData(content.getString("url"));
				} else if (!content.isNull("bin")) {
					typeCode += 2;
					objMPS.setData(content.getString("bin"));
				} else if (!content.isNull("text")) {
					typeCode += 3;
					objMPS.setData(content.getString("text"));
					// A text payload must also have "tts". If it is missing, getString throws, and
					// control goes to the catch below with the code built so far.
					objMPS.setTts(content.getString("tts"));
				}
				objMPS.setType(typeCode);
			} else {
				// Content without a "type" key is treated as localized text and gets type 10, with
				// a format key and arguments.
				typeCode += 10;
				objMPS.setType(typeCode);
				if(!content.isNull("loc-key")) 
					objMPS.setContentFormat(content.getString("loc-key"));
				if(!content.isNull("loc-args")){
					JSONArray locArgs = content.getJSONArray("loc-args");
					for (int index = 0; index < locArgs.length(); index++) {
						objMPS.addContentArg(locArgs.getString(index));
					}						
				}
			}			

		} catch (JSONException e) {
			// Used when "content" is not an object: the raw content string becomes the data, and
			// typeCode is whatever had been added before the failure.
			String contentStr = mps.getString("content");
			objMPS.setData(contentStr);
			objMPS.setType(typeCode);
		}
		//解析行为
		if(!data.isNull("acts")){
			JSONArray act = data.getJSONArray("acts");
			int length = act.length();

			LogUtil.warning("act.length="+length);
			for(int i =0;i<length;i++){
				ACTS actsObj = new ACTS();
				// Each action entry is a comma-separated string. For "open,a,b", the function name
				// is "open" and the args are "a" and "b".
				String str = act.getString(i);
				String[] strArr = str.split(",");
				LogUtil.warning("strArr[0]="+strArr[0]);
				actsObj.setFunName(strArr[0]);
				for( int m = 1; m<strArr.length;m++){
					LogUtil.warning("strArr["+m+"]="+strArr[m]);
					actsObj.addArg(strArr[m]);
				}
				packet.addActs(actsObj);
			}
		}
		
		//解析自定义数据
		if(!data.isNull("extra")){
			JSONObject extras = data.getJSONObject("extra");			
			Iterator<String> keys = extras.keys();
			while(keys.hasNext()){
				String key = keys.next();
				// Every extra value is read with getString and stored under its own key.
				packet.putExtra(key, extras.getString(key));
			}			
		}
		return packet;
	}
}
