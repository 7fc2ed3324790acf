/*
 * Dispatches notification actions from an intent's extras, and both handlers read the "url" extra.
 * A redirect posts a non-null URL to the view handler, which shows it in a web view without the
 * bottom bar. A login passes the URL to the QR filter in push-message mode.
 */
package com.sina.merp.intent;

import android.os.Bundle;
import android.util.Log;

import com.sina.merp.flow.QRFilter;
import com.sina.merp.view.handler.ViewHandler;

public class IntentHandler {
    public static void handleNotification(int action, Bundle extras) {
        switch (action) {
            case IntentHelper.INTENT_ACTION.NOTIFICATION.REDIRECT:
                doRedirect(action, extras);
                break;
            case IntentHelper.INTENT_ACTION.NOTIFICATION.LOGIN:
								doLogin(action, extras);
                break;
            default:
        }
    }

    private static void doLogin(int action, Bundle extras) {
    	String loginurl=extras.getString("url");
        // Set before handle so that the call below sees the push-message type.
        QRFilter.setQRType(QRFilter.QR_TYPE_PUSHMESSAGE);
    	QRFilter.handle(loginurl);
	}

	private static void doRedirect(int action, Bundle extras) {
    	String url=extras.getString("url");
        Log.e("IntentHandlerUrl","url:"+url);
        if (null != url) {
            ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();
        }
    }


}
