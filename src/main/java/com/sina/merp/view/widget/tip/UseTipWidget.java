/*
 * A full-screen tip overlay that loads a themed drawable, scales it to the screen and draws it.
 * Lifting a finger anywhere closes the hosting UseTipActivity with a fade. First it records the
 * current version code under a key chosen by page type; UseTipWidgetController.needTip reads that
 * key to decide whether the tip shows again. The page type sits in a static field, so the most
 * recently constructed widget decides it for all instances. The scaled bitmap is recycled when the
 * view is detached.
 */
package com.sina.merp.view.widget.tip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.theme.ThemeBitmaps;
import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.data.DataController;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.sub_activity.UseTipActivity;

/**
 * 使用提示及说明界面
 */
public class UseTipWidget extends View {
	int imageResId;
	/**
	 * Set by the boolean constructor only after init has run, so init never sees it.
	 */
	boolean bBack = false;
	String imgName;
	Bitmap bitmap;

	/** * 首页 */
	public static final int TYPE_HOME = 1;
	/** * 搜索-经常联系人 */
	public static final int TYPE_SEARCH_USUAL = 2;
	/** * 搜索-最近联系人 */
	public static final int TYPE_SEARCH_RECENT = 3;
	/** * 信息处理界面 */
	public static final int TYPE_MESSAGE = 4;
	/**
	 * Static, so it keeps its value between widgets and is shared by every instance.
	 */
	private static int nPageType = TYPE_HOME;

	public UseTipWidget(Context context, int pageType) {
		super(context);
		nPageType = pageType;
		init();
	}

	/**
	 * With bClose true the page type is reset to TYPE_HOME; with false it keeps whatever value the
	 * static last held.
	 */
	public UseTipWidget(Context context, boolean bClose) {
		super(context);

		if (bClose) {
			nPageType = TYPE_HOME;
		}
		init();
		bBack = bClose;
	}

	int totalWidth;
	int totalHeight;

	private void init() {

		this.setClickable(true);

		totalWidth = PixelHelper.getScreenWidth();
		totalHeight = PixelHelper.getScreenHeight();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(totalWidth, totalHeight);
		this.setLayoutParams(lp);

		DisplayMetrics dm = new DisplayMetrics();

		Activity cur = AppManager.create().topActivity();
		cur.getWindowManager().getDefaultDisplay().getMetrics(dm);

		float ascpectRatio = (float) dm.heightPixels / (float) dm.widthPixels;

		// The drawable id is looked up by a name built from the theme prefix and the theme's tip
		// image name.
		imageResId = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix + ThemeBitmaps.m_strTipImg);

		if (nPageType == TYPE_HOME || nPageType == TYPE_MESSAGE) {

		} else if (nPageType == TYPE_SEARCH_USUAL) {

		}

		 // Field initializers run before the constructor body, so the margin fractions are ready
		 // here. On 1080x1920 this gives top 960, bottom 1152, left 324, right 756.
		 rectHit.top = (int) (totalHeight * topMargin);
		 rectHit.bottom = (int) (totalHeight * bottomMargin);
		 rectHit.left = (int) (totalWidth * leftMargin);
		 rectHit.right = (int) (totalWidth * rightMargin);

		initImage();
	}

	private void initImage() {
		Bitmap rawBitmap = BitmapFactory.decodeResource(MerpApplication.getContext().getResources(), this.imageResId);

		// 将图片缩放至全屏大小
		bitmap = Bitmap.createScaledBitmap(rawBitmap, totalWidth, totalHeight, true);

		// createScaledBitmap can return the source itself when the size already matches, so the
		// raw bitmap is recycled only when it is a separate object.
		if (bitmap != rawBitmap) {
			rawBitmap.recycle();
		}
	}

	private void initImage1() {
		Bitmap rawBitmap = BitmapFactory.decodeResource(MerpApplication.getContext().getResources(), this.imageResId);

		// 将图片缩放至全屏大小
		bitmap = Bitmap.createScaledBitmap(rawBitmap, totalWidth, totalHeight, true);

		rawBitmap.recycle();
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, null);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Because init makes the view clickable, the parent returns true for ACTION_DOWN. That
		// keeps the following ACTION_UP coming to this view.
		boolean bResult = true;

		switch (evt.getAction()) {
		case MotionEvent.ACTION_UP:

			float x = evt.getX();
			float y = evt.getY();

			Activity aty = AppManager.create().topActivity();
			// If the top activity is anything else, the tap is still consumed but nothing closes
			// and nothing is recorded.
			if (aty instanceof UseTipActivity) {
				finishTipView();
				aty.finish();
				// The fade transition is set right after finish so it applies to this activity's
				// exit.
				aty.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
			break;
		default:
			bResult = super.onTouchEvent(evt);
			break;
		}
		return bResult;
	}
	 Rect rectHit = new Rect();
	 final float topMargin = 0.5f;
	 final float bottomMargin = 0.6f;
	 final float leftMargin = 0.3f;
	 final float rightMargin = 0.7f;

	protected void finishTipView() {
		SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());

		String curVersionCode = DataController.getCurrentVersionCode();

		SharedPreferences.Editor editor = sp.edit();
		// A page type outside the four constants writes no key, yet commit still runs with an
		// empty edit.
		if (nPageType == TYPE_HOME) {
			editor.putString("passed_tip_version", curVersionCode);
		} else if (nPageType == TYPE_SEARCH_USUAL) {
			editor.putString("passed_tip_version_usual", curVersionCode);
		} else if (nPageType == TYPE_SEARCH_RECENT) {
			editor.putString("passed_tip_version_recent", curVersionCode);
		} else if (nPageType == TYPE_MESSAGE) {
			editor.putString("passed_tip_version_message", curVersionCode);
		}

		// commit writes synchronously, so the version is stored before the activity finishes.
		editor.commit();
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.i("info", "bitmap=" + (bitmap != null ? bitmap.getClass() : null));
		// The bitmap is recycled and nulled once the view leaves the window, releasing its pixel
		// memory.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDetachedFromWindow();
	}

}
