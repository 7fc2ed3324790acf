/*
 * Shows one fragment chosen by a page value. postShowWith packs the page's int value and an
 * optional Bundle into an Intent. initWidget maps the value back to a fragment class through
 * SimpleBackPage, builds it with its no-argument constructor, gives it the Bundle as arguments and
 * places it in main_content. The fragment is kept in currentFragment so that title-bar back and
 * menu clicks reach it after the base handling. setBlockState shows or dismisses a single progress
 * dialog.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.widget.block.BlockWidget;

/**
 * Hosts one SimpleBackPage fragment under the title bar. The page is the extra "sba_content_key"
 * (a SimpleBackPage value); a Bundle in the extra "sba_datat_key" becomes the fragment's
 * arguments and is returned by getBundleData.
 */
public class SimpleBackActivity extends TitleBarActivity {

	public final static String CONTENT_KEY = "sba_content_key";
	/**
	 * Written by postShowWith and read back by getBundleData.
	 */
	public final static String DATA_KEY = "sba_datat_key";

	private TitleBarFragment currentFragment;

	/**
	 * Added hidden in initWidget. setBlockState only checks that it is non-null, so a dialog can
	 * be shown only after initWidget has run.
	 */
	private BlockWidget blockView;

	/**
	 * The dialog now on screen, or null when none is shown.
	 */
	private MaterialDialog materialDialog;

	public static void postShowWith(Activity context, SimpleBackPage page) {
		postShowWith(context, page, null);
	}

	public static void postShowWith(Activity context, SimpleBackPage page, Bundle data) {
		Intent intent = new Intent(context, SimpleBackActivity.class);
		intent.putExtra(CONTENT_KEY, page.getValue());
		// A null data puts no Bundle, and getBundleData then returns null.
		intent.putExtra(DATA_KEY, data);
		context.startActivity(intent);
		// Called on the caller right after startActivity, so the new screen slides in from the
		// right.
		context.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
	}

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_simple_back);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.main_content);
		blockView = new BlockWidget(this);
		frameLayout.addView(blockView);
		blockView.setVisibility(View.GONE);

		// Reads -1 when the extra is missing. When no class matches, no fragment is added and the
		// screen stays empty.
		Class<?> clazz = SimpleBackPage.getPageByValue(getIntent().getIntExtra(CONTENT_KEY, -1));
		if (clazz != null) {
			try {
				// Needs an accessible no-argument constructor. A failure is rethrown unchecked out
				// of initWidget, naming the class.
				TitleBarFragment fragment = (TitleBarFragment) clazz.newInstance();
				Bundle data = getBundleData();
				if (data != null) {
					fragment.setArguments(data);
				}
				changeFragment(fragment);
			} catch (InstantiationException e) {
				throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
			}
		}
	}

	public void changeFragment(TitleBarFragment targetFragment) {
		currentFragment = targetFragment;
		// currentFragment is set before the swap, so back and menu clicks reach the fragment last
		// passed here.
		super.changeFragment(R.id.main_content, targetFragment);
	}

	public TitleBarFragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * The Bundle passed with the page, or null when there was none.
	 */
	public Bundle getBundleData() {
		return getIntent().getBundleExtra(DATA_KEY);
	}

	/**
	 * true shows a progress dialog with msg (or "请求中..." when msg is empty); false dismisses
	 * the one shown.
	 */
	public void setBlockState(boolean bShow, String msg) {
		if (!bShow) {
			if (materialDialog != null) {
				materialDialog.dismiss();
				materialDialog = null;
			}
		} else if (blockView != null) {
			// An earlier dialog is dismissed first, so repeated calls leave only one on screen.
			if (materialDialog != null) {
				materialDialog.dismiss();
			}
			materialDialog = new MaterialDialog.Builder(this)
					.backgroundColor(this.getResources().getColor(R.color.white))
					.contentColor(this.getResources().getColor(R.color.lt_setting_text_bk_color))
					.widgetColor(this.getResources().getColor(R.color.lt_homeview_paint_bk_color))
					.content(TextUtils.isEmpty(msg) ? "请求中..." : msg)
					.progress(true, 0, true)
					.progressIndeterminateStyle(false)
					.show();
		}
	}

	@Override
	protected void onBackClick() {
		super.onBackClick();
		// Without a fragment (no page matched), only the base handling runs.
		if (currentFragment != null) {
			currentFragment.onBackClick();
		}
	}

	@Override
	protected void onMenuClick() {
		super.onMenuClick();
		if (currentFragment != null) {
			currentFragment.onMenuClick();
		}
	}
}
