package com.sina.merp.view.fragment;

import android.content.Context;
import android.view.View;

import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.basicfragment.MerpFragment;

/**
 * A fragment shown inside a TitleBarActivity. Each time it resumes it asks setActionBarRes for
 * its title and its back and menu images and puts them on the activity's title bar. The
 * activity hands back and menu taps on to onBackClick and onMenuClick.
 */
public abstract class TitleBarFragment extends MerpFragment {

	/**
	 * What the title bar shows for this fragment. A null title or a back image id of 0 leaves
	 * that part as it was; a menu image id of 0 hides the menu button.
	 */
	public static class ActionBarRes {
		public String title;
		public int backImageId;
		public int menuImageId;
	}

	private final ActionBarRes actionBarRes = new ActionBarRes();

	/**
	 * The activity this fragment is attached to, when it is a TitleBarActivity.
	 */
	protected TitleBarActivity outsideAty;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof TitleBarActivity) {
			outsideAty = (TitleBarActivity) context;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionBarRes(actionBarRes);
		if (actionBarRes.title != null) {
			setTitle(actionBarRes.title);
		}
		if (outsideAty != null) {
			if (outsideAty.mImgBack != null && actionBarRes.backImageId != 0) {
				outsideAty.mImgBack.setImageResource(actionBarRes.backImageId);
			}
			if (outsideAty.mImgMenu != null) {
				if (actionBarRes.menuImageId != 0) {
					outsideAty.mImgMenu.setImageResource(actionBarRes.menuImageId);
					outsideAty.mImgMenu.setVisibility(View.VISIBLE);
				} else {
					outsideAty.mImgMenu.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Subclasses fill in actionBarRes.
	 */
	protected void setActionBarRes(ActionBarRes actionBarRes) {
	}

	public void setTitle(CharSequence title) {
		if (outsideAty != null && outsideAty.mTvTitle != null) {
			outsideAty.mTvTitle.setText(title);
		}
	}

	public void onBackClick() {
	}

	public void onMenuClick() {
	}

	/**
	 * Called by the host activity when it changes the page it shows.
	 */
	public void onChange() {
	}

	/**
	 * Loads and shows the fragment's data.
	 */
	protected void showData() {
	}
}
