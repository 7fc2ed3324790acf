/*
 * Chooses the theme prefix that ThemeBitmaps uses to find drawables, and drives the theme reload.
 * init prepares the paints, then applies the code from getThemeCode. getThemeCode fetches the
 * shared preferences but returns THEME_LIGHT without reading them. switchTheme sets the prefix
 * first, because ThemeBitmaps.switchTheme reads it, then reloads paints and bitmaps and saves the
 * code.
 */
package com.sina.merp.config.theme;

import android.content.SharedPreferences;

import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;

import java.lang.reflect.Field;

public class ThemeConfig {
	public static final int THEME_DARK = 1;
	public static final int THEME_LIGHT = 2;
	/**
	 * Empty until a theme is switched; dk_ or lt_ afterwards.
	 */
	public static String prefix = "";

	public static void init() {
		ThemePaints.initPaint();
		loadTheme();
	}

	private static void loadTheme() {
		int themeCode = getThemeCode();
		switchTheme(themeCode);
	}

	public static int getThemeCode() {
		SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
		return ThemeConfig.THEME_LIGHT;
	}

	private static void saveTheme(int themeCode) {
		SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
		SharedPreferences.Editor editor = data.edit();
		// Stored under the key theme; commit writes synchronously.
		editor.putInt("theme", themeCode);
		editor.commit();
	}

	public static void switchTheme(int themeCode) {
		// An unknown code leaves prefix unchanged, but the reload and the save still run.
		switch (themeCode) {
		case THEME_DARK:
			prefix = "dk_";
			break;
		case THEME_LIGHT:
			prefix = "lt_";
			break;
		}
		ThemePaints.switchTheme();
		ThemeBitmaps.switchTheme();
		saveTheme(themeCode);
	}

	/**
	 * Returns the static int field of typeClass with the given name, such as an R.drawable id, or
	 * -1 when the lookup fails.
	 */
	public static int reflectR(Class<?> typeClass, String name) {
		int id = -1;
		try {
			Field field = typeClass.getField(name);
			id = field.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Frees bitmaps replaced by earlier theme switches; call it once views no longer show them.
	 */
	public static void refreshView() {
		ThemeBitmaps.recycleBitmap();

	}
}
