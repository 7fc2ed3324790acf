package com.sina.merp.basicactivity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.view.fragment.TitleBarFragment;

/**
 * An activity whose layout holds the title bar (titlebar, with titlebar_img_back,
 * titlebar_text_title and titlebar_img_menu). The bar's views are looked up once the content view
 * is set and again on start; a tap on back or menu reaches onBackClick or onMenuClick.
 */
public abstract class TitleBarActivity extends MerpActivity {

	public RelativeLayout mRlTitleBar;
	public ImageView mImgBack;
	public TextView mTvTitle;
	public ImageView mImgMenu;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		findTitleBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		findTitleBar();
	}

	@Override
	protected void onStart() {
		findTitleBar();
		super.onStart();
	}

	/**
	 * A layout without a title bar leaves the fields null.
	 */
	private void findTitleBar() {
		View bar = findViewById(R.id.titlebar);
		if (bar instanceof RelativeLayout) {
			mRlTitleBar = (RelativeLayout) bar;
		}
		View back = findViewById(R.id.titlebar_img_back);
		if (back instanceof ImageView) {
			mImgBack = (ImageView) back;
			mImgBack.setOnClickListener(this);
		}
		View title = findViewById(R.id.titlebar_text_title);
		if (title instanceof TextView) {
			mTvTitle = (TextView) title;
		}
		View menu = findViewById(R.id.titlebar_img_menu);
		if (menu instanceof ImageView) {
			mImgMenu = (ImageView) menu;
			mImgMenu.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	/**
	 * Back and menu taps go to onBackClick and onMenuClick; every tap then stays available to the
	 * subclass's own widgetClick after its call to super.
	 */
	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		int id = v.getId();
		if (id == R.id.titlebar_img_back) {
			onBackClick();
		} else if (id == R.id.titlebar_img_menu) {
			onMenuClick();
		}
	}

	protected void onBackClick() {
	}

	protected void onMenuClick() {
	}

	/**
	 * Shows targetFragment in the container resLayout, replacing what it held.
	 */
	public void changeFragment(int resLayout, TitleBarFragment targetFragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(resLayout, targetFragment, targetFragment.getClass().getName());
		transaction.commitAllowingStateLoss();
	}

	/**
	 * As changeFragment, with bundle handed to the fragment as its arguments.
	 */
	public void changeFragmentWithParam(int resLayout, TitleBarFragment targetFragment, Bundle bundle) {
		if (targetFragment.getArguments() == null) {
			targetFragment.setArguments(bundle);
		} else if (bundle != null) {
			targetFragment.getArguments().putAll(bundle);
		}
		changeFragment(resLayout, targetFragment);
	}
}
