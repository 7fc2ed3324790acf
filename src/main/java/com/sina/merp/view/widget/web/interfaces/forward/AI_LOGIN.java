/*
 * Exposes login hooks under the name AI_LOGIN. reset_token hands the given URL to
 * ProxyController.doRequestLogin, and login_ok starts a thread whose callback does nothing.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.webkit.JavascriptInterface;

import com.sina.merp.view.widget.web.logical.ProxyController;

public class AI_LOGIN extends BaseInterface {
	public AI_LOGIN() {
		super(name);
	}

	public static final String name = "AI_LOGIN";

	@JavascriptInterface
	public void login_ok() {
		callInThread(new Callback() {
			@Override
			public void call() {
			}
		});
	}

	@JavascriptInterface
	public void reset_token(final String access_url) {
		// This runs on the bridge thread, not through callInThread, so the page waits until
		// doRequestLogin returns.
		ProxyController.doRequestLogin(access_url);
	}
}
