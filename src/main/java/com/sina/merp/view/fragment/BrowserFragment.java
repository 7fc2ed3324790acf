/*
 * Hosts a WebLayout and an UploadLayout inside the shared title-bar fragment, with a back button
 * and a "more" menu icon. At set-up it registers the JavaScript interface on the web layout
 * through WebController.
 */
package com.sina.merp.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.merp.R;
import com.sina.merp.view.widget.cloudshare.UploadLayout;
import com.sina.merp.view.widget.web.WebController;
import com.sina.merp.view.widget.web.WebLayout;

public class BrowserFragment extends TitleBarFragment{

	WebLayout webLayout;
	UploadLayout uploadLayout;
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		return View.inflate(outsideAty, R.layout.layout_browser_fragment,
				null);
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		webLayout = (WebLayout) parentView.findViewById(R.id.web_layout);
		uploadLayout = (UploadLayout) parentView.findViewById(R.id.browse_upload_layout);
		WebController.addJavaScriptInterface(webLayout);
	}


	@Override
	public void onBackClick() {
		super.onBackClick();
	}

	@Override
	public void onMenuClick() {
		super.onMenuClick();
		
	}

	@Override
	public void onDestroy() {
		// Loads a blank page before destruction, so the current page stops running.
		webLayout.loadUrl("about:blank");
		super.onDestroy();
	}

	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) {
		super.setActionBarRes(actionBarRes);
		actionBarRes.backImageId = R.mipmap.lt_button_back;
		actionBarRes.menuImageId = R.mipmap.lt_custom_dropdown_more;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}
}
