package com.sina.merp.basicfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.merp.basicactivity.MerpActivity;

/**
 * Base of the app's fragments. onCreateView inflates the view from inflaterView, binds every
 * @BindView field against it, then runs initData and initWidget. A field bound with click = true
 * sends its clicks to widgetClick.
 */
public abstract class BasicFragment extends Fragment implements View.OnClickListener {

	protected View fragmentRootView;

	protected abstract View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentRootView = inflaterView(inflater, container, savedInstanceState);
		MerpActivity.bindViews(this, fragmentRootView, this);
		initData();
		initWidget(fragmentRootView);
		return fragmentRootView;
	}

	protected void initData() {
	}

	protected void initWidget(View parentView) {
	}

	protected void widgetClick(View v) {
	}

	@Override
	public void onClick(View v) {
		widgetClick(v);
	}
}
