/*
 * Keeps one shared, static set of Paint objects for drawing, configured in two steps: initPaint
 * sets drawing attributes such as center text alignment, anti-aliasing, stroke style and stroke
 * width, and switchTheme loads colors and alpha values for the current theme from resources. Each
 * color or integer is found by name: the short key gets ThemeConfig.prefix put in front of it and
 * is resolved through ThemeConfig.reflectR against R.color or R.integer, so a theme is a set of
 * resources sharing one prefix. The Paints are changed in place rather than replaced, so any code
 * already holding one sees the new colors once switchTheme returns. Both lookup methods need
 * MerpApplication.getContext() to be ready.
 */
package com.sina.merp.config.theme;

import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;

public class ThemePaints {
	public static Paint titleBackground = new Paint();
	public static Paint titleText = new Paint();
	public static Paint blockText = new Paint();
	public static Paint blockBg = new Paint();
	public static Paint bottomButtonBg = new Paint();
	public static Paint bottomButtonTopLine = new Paint();
	public static Paint bottomButtonActiveBg = new Paint();
	public static Paint bottomButtonText = new Paint();
	public static Paint bottomButtonActiveText = new Paint();
	public static Paint bottomButtonMark = new Paint();
	public static Paint bottomButtonMarkActive = new Paint();
	public static Paint bottomButtonMarkEdge = new Paint();
	public static Paint bottomButtonMarkText = new Paint();
	public static Paint bottomButtonMarkActiveText = new Paint();
	public static Paint dropdownBlockBg = new Paint();
	public static Paint dropdownBg = new Paint();
	public static Paint dropdownText = new Paint();
	public static Paint dropdownDivide = new Paint();
	public static Paint sidebarBg = new Paint();
	public static Paint sidebarButtonBg = new Paint();
	public static Paint sidebarLine = new Paint();
	public static Paint sidebarBlockBg = new Paint();
	public static Paint sidebarMenuAlphaRingBg = new Paint();
	public static Paint lockCircleLine = new Paint();
	public static Paint lockCircleActiveLine = new Paint();
	public static Paint lockCircleCenter = new Paint();
	public static Paint lockCircleBg = new Paint();
	public static Paint lockCircleError =  new Paint();
	public static Paint lockLine = new Paint();
	public static Paint lockBg = new Paint();
	public static Paint updateBg = new Paint();
	public static Paint updateButtonText = new Paint();
	public static Paint updateLeftButtonBg = new Paint();
	public static Paint updateRightButtonBg = new Paint();
	public static Paint updateTitleText = new Paint();
	public static Paint vdunButtonBg = new Paint();
	public static Paint vdunButtonDisabledBg = new Paint();
	public static Paint vdunButtonText = new Paint();
	public static Paint vdunButtonDisabledText = new Paint();
	public static Paint vdunRetryButtonText = new Paint();
	public static Paint vdunRetryButtonDisabledText = new Paint();
	public static Paint welcomeBg = new Paint();
	public static Paint lockText = new Paint();
	public static Paint crossLoginBg = new Paint();
	public static Paint crossLoginButtonBg = new Paint();
	public static Paint crossLoginButtonText = new Paint();
	public static Paint crossLoginCancelButtonText = new Paint();
	/**
	 * Built with a flags value of 0 rather than through the no-argument constructor, so it starts
	 * with no Paint flags set.
	 */
	public static Paint crossLoginText = new Paint(0);
	public static Paint HomeTopPartBg = new Paint();
	public static Paint SynchroClockBg = new Paint();
	public static Paint welcomeRight = new Paint();
	public static Paint lockTitleText = new Paint();
	public static Paint lockTextBottom = new Paint();
	public static Paint blockRectBg = new Paint();

	/**
	 * Sets attributes that switchTheme leaves alone, so one call is enough across theme changes.
	 * The exception is the alpha of blockRectBg, which a later setColor call replaces.
	 */
	public static void initPaint() {
		// With CENTER alignment the x passed to drawText is the middle of the text, so callers
		// pass the center of the area rather than its left edge.
		titleText.setTextAlign(Align.CENTER);
		blockText.setTextAlign(Align.CENTER);
		bottomButtonText.setTextAlign(Align.CENTER);
		bottomButtonActiveText.setTextAlign(Align.CENTER);
		bottomButtonMark.setAntiAlias(true);
		// drawLine uses the stroke width even on a FILL-style Paint, so this gives the bottom
		// bar's top line a thickness of 3 pixels.
		bottomButtonTopLine.setStrokeWidth(3.0f);
		bottomButtonMarkActive.setAntiAlias(true);
		bottomButtonMarkText.setTextAlign(Align.CENTER);
		bottomButtonMarkActiveText.setTextAlign(Align.CENTER);
		// STROKE style makes shapes drawn with this Paint show only their outline, with no fill.
		bottomButtonMarkEdge.setStyle(Style.STROKE);
		dropdownBg.setAntiAlias(true);
		sidebarLine.setStyle(Style.STROKE);
		sidebarLine.setStrokeWidth(3.0f);
		sidebarLine.setAntiAlias(true);
		lockCircleActiveLine.setStyle(Style.STROKE);
		lockCircleLine.setStyle(Style.STROKE);
		lockLine.setStyle(Style.STROKE);
		lockCircleActiveLine.setAntiAlias(true);
		lockCircleLine.setAntiAlias(true);
		lockCircleCenter.setAntiAlias(true);
		lockLine.setAntiAlias(true);
		lockText.setTextAlign(Align.CENTER);
		lockTextBottom.setTextAlign(Align.CENTER);
		updateButtonText.setTextAlign(Align.CENTER);
		updateTitleText.setTextAlign(Align.CENTER);
		vdunButtonText.setTextAlign(Align.CENTER);
		vdunButtonDisabledText.setTextAlign(Align.CENTER);
		vdunRetryButtonText.setTextAlign(Align.CENTER);
		vdunRetryButtonDisabledText.setTextAlign(Align.CENTER);
		crossLoginButtonText.setTextAlign(Align.CENTER);
		crossLoginCancelButtonText.setTextAlign(Align.CENTER);
		crossLoginText.setTextAlign(Align.CENTER);
		welcomeRight.setTextAlign(Align.CENTER);
		
		// An alpha of 128 out of 255 is about half opacity.
		blockRectBg.setAlpha(128);
		blockRectBg.setStrokeWidth(10f);
	}

	/**
	 * Returns a packed ARGB int. For a prefix P, the key "title_bg" reads the R.color field named
	 * P followed by "title_bg", and getColor turns that field's id into the color.
	 */
	public static int getColor(String colorName) {
		return MerpApplication.getContext().getResources()
				.getColor(ThemeConfig.reflectR(R.color.class, ThemeConfig.prefix + colorName));
	}

	/**
	 * Works the same way as getColor but against R.integer. switchTheme only uses it for alpha
	 * values, which setAlpha expects in the range 0 to 255.
	 */
	private static int getInteger(String integerName) {
		return MerpApplication.getContext().getResources()
				.getInteger(ThemeConfig.reflectR(R.integer.class, ThemeConfig.prefix + integerName));
	}

	/**
	 * Call this again whenever the theme prefix changes. Views that drew with the old colors must
	 * redraw before the change shows.
	 */
	public static void switchTheme() {
		titleBackground.setColor(getColor("title_bg"));
		titleText.setColor(getColor("top_text"));
		blockBg.setColor(getColor("block_bg"));
		blockText.setColor(getColor("block_text"));
		bottomButtonBg.setColor(getColor("bottom_bg"));
		bottomButtonTopLine.setColor(getColor("bottom_btn_top_line"));
		bottomButtonActiveBg.setColor(getColor("bottom_btn_active_bg"));
		bottomButtonText.setColor(getColor("bottom_text"));
		bottomButtonActiveText.setColor(getColor("bottom_active_text"));
		bottomButtonMark.setColor(getColor("bottom_mark"));
		bottomButtonMarkActive.setColor(getColor("bottom_mark_active"));
		bottomButtonMarkEdge.setColor(getColor("bottom_mark_edge"));
		bottomButtonMarkText.setColor(getColor("bottom_mark_text"));
		bottomButtonMarkActiveText.setColor(getColor("bottom_mark_active_text"));
		dropdownBlockBg.setColor(getColor("dropdown_block"));
		dropdownBg.setColor(getColor("dropdown_bg"));
		dropdownText.setColor(getColor("dropdown_text"));
		dropdownDivide.setColor(getColor("dropdown_divide"));
		sidebarBg.setColor(getColor("sidebar_bg"));
		sidebarButtonBg.setColor(getColor("sidebar_button_bg"));
		sidebarLine.setColor(getColor("sidebar_line"));
		sidebarBlockBg.setColor(getColor("sidebar_block_bg"));
		sidebarMenuAlphaRingBg.setColor(getColor("sidebar_menu_alpha_ring_bg"));
		lockCircleLine.setColor(getColor("lock_circle_line"));
		lockCircleActiveLine.setColor(getColor("lock_circle_active_line"));
		lockCircleCenter.setColor(getColor("lock_circle_center"));
		lockCircleBg.setColor(getColor("lock_circle_bg"));
		lockCircleError.setColor(getColor("lock_circle_error"));
		lockLine.setColor(getColor("lock_line"));
		lockText.setColor(getColor("lock_text"));
		lockTextBottom.setColor(getColor("lock_text_bottom"));
		lockBg.setColor(getColor("lock_bg"));
		updateBg.setColor(getColor("update_bg"));
		updateButtonText.setColor(getColor("update_button_text"));
		updateLeftButtonBg.setColor(getColor("update_left_button_bg"));
		updateRightButtonBg.setColor(getColor("update_right_button_bg"));
		vdunButtonBg.setColor(getColor("vdun_button_bg"));
		vdunButtonDisabledBg.setColor(getColor("vdun_button_disabled_bg"));
		vdunButtonText.setColor(getColor("vdun_button_text"));
		vdunButtonDisabledText.setColor(getColor("vdun_button_disabled_text"));
		// The retry button text reuses the normal vdun button color keys, so the two always match
		// in every theme.
		vdunRetryButtonText.setColor(getColor("vdun_button_text"));
		vdunRetryButtonDisabledText.setColor(getColor("vdun_button_disabled_text"));
		welcomeBg.setColor(getColor("welcome_bg"));
		crossLoginBg.setColor(getColor("cross_login_bg"));
		crossLoginButtonBg.setColor(getColor("cross_login_button_bg"));
		crossLoginButtonText.setColor(getColor("cross_login_button_text"));
		crossLoginCancelButtonText.setColor(getColor("cross_login_cancel_button_text"));
		crossLoginText.setColor(getColor("cross_login_text"));
		HomeTopPartBg.setColor(getColor("homeview_paint_bk_color"));
		SynchroClockBg.setColor(getColor("synchro_paint_bk_color"));
		welcomeRight.setColor(getColor("welcome_right"));
		// Takes the title background color, not a text color key.
		lockTitleText.setColor(getColor("title_bg"));
		// These setAlpha calls must come after the matching setColor calls, because setColor
		// replaces the alpha channel too; in the reverse order the configured alpha would be lost.
		blockBg.setAlpha(getInteger("block_alpha"));
		dropdownBlockBg.setAlpha(getInteger("dropdown_block_alpha"));
		sidebarBlockBg.setAlpha(getInteger("sidebar_block_alpha"));
		sidebarMenuAlphaRingBg.setAlpha(getInteger("sidebar_menu_alpha_ring_alpha"));
		blockRectBg.setColor(getColor("block_rect"));
	}
}
