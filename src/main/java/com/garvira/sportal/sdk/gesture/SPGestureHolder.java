/*
 * Drives the gesture screen through a small step machine: checking an existing password, entering
 * the old one, or entering a new one twice. The constructor picks the first step from whether a
 * password exists and whether the holder is in verify mode, inflates the layout, sets up the title
 * bar and fingerprint views, and attaches a SPGestureWidget whose drawn codes arrive in
 * OnGestureCode. Only verify-mode holders pop up, as a full-size PopupWindow below M or as an
 * AlertDialog otherwise, and the static _popupInstance holds at most one open popup. A passing
 * gesture or fingerprint goes through onVerified, which clears the last-time stamp, dismisses the
 * popup, restores orientation and notifies the listener.
 */
package com.garvira.sportal.sdk.gesture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPFingerprintUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopup;

public class SPGestureHolder implements
	SPGestureWidget.GPCallback,
	SPFingerprintUtil.SPFingerprintCallback,
	View.OnClickListener {
	
	/**
	 * In setup, STEP_INPUT_OLD moves to NEW_FIRST after a correct old gesture, NEW_FIRST moves to
	 * NEW_SECOND after a code of four or more characters, and NEW_SECOND falls back to NEW_FIRST
	 * on a mismatch.
	 */
	private static final int STEP_INPUT_VERIFY = 0,		// 输入以验证旧密码
							STEP_INPUT_OLD = 1, 		// 输入旧手势密码
							STEP_INPUT_NEW_FIRST = 2, 	// 输入第一次新手势密码
							STEP_INPUT_NEW_SECOND = 3;	// 第二次输入新手势密码
	
	private View mRootView;
	private SPGestureWidget mGPWidget;
	private TextView mHintText;
	private int mStep;
	private boolean mIsVerify;
	private int mFailTimes;
	/**
	 * Holds the first new code until a second drawing matches it.
	 */
	private String mFirstPassw;
	private View mFPIcon, mFPConfigBtn;
	
	private Activity mActivity;
	private int mOrientation = -2;	// -2 表示未记录原方向
	private PopupWindow mPopup = null;
	private AlertDialog mDialog = null;
	private Toast mToast;
	private OnGestureListener mListener;
	
	private View mBackView;
	
	private SPGestureHolder(Context context, boolean isVerify, OnGestureListener listener) {
		mListener = listener;
		mIsVerify = isVerify;
		mStep = SPGestureData.hasPassword(context) ?					// 判断是否有设置过手势密码
				(mIsVerify ? STEP_INPUT_VERIFY : STEP_INPUT_OLD) :		// 有密码，验证时进入0，否则进入1输入旧密码
				STEP_INPUT_NEW_FIRST;									// 无密码，进入2输入新密码
		mFirstPassw = "";
		mFailTimes = 0;
		
		mRootView = SPResourseKit.inflateByName(context, "sportal_gesture");
		mFPIcon = SPResourseKit.findViewByName(mRootView, "sportal_fp_icon");
		mFPConfigBtn = SPResourseKit.findViewByName(mRootView, "sportal_fp_config");
		
		View titlebar = SPResourseKit.findViewByName(mRootView, "sportal_guesture_title_bar");
		if(!mIsVerify) {				// 设置时附带返回按钮
			titlebar.setVisibility(View.VISIBLE);
			mBackView = SPResourseKit.findViewByName(titlebar, "sportal_guesture_btn_back");
			mBackView.setOnClickListener(this);
			mFPIcon.setVisibility(View.GONE);
			mFPConfigBtn.setVisibility(View.GONE);
		}
		else {							// 验证时不附带返回按钮
			titlebar.setVisibility(View.GONE);
			// If fingerprint is usable, the icon shows. If only the hardware is present, a button
			// appears that opens the settings.
			if(SPFingerprintUtil.isAvailable(context)){
				mFPIcon.setVisibility(View.VISIBLE);
				mFPConfigBtn.setVisibility(View.GONE);
			}
			else {
				mFPIcon.setVisibility(View.GONE);
				if(SPFingerprintUtil.isHardwareDetected(context)) {
					mFPConfigBtn.setVisibility(View.VISIBLE);
					mFPConfigBtn.setOnClickListener(this);
				}
				else mFPConfigBtn.setVisibility(View.GONE);
			}
		}
		
		mToast = null;
		
		mGPWidget = new SPGestureWidget(context, this);
		ViewGroup e = (ViewGroup) SPResourseKit.findViewByName(mRootView, "sportal_guesture_container");
		mGPWidget.setParentViewGroup(e);
		
		mHintText = (TextView) SPResourseKit.findViewByName(mRootView, "sportal_guesture_hint");
		updateHintText();
	}
	
	public static SPGestureHolder build(Context context, boolean isVerify, OnGestureListener listener) { return new SPGestureHolder(context, isVerify, listener); }
	
	/**
	 * popup() dismisses any earlier holder before registering itself here, and dismissPopup clears
	 * the field.
	 */
	private static SPGestureHolder _popupInstance = null;
	public static void clearPopup() {
		if(_popupInstance != null)_popupInstance.dismissPopup();
	}
	
	public View rootView() { return mRootView; }
	
	@SuppressLint("InlinedApi")
	public void popup(Activity activity) {
		if(!mIsVerify) return;
		
		clearPopup();
		_popupInstance = this;
		
		mActivity = activity;
		// The current requested orientation is saved so dismissPopup can restore it. Below API 18,
		// the lock is a fixed landscape or portrait choice taken from the current layout.
		mOrientation = mActivity.getRequestedOrientation();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			mActivity.setRequestedOrientation(SPViewUtil.isLandscape(mActivity) ? 
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : 
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		
		Window window = mActivity.getWindow();
		Point ssize = SPViewUtil.screenSize(mActivity);
		Rect statusRect = new Rect(0, 0, 0, 0);
		// When the window is not fullscreen, the visible frame's top gives the status bar height.
		// That height is taken off the screen height and used as the popup's y offset.
		if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
			window.getDecorView().getWindowVisibleDisplayFrame(statusRect);
		ssize.y -= statusRect.top;
		
		int padding;
		// In portrait, the spare height beyond a square, less 48dp, is split top and bottom. For
		// 1080 wide by 1920 tall at density 3: (840 - 144) / 2 = 348 px.
		if(ssize.y > ssize.x)
			padding = ((ssize.y - ssize.x) - (int)SPViewUtil.dp2px(mActivity, 48)) / 2;
		else padding = (int)SPViewUtil.dp2px(mActivity, 12);
		mRootView.setPadding(0, padding, 0, padding);
		
		// Fingerprint authentication runs alongside gesture input, and a success arrives in
		// onFPAuthSucceeded.
		if (SPFingerprintUtil.isAvailable(activity)) SPFingerprintUtil.authenticate(activity, this);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			View contentView = window.getDecorView().findViewById(android.R.id.content);
			mPopup = new PopupWindow(mRootView, ssize.x, ssize.y, true);
			mPopup.showAtLocation(contentView, Gravity.START|Gravity.TOP, 0, statusRect.top);
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(mRootView.getContext(), SPPopup.themeFS());
			b.setView(mRootView);
			b.setCancelable(false);
			mDialog = b.create();
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(mDialog.getWindow().getAttributes());
			lp.width = ssize.x;
			lp.height = ssize.y;
			mDialog.show();
			mDialog.getWindow().setAttributes(lp);
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		}
	}
	
	@Override
	public void onClick(View v) {
		// The back button in setup reports a close with false.
		if(v == mBackView && mListener != null)
			mListener.OnGestureClose(false);
		else if(v == mFPConfigBtn) {
			try {
				// Tries the fingerprint settings screen first, then general settings. If both
				// fail, the error is ignored.
				v.getContext().startActivity(new Intent("android.settings.fingerprint_settings"));
			} catch (Exception e) {
				try {
					v.getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
				}catch (Exception e0) {}
			}
		}
	}
	
	private void updateHintText() {
		if(mStep == STEP_INPUT_NEW_SECOND)			mHintText.setText("请再次绘制新手势");
		else if(mStep == STEP_INPUT_NEW_FIRST)		mHintText.setText("请绘制新手势");
		else if(mIsVerify)							mHintText.setText(
				SPFingerprintUtil.isAvailable(mHintText.getContext()) ?	//判断是否支持指纹识别
					"请绘制手势或指纹解锁" :
					"请绘制手势解锁");
		else										mHintText.setText("请绘制旧手势");
	}
	
	@Override
	public void OnGestureCode(String password, SPGestureWidget widget) {
		// clearWithState: 3 为正确状态，2 为错误状态
		if(mStep == STEP_INPUT_NEW_SECOND) {	/* 前两次新手势密码 */
			if(password.equals(mFirstPassw)) {	/* 比较本次和第一次 */
				// The password is saved in the callback handed to clearWithState, not straight
				// away.
				widget.clearWithState(3, 200, new Runnable() {
					@Override
					public void run() {
						/* 第二次密码正确，保存手势密码 */
						SPGestureData.setPassword(mRootView.getContext(), mFirstPassw);
						toastMsg("设置手势成功");
						// onVerified returns false in setup mode, so setup ends through the
						// listener, or through a back press on the host activity when there is no
						// listener.
						if(!onVerified(true)) {
							if(mListener != null)
								mListener.OnGestureClose(true);
							else if(mRootView.getContext() instanceof Activity)
								((Activity)mRootView.getContext()).onBackPressed();
						}
					}
				});
			}
			else {
				mStep = STEP_INPUT_NEW_FIRST;
				toastMsg("两次手势不匹配");
				widget.clearWithState(2, 500, null);
			}
		}
		else if(mStep == STEP_INPUT_NEW_FIRST) { /* 首次输入新手势密码 */
			if(password.length() > 3) {
				mFirstPassw = password;
				mStep = STEP_INPUT_NEW_SECOND;
				widget.clearWithState(3, 200, null);
			}
			else {
				toastMsg("手势至少需要4个点");
				widget.clearWithState(2, 500, null);
			}
		}
		else {									 /* 验证旧手势密码 */
			if(SPGestureData.validatePassword(mRootView.getContext(), password)) {
				// In setup, a correct old gesture advances to entering a new one, while verify
				// mode keeps its step.
				if(!mIsVerify) mStep = STEP_INPUT_NEW_FIRST;
				widget.clearWithState(3, 200, new Runnable() {
					@Override
					public void run() {
						onVerified(true);
					}
				});
			}
			else {
				toastMsg("手势验证失败");
				widget.clearWithState(2, 500, new Runnable() {
					@Override
					public void run() {
						onVerified(false);
					}
				});
			}
		}
		// The hint reflects the new step at once, before any clearWithState callback runs.
		updateHintText();
	}
	
	@Override
	public void onFPAuthFailed(CharSequence errmsg) {
		if(mIsVerify)
			toastMsg("指纹验证失败");
	}
	
	@Override
	public void onFPAuthSucceeded() {
		if(mIsVerify) {
			SPFingerprintUtil.cancel();
			onVerified(true);
		}
	}
	
	private boolean onVerified(boolean pass) {
		if(mIsVerify) {
			if(pass) {
				// Clearing the stamp lets onAppDeactive record a fresh one on the next trip to the
				// background.
				SPGestureData.setLastTime(0);
				dismissPopup();
				if(mListener != null) {
					// An empty message cancels any visible toast before the close is reported.
					toastMsg("");
					mListener.OnGestureClose(true);
				}
			}
			else mFailTimes++;
		}
		// The result tells the caller whether this method has already handled closing, which it
		// does only in verify mode.
		return mIsVerify;
	}
	
	private void dismissPopup() {
		if(mPopup != null) {
			try {
				mPopup.dismiss();
			} catch (Exception e) {
				PLog.v(e);
			}
		}
		else if(mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				PLog.v(e);
			}
		}
		// Orientation is restored only if popup() recorded it.
		if(mActivity != null && mOrientation != -2)
			mActivity.setRequestedOrientation(mOrientation);
		mActivity = null;
		mOrientation = -2;
		SPFingerprintUtil.cancel();
		_popupInstance = null;
	}
	
	private void toastMsg(String msg) {
		// One Toast is reused, so each new message replaces the last one instead of queuing behind
		// it.
		if(mToast == null) mToast = Toast.makeText(mRootView.getContext(), "", Toast.LENGTH_SHORT);
		if(TextUtils.isEmpty(msg))mToast.cancel();
		else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
	
	public static interface OnGestureListener {
		public void OnGestureClose(boolean success);
	}
}
