/*
 * Exposes retry to page JavaScript under the name AI_ERROR; it calls NetworkChecker.retry directly
 * on the JavaScript bridge thread.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.webkit.JavascriptInterface;

import com.sina.merp.view.widget.web.logical.NetworkChecker;

public class AI_ERROR extends BaseInterface {
	public AI_ERROR() {
		super(name);
	}

	public static final String name = "AI_ERROR";

	@JavascriptInterface
	public void retry(){
		NetworkChecker.retry();
	}
}
