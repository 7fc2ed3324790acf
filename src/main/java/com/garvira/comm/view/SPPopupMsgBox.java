/*
 * Builds plain message popups on top of SPPopup, with no custom view and nothing to release on
 * close. The popup overloads build and show in one step, while msgbox only builds and leaves the
 * caller to show dialog().
 */
package com.garvira.comm.view;

import android.content.Context;

public class SPPopupMsgBox extends SPPopup
{
	public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence message)
	{
		// This single-button form passes no listener, so a click just dismisses the box.
		SPPopupMsgBox mb = msgbox(context, title, message, null, "确定", null, null);
		mb.dialog().show();
		return mb;
	}

	public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence message, SPPopupClosedListener listener, CharSequence positive)
	{
		SPPopupMsgBox mb = msgbox(context, title, message, listener, positive, null, null);
		mb.dialog().show();
		return mb;
	}

	public static SPPopupMsgBox msgbox(Context context, CharSequence title, CharSequence message, SPPopupClosedListener listener, CharSequence positive, CharSequence negative, CharSequence neutral)
	{
		SPPopupMsgBox box = new SPPopupMsgBox(listener);
		box.build(context, title, message, null, positive, negative, neutral);

		return box;
	}

	private SPPopupMsgBox(SPPopupClosedListener listener)
	{
		super(listener);
	}

	@Override protected void onClosePopup()
	{
	}
}
