/*
 * Lets page JavaScript drive the native screen under the name AI_STAT by turning calls into
 * ViewHandler messages. Every method except button_active builds a Message with a what code. Where
 * there is an argument, the Message carries a Bundle holding it under a fixed key: stat, show,
 * title, url, js or info. The message is sent from a new thread started by callInThread, and the
 * ViewHandler singleton does the screen work on its own looper thread. button_active starts a
 * thread whose callback is empty.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.sina.merp.view.handler.ViewHandler;

public class AI_STAT extends BaseInterface {
	public AI_STAT() {
		super(name);
	}

	public static final String name = "AI_STAT";

	@JavascriptInterface
	public void button_active(final String button) {
		callInThread(new Callback() {
			@Override
			public void call() {
			}
		});
	}

	@JavascriptInterface
	public void change_layout(final int type) {
		// Each call starts its own thread, so two quick calls from the page may reach ViewHandler
		// in either order.
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				Bundle data = new Bundle();
				// The layout code is passed through as given; the handler decides what each number
				// means.
				data.putInt("stat", type);
				msg.setData(data);
				msg.what = ViewHandler.CHANGE_LAYOUT;

				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	@JavascriptInterface
	public void left_shoulder_visibility(final String type) {
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				Bundle data = new Bundle();
				// Only the exact, case-sensitive string "show" gives true; "hide", "SHOW" or
				// anything else hides. A null type throws inside the worker thread, and no message
				// is sent.
				data.putBoolean("show", type.equals("show"));
				msg.setData(data);
				msg.what = ViewHandler.CHANGE_LEFT_SHOULDER_VISIBILITY;

				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	@JavascriptInterface
	public void change_title(final String title) {
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("title", title);
				msg.setData(data);
				Log.i("change_title",title);
				msg.what = ViewHandler.CHANGE_TITLE;

				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}
	@JavascriptInterface
	public void change_back_url(final String url) {
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				Bundle data = new Bundle();
				// The handler reads the URL under the key url.
				data.putString("url", url);
				msg.setData(data);
				msg.what = ViewHandler.CHANGE_BACK_URL;

				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	@JavascriptInterface
	public void change_back_js(final String js) {
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				Bundle data = new Bundle();
				// The script text is stored under the key js for the handler to use.
				data.putString("js", js);
				msg.setData(data);
				msg.what = ViewHandler.CHANGE_BACK_JS;
				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	@JavascriptInterface
	public void define_dropdown_list(final String info) {
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				Bundle data = new Bundle();
				// The dropdown description is passed through unparsed under the key info.
				data.putString("info", info);
				msg.setData(data);
				msg.what = ViewHandler.DEFINE_DROPDOWN_LIST;

				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	@JavascriptInterface
	public void show_setting_view(){
		callInThread(new Callback() {
			@Override
			public void call() {
				// Messages without arguments carry no Bundle; the what code alone selects the
				// action.
				Message msg = new Message();
				msg.what = ViewHandler.SETTING_VIEW_SHOW;
				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	@JavascriptInterface
	public void show_home_view(){
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				msg.what = ViewHandler.APPLICATION_VIEW_SHOW;
				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}
	@JavascriptInterface
	public void show_about_app_view(){
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				msg.what = ViewHandler.ABOUT_APP_VIEW_SHOW;
				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}
	@JavascriptInterface
	public void close_view(){
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				// Closing is requested by message, so it happens later on the handler's thread,
				// not before this call returns to the page.
				msg.what = ViewHandler.CLOSE_VIEW;
				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

}
