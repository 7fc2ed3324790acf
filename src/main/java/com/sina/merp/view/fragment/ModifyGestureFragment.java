/*
 * Shows a ModifyLockView as the whole content, under a title bar with a title and a back button.
 * Pressing back runs the base handling, then finishes the hosting activity with the
 * in_from_left_normal and out_to_right_normal animations.
 */
package com.sina.merp.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.merp.R;
import com.sina.merp.view.widget.common.ModifyLockView;

public class ModifyGestureFragment extends TitleBarFragment{
	
	
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		return new ModifyLockView(outsideAty);
	}
	
	
	@Override
	protected void initData() {
		super.initData();
	}
	
	
	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) {
		super.setActionBarRes(actionBarRes);
		actionBarRes.title = getString(R.string.title_mod_gester);
		actionBarRes.backImageId = R.mipmap.lt_button_back;
	}
	
	
	@Override
	public void onBackClick() {
		super.onBackClick();
		// overridePendingTransition must follow finish() to replace the default exit animation.
		outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
        
	}

}
