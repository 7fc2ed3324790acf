/*
 * Turns a JSON array of push items into system notifications, keeping all its state in static
 * fields shared across calls. Items whose url carries an "_IM_" marker become chat notifications
 * that open ChatActivity, tagged "IM" and numbered by sender. Other items open
 * NotificationActivity and take increasing ids from a counter. When they carry a groupid, their
 * ids are recorded in a map, so a later message in the same group cancels the earlier ones and
 * shows a running total. clearNotification resets only the chat-side state, and clearNotication
 * cancels a group's entries.
 */
package com.sina.merp.sub_activity.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.sina.locallog.manager.LogEventsManager;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Icon;
import com.sina.merp.helper.AccessLogHelper;
import com.sina.merp.helper.MessageTipSettingHelper;
import com.sina.merp.intent.IntentHelper;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.WebLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts system notifications from push payloads. IM messages use one tagged notification id per sender.
 * Other messages take ids from a running counter and are grouped by groupid.
 */
public class NotifyHandler {
	
    public static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "Default Channel";
    private static final String CHANNEL_DESCRIPTION = "this is default channel!";


	/**
	 * IMcount counts distinct IM ids.
	 * notificationNum is the message count for the latest id.
	 */
	public static int IMcount = 0;
	public static int notificationNum = 0;
	/**
	 * userid gets one entry per posted IM message, repeats included; imCode derives each sender's
	 * number from its order of first appearance.
	 */
	static List<String> userid = new ArrayList<String>();
	/**
	 * Also grows by one entry per IM message; the number of entries equal to an id is that
	 * sender's message count. Both lists shrink only in clearNotification.
	 */
	static List<String> memberList = new ArrayList<String>();
	/**
	 * 开启通知
	 * 
	 * @param context
	 * @param jsonList
	 * @throws JSONException
	 */
	public static void newNotification(Context context, JSONArray jsonList)
			throws JSONException {
		// optString gives "" for a missing url, so items without one are skipped.
		for (int i = 0; i < jsonList.length(); i++) {
			JSONObject eachJSON = jsonList.getJSONObject(i);
			String url = eachJSON.optString("url");
			if(!url.equals("")){
				if(url.contains("_IM_")){
					try{
					// The JSON is taken from the text between the first "_IM_" and the next one,
					// or the end. Any parse or lookup error silently skips the item.
					String json = url.split("_IM_")[1];
					JSONObject jsonObject = new JSONObject(json);
					String id = jsonObject.optString("id");
					String type = jsonObject.optString("type");
					String title = eachJSON.getString("title");
					String desc = eachJSON.getString("desc");
					sendNotification(context,type,id, title, desc);
					}catch(Exception ex){
					}
				}else{
					// A JSONException from this overload escapes the loop, so later items and
					// setMessageTip are skipped.
					sendNotification(context, eachJSON);
				}
			}
		}
		MessageTipSettingHelper.setMessageTip(context);
	}
	/**
	 * Resets only the IM counters and lists. Posted notifications, count and map stay untouched.
	 */
	public static void clearNotification(){
		if(userid!=null){
		userid.clear();
		}
		if(memberList!=null){
			memberList.clear();
		}
		notificationNum = 0;
		IMcount = 0;
	}
	private static void sendNotification(final Context context,String chatType,String id,String title,String desc){
	String message_notice = CommonUtils.getShareMessageNotice(MerpApplication.getContext());
	// Ids listed in the message-notice setting are muted: nothing is counted or posted for them.
	// The setting is matched id by id, so an id that is only part of a muted one is not muted.
	if(message_notice!=null&&!message_notice.equals("")&&java.util.Arrays.asList(message_notice.split("\\W+")).contains(id)){
	}else{
		try{
			// Appends first, then counts; for example [a,b] plus a gives [a,b,a] and
			// notificationNum 2.
			memberList.add(id);
			notificationNum = 0;
		for(int i = 0;i<memberList.size();i++){
			if(memberList.get(i).equals(id)){
				notificationNum++;
			}
		}
		// Increments only when the id is not already in the list.
		if(!userid.contains(id)){
			IMcount++;
		}
		userid.add(id);
		// Called after userid.add, so the id is always found in the list.
		int imCode = imCode(id);
		desc = desc.replaceAll("<div>", "");
		desc = desc.replaceAll("</div>", "");
		desc = desc.replace("<br>", "\n");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		
		Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
		
		Intent intent = new Intent(context,
				ChatActivity.class);
		// "chat" opens a one-to-one chat (chatType 1); any other type opens the id as a group.
		if(chatType.equals("chat")){
			intent.putExtra("userId", id);
			intent.putExtra("chatType", 1);
		}else{
			intent.putExtra("groupId", id);
			intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
		}

		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Uses the same value as notify(). A later message from the same id replaces both
		// the notification and, through FLAG_UPDATE_CURRENT, its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context.getApplicationContext(), imCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.mipmap.lt_icon_logo);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// The message text is the title and the count is the body, for example "发来3条消息".
		builder.setContentTitle(desc);
		builder.setContentText("发来"+notificationNum+"条消息");

		builder.setTicker(desc);
		Notification notification = builder.build();
		// The "IM" tag keeps these ids apart from the untagged counter ids, so IM id 1 and counter
		// id 1 don't replace each other.
		notificationManager.notify("IM", imCode, notification);
		}catch(Exception e){
			
		}
	    }
	}

	/**
	 * Returns the 1-based position of id among distinct senders in order of first appearance; for
	 * example [a,b,a,c] gives a→1, b→2, c→3.
	 */
	private static int imCode(String id){
		List<String> seen = new ArrayList<String>();
		for(String u : userid){
			if(!seen.contains(u)){
				seen.add(u);
			}
			if(u.equals(id)){
				return seen.size();
			}
		}
		return seen.size();
	}


	/**
	 * remove=false cancels the notifications but keeps their map entries, so countNotication still
	 * counts them. remove=true forgets them as well.
	 */
	public static void clearNotication(Context context, String groupid,
			boolean remove) {

		if (context == null || groupid == null || groupid.equals("-1")) {
			return;
		}

		NotificationManager notiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		for (Iterator<Map.Entry<Integer, String>> it = map.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<Integer, String> entry = it.next();
			String value = entry.getValue();
			if (value != null && value.equals(groupid)) {
				notiManager.cancel(entry.getKey());
				if (remove == true) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Counts recorded notification ids for the group; null or "-1" (ungrouped) always counts 0.
	 */
	public static int countNotication(String groupid) {

		if (groupid == null || groupid.equals("-1")) {
			return 0;
		}

		int count = 0;

		for (Iterator<Map.Entry<Integer, String>> it = map.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<Integer, String> entry = it.next();
			String value = entry.getValue();
			if (value != null && value.equals(groupid)) {
				count++;
			}
		}
		return count;

	}

	/**
	 * Next id for non-IM notifications. The first is 0, and an item that needNotify suppresses
	 * still uses up an id.
	 */
	static int count = 0;

	/**
	 * Maps a notification id to its groupid; only items with a real groupid are added.
	 */
	static Map<Integer, String> map = new HashMap<Integer, String>();

	private static void sendNotification(Context context, JSONObject json)
			throws JSONException {

		// getString throws JSONException when icon, title or desc is missing.
		String icon = json.getString("icon");
		String title = json.getString("title");
		String desc = json.getString("desc");
		desc = desc.replaceAll("<div>", "");
		desc = desc.replaceAll("</div>", "");
		desc = desc.replace("<br>", "\n");

		String groupid = "-1";
		int type = -1;
		String url = "";
		int iconRes = Icon.iconMapper.get(icon);
		int code = count++;

		test(context,json);
		// A "url" makes this type 1, triggers a view refresh and may suppress the notification. A
		// later "loginurl" replaces the url and sets type 2.
		if (json.has("url")) {
			type = 1;
			url = json.getString("url");
			needRefresh(url);
			if(!needNotify(url)){
				return;
			}
		}
		if (json.has("loginurl")) {
			url = json.getString("loginurl");
			type = 2;
		}
		if (json.has("groupid")) {
			groupid = json.getString("groupid");
			// An empty groupid is treated as "-1", meaning ungrouped.
			if (groupid == null || groupid.equals("")) {
				groupid = "-1";
			}
		}

		// 处理消息数目
		int oldcount = countNotication(groupid);
		// For example, with two earlier entries for group g, both are cancelled and the text gets
		// "[3条]". The new id is then added, so the next message shows "[4条]".
		if (oldcount > 0) {
			// 需要覆盖前面的同id的消息，并显示数目
			clearNotication(context, groupid, false);
			desc = String.format("[%d条]", oldcount + 1) + desc;
		}
		if (!groupid.equals("-1")) {
			map.put(code, groupid);
		}

		// 创建标准的Notification
		Log.e("NotifyNotification", "notification:开始创建");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
			Intent intent = new Intent(context.getApplicationContext(),
					NotificationActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("url", url);
			
			Bundle data = new Bundle();
			data.putString("url", url);
			Log.e("NotifyUrl","url:"+url);
			data.putString("groupid", groupid);
			IntentHelper.setIntent(intent, 1,
					type, data);
			
			// The request code equals the notification id, so each notification keeps its own
			// extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context.getApplicationContext(), code, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
	        Log.e("NotifyCode","code:"+code);
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(iconRes);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(desc);
			builder.setTicker(desc);
			Notification notification = builder.build();
			notificationManager.notify(code, notification);
	}

	/**
	 * Returns false when the user is already looking at the same chat. That needs a foreground
	 * BrowserActivity, and both the current page and the incoming url must contain "im/chatV2" and
	 * "gid=".
	 */
	private static boolean needNotify(String url){

		if(AppManager.create().topActivity() instanceof BrowserActivity && CommonUtils.isAppOnForeground() && WebLayout.curUrl.contains("im/chatV2") && url.contains("im/chatV2")
				&&  WebLayout.curUrl.contains("gid=") && url.contains("gid=")){
			if(WebLayout.curUrl.contains("chatMode")){
				// For example, a current ".../im/chatV2?gid=42&chatMode=1" gives s1 "gid=42&". An
				// incoming tail "gid=42&x" contains it, so the notification is suppressed.
				String s1 = WebLayout.curUrl.substring(WebLayout.curUrl.lastIndexOf("gid="),WebLayout.curUrl.lastIndexOf("chatMode"));
				String s2 = url.substring(url.lastIndexOf("gid="));
				if(s2.contains(s1)){
					return false;
				}
			}else{
				// Without chatMode, the two tails from the last "gid=" must match exactly.
				String s1 = WebLayout.curUrl.substring(WebLayout.curUrl.lastIndexOf("gid="));
				String s2 = url.substring(url.lastIndexOf("gid="));
				Log.e("url","s2="+s2);
				Log.e("url","s1="+s1);
				if(s2.equals(s1)){
					return false;
				}
			}
		}
		return true;
	}

	private static void needRefresh(String url){
		// Runs only when some activity is on top. Urls with "news" or "im/chatV2" refresh the
		// message view, and any other url refreshes the approval view.
		if(AppManager.create().topActivity() != null && url != null ){
			if(url.contains("news") || url.contains("im/chatV2")){
				ViewHandler.getInstance().obtainMessage(ViewHandler.REFRESH_MESSAGE_VIEW).sendToTarget();
			}else{
				ViewHandler.getInstance().obtainMessage(ViewHandler.REFRESH_APPROVE_VIEW).sendToTarget();
			}
		}
	}

	private static void test(Context context,JSONObject json){

		// Logs the raw payload as an event for accounts whose email contains either of two
		// markers. For the second marker it also appends the payload to "/log.txt", turning
		// recording on only around that write.
		if(VDunController.getEmail(context).contains("user_a") || VDunController.getEmail(context).contains("user_b")) {
			LogEventsManager.addEvents(null, "message", "content", json.toString(),"username", VDunController.getEmail(context));
			if(VDunController.getEmail(context).contains("user_b")){
				AccessLogHelper.setRecord(true);
				AccessLogHelper.doRecord("messageinfo: "+json.toString(),"/log.txt");
				AccessLogHelper.setRecord(false);
			}
		}
	}
}
