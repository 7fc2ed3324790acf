/*
 * Exposes the system clipboard to page JavaScript under the name AI_CLIPBOARD: set stores plain
 * text, and get reads it back.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.sina.merp.MerpApplication;

/**
 * 剪贴板 相关JS接口
 */
public class AI_CLIPBOARD extends BaseInterface {
	public AI_CLIPBOARD() {
		super(name);
	}

	public static final String name = "AI_CLIPBOARD";

	@JavascriptInterface
	public void set(String clipString) {
		ClipboardManager clip = (ClipboardManager) MerpApplication.getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE); // 获取剪贴板管理器
		clip.setText(clipString);
	}

	@JavascriptInterface
	public String get() {
		ClipboardManager clip = (ClipboardManager) MerpApplication.getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE); // 获取剪贴板管理器
		CharSequence text = clip.getText();
		// getText can return null when the clipboard holds no text, so the page gets an empty
		// string instead of null.
		return text == null ? "" : text.toString();
	}
}
