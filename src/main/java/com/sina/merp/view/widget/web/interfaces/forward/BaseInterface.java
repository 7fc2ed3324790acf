/*
 * Base for the JavaScript bridge objects. It holds the name under which an object is registered on
 * a WebView and runs work on new threads through callInThread. The no-argument insetInterface
 * registers on the static web view of the top activity when that is an SsoBrowserActivity or
 * BrowserActivity. The other overload registers on a WebView the caller supplies.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.app.Activity;

import com.sina.merp.AppManager;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.SsoBrowserActivity;
import com.sina.merp.view.widget.web.WebLayout;

/**
 * Javascript Interface
 *
 */
public abstract class BaseInterface {

	/**
	 * The constructor sets this, and it becomes the global object name that page scripts use, for
	 * example AI_STAT.
	 */
	private String name = "";

	public BaseInterface(String name) {
		this.name = name;
	}

	public void insetInterface() {
		Activity aty = AppManager.create().topActivity();
		// With no top activity, another activity type, or a null web view, nothing is registered
		// and no error is raised.
		if (aty != null) {		
			if (aty instanceof SsoBrowserActivity) {
				// 单点登录
				SsoBrowserActivity browserAty = (SsoBrowserActivity) aty;
				WebLayout webView = SsoBrowserActivity.getWebView();
				if (webView != null) {
					// WebView exposes an added interface to scripts only after the next page load,
					// so this must run before the page that needs it loads.
					webView.addJavascriptInterface(this, name);
				}
			} else if (aty instanceof BrowserActivity) {
				BrowserActivity browserAty = (BrowserActivity) aty;
				WebLayout webView = BrowserActivity.getWebView();
				if (webView != null) {
					webView.addJavascriptInterface(this, name);
				}
			}
		}
	}

	// for a web view other than the browser screens' own (ScanBrowserActivity, StartAppByWebviewActivity, BrowserFragment)
	public void insetInterface(android.webkit.WebView webView) {
		// webView must not be null, because there is no check here.
		webView.addJavascriptInterface(this, name);
	}

	/**
	 * Work handed to callInThread; call runs once on the new thread.
	 */
	public abstract static class Callback {
		public abstract void call();
	}

	/**
	 * Each call starts a new, unpooled thread, so calls are neither queued nor ordered, and the
	 * bridge method returns before call runs.
	 */
	protected void callInThread(final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.call();
			}
		}).start();
	}
}
