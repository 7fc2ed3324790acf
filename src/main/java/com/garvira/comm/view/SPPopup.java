/*
 * Wraps an AlertDialog in a base class that builds it, tints its message and button text with HTML
 * font colours, and sends every button click back to itself. A subclass calls build first, which
 * creates and stores mDialog and registers this object as the click and show listener; the caller
 * then shows dialog(). A click goes through onClick to close, which runs the subclass hook
 * onClosePopup, tells the optional listener which button was pressed, and then dismisses the
 * dialog if it is still showing.
 */
package com.garvira.comm.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

public abstract class SPPopup implements DialogInterface.OnClickListener, DialogInterface.OnShowListener
{
	protected AlertDialog mDialog = null;
	protected SPPopupClosedListener mListener = null;

	/**
	 * The text is wrapped in a font tag and the whole string is parsed as HTML, so any markup
	 * already in msg is interpreted too; tintButtonText works the same way.
	 */
	public static CharSequence tintMessage(CharSequence msg)
	{
		return Html.fromHtml("<font color='#ff7900'>" + msg + "</font>");
	}

	public static CharSequence tintButtonText(CharSequence txt)
	{
		return Html.fromHtml("<font color='#13a0d6'>" + txt + "</font>");
	}

	protected SPPopup(SPPopupClosedListener listener)
	{
		mListener = listener;
	}

	/**
	 * Below API 21 this returns the Holo light alert theme, and from 21 on the Material light
	 * dialog theme, fetched through a TargetApi method.
	 */
	public static int theme()
	{
		return Build.VERSION.SDK_INT < 21 ? AlertDialog.THEME_HOLO_LIGHT : themeL();
	}

	public static int themeFS()
	{
		return Build.VERSION.SDK_INT < 21 ? android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen : themeFSL();
	}

	@TargetApi(21) private static int themeL()
	{
		return android.R.style.Theme_Material_Light_Dialog_Alert;
	}

	@TargetApi(21) private static int themeFSL()
	{
		return android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
	}

	/**
	 * Empty title, message or button labels are skipped, so only buttons with text appear. Cancel
	 * is off for both the back key and outside touches, so the dialog closes only through a button
	 * or close(). mDialog is created here, so changes made later to the returned builder don't
	 * reach it.
	 */
	protected AlertDialog.Builder build(Context context, CharSequence title, CharSequence message, View view, CharSequence positive, CharSequence negative, CharSequence neutral)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, theme());
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		if (!TextUtils.isEmpty(message))
			builder.setMessage(tintMessage(message));
		builder.setCancelable(false);

		if (view != null)
			builder.setView(view);
		if (!TextUtils.isEmpty(positive))
			builder.setPositiveButton(tintButtonText(positive), this);
		if (!TextUtils.isEmpty(negative))
			builder.setNegativeButton(tintButtonText(negative), this);
		if (!TextUtils.isEmpty(neutral))
			builder.setNeutralButton(tintButtonText(neutral), this);
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnShowListener(this);
		return builder;
	}

	public AlertDialog dialog()
	{
		return mDialog;
	}

	@Override public void onShow(DialogInterface dialog)
	{
	}

	/**
	 * A which of 0 means no button: the hook still runs and the dialog is dismissed, but the
	 * listener gets no call. Any other value that isn't positive or negative is reported as
	 * neutral.
	 */
	public void close(int which)
	{
		onClosePopup();

		if (mListener != null)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				mListener.onDismissPositive(mDialog);
			else if (which == DialogInterface.BUTTON_NEGATIVE)
				mListener.onDismissNegative(mDialog);
			else if (which != 0)
				mListener.onDismissNeutral(mDialog);
		}
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
	}

	@Override public void onClick(DialogInterface dialog, int which)
	{
		close(which);
	}

	public SPPopup setTitle(CharSequence title)
	{
		if (mDialog != null)
			mDialog.setTitle(title);
		return this;
	}

	public SPPopup setMessage(CharSequence msg)
	{
		if (mDialog != null)
			mDialog.setMessage(tintMessage(msg));
		return this;
	}

	protected abstract void onClosePopup();
}
