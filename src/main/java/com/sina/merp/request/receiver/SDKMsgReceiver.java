/*
 * Receives push SDK broadcasts and acts on the integer "action" extra. A channel-switch result is
 * only recorded in the log field. An MPS push packet has its JSON content parsed into notification
 * entries. A gdid message has its id extracted, SSL trust set up and the id saved. Other action
 * values are ignored.
 */
package com.sina.merp.request.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.merp.helper.SSLTrustHelper;
import com.sina.merp.sub_activity.notification.NotificationController;
import com.sina.merp.sub_activity.notification.NotifyHandler;
import com.sina.push.model.ActionResult;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDKMsgReceiver extends BroadcastReceiver {

    /**
     * Holds a text summary of the latest channel-switch or push broadcast; each such broadcast
     * overwrites it, and nothing here reads it.
     */
    private String log = new String();


    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtil.debug("SDKMsgReceiver receive Msg.....");
        // A missing extra gives -1, which falls through to the default branch.
        int msg_type = intent.getIntExtra("action", -1);
        
        Log.i("info", "SDKMsgReceiver=" + msg_type);

        switch (msg_type) {
            // channel switch result
            case 10008:
                ActionResult actResult = intent.getParcelableExtra("KEY_MSG_ACTION_SWITCH_CHANNEL");
                log = actResult + "\n";
                if (actResult.getResultCode() == 1) {
                }
                break;
            // MPS push data
            case 10001:
                PushDataPacket pdp = intent.getParcelableExtra("KEY_MSG_MPS_PUSH_DATA");
                log = "received MPS push:[appid=" + pdp.getAppID() + ",msgID=" + pdp.getMsgID() + ",srcJson=" + pdp.getSrcJson() + "\n";

                Log.i("info", "notifyurl=");

                try {
                    // The source JSON must contain an "mps" object whose "content" field is itself
                    // a JSON array in string form. Any parse failure is printed and no
                    // notification is created.
                    JSONObject obj = new JSONObject(pdp.getSrcJson());
                    JSONObject objContent = obj.getJSONObject("mps");
                    JSONArray jsonArr = new JSONArray(objContent.getString("content"));
                    Log.e("jsonArr","jsonArr:"+jsonArr);
                    NotifyHandler.newNotification(context, jsonArr);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;
            // gdid notification
            case 10003:
            	Bundle msgData = intent.getBundleExtra("KEY_MSG_GDID");
                GdidServiceMsg gdidMsg = new GdidServiceMsg();
                gdidMsg = (GdidServiceMsg) gdidMsg.parserFromBundle(msgData);
                LogUtil.debug("SDKMsgReceiver gdid ===========" + gdidMsg.getGdid());
                SSLTrustHelper.initAll(context);
                NotificationController.saveGdid(context, gdidMsg.getGdid());
                break;
            default:
                break;
        }
    }


}
