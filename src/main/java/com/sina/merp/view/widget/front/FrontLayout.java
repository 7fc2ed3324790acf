/*
 * A relative layout container that adds nothing beyond its BasicRelativeLayout parent's
 * constructor.
 */
package com.sina.merp.view.widget.front;

import android.content.Context;

import com.sina.merp.view.widget.basic.BasicRelativeLayout;

public class FrontLayout extends BasicRelativeLayout {
	
	public FrontLayout(Context context) {
		super(context);
	}

	
}
