/*
 * Contract for an activity's setup steps: root view, widgets, data and click handling.
 */
package com.sina.merp.basicactivity;

import android.view.View;

/**
 * Activity基础功能接口
 */
public interface I_Activity {

	void setRootView();

	void initWidget();

	void initData();

	void widgetClick(View v);

}
