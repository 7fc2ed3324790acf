/*
 * Shows a waiting popup whose custom view holds three dot images, animated on the main looper.
 * create inflates the view, keeps the dots and a Handler that calls back into this object, then
 * builds the dialog. onShow starts a message loop that shifts the dots' image levels every 200 ms
 * while the dialog shows, and onClosePopup clears pending messages to end the loop.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.garvira.comm.app.SPResourseKit;

public class SPPopupWaiting extends SPPopup implements Handler.Callback
{
	private static final int WHAT_UPDATE_IMGLEVEL = 1234;

	public static SPPopupWaiting popup(Context context, CharSequence title, SPPopupClosedListener listener, CharSequence positive)
	{
		// Empty negative and neutral labels mean only the positive button, if it has text, is
		// added. Errors from show are swallowed, so the returned popup may not be visible.
		SPPopupWaiting popup = create(context, title, listener, positive, "", "");
		try {
			popup.dialog().show();
		}
		catch(Exception e)
		{
		}
		return popup;
	}

	public static SPPopupWaiting create(Context context, CharSequence title, SPPopupClosedListener listener, CharSequence positive, CharSequence negative, CharSequence neutral)
	{
		SPPopupWaiting popup = new SPPopupWaiting(listener);

		View view = SPResourseKit.inflateByName(context, "sportal_waiting_indicator");
		popup.mDots = new ImageView[]{
				(ImageView)SPResourseKit.findViewByName(view, "sportal_waiting_image_icon0"),
				(ImageView)SPResourseKit.findViewByName(view, "sportal_waiting_image_icon1"),
				(ImageView)SPResourseKit.findViewByName(view, "sportal_waiting_image_icon2"),
		};
		popup.mHandler = new Handler(Looper.getMainLooper(), popup);
		popup.build(context, title, null, view, positive, negative, neutral);

		return popup;
	}

	protected Handler mHandler = null;
	private ImageView[] mDots = null;
	private int mLevel = 0;

	private SPPopupWaiting(SPPopupClosedListener listener)
	{
		super(listener);
	}

	@Override public void onShow(DialogInterface dialog)
	{
		super.onShow(dialog);
		if (mHandler != null)
		{
			// Clearing earlier messages first keeps a repeated show from running two loops at
			// once.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_IMGLEVEL, 50);
		}
	}

	@Override public boolean handleMessage(Message msg)
	{
		if (msg.what == WHAT_UPDATE_IMGLEVEL)
		{
			if (mDialog != null && mDialog.isShowing())
			{
				// The level cycles 0, 1, 2, 0. The message is reposted even while the dialog is
				// hidden, so only onClosePopup stops the loop.
				mLevel = ++mLevel % 3;
				updateImageLevel();
			}
			mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_IMGLEVEL, 200);
		}
		return false;
	}

	private void updateImageLevel()
	{
		// Each dot is one step ahead of the previous one: with mLevel 1 the dots get 1, 2, 0, so
		// the pattern rotates across them.
		mDots[0].setImageLevel(mLevel);
		mDots[1].setImageLevel((mLevel + 1) % 3);
		mDots[2].setImageLevel((mLevel + 2) % 3);
	}

	@Override protected void onClosePopup()
	{
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}
}
