/*
 * Exposes switch_theme under the name AI_THEME. It sends a SWITCH_THEME message with the theme
 * code under the key theme. It sends straight from the JavaScript bridge thread without
 * callInThread.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.sina.merp.view.handler.ViewHandler;

public class AI_THEME extends BaseInterface {
	public AI_THEME() {
		super(name);
	}

	public static final String name = "AI_THEME";


	@JavascriptInterface
	public void switch_theme(int themeCode) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("theme", themeCode);
		msg.setData(data);
		msg.what = ViewHandler.SWITCH_THEME;

		ViewHandler.getInstance().sendMessage(msg);
	}
}
