package com.sina.merp.helper;

import android.hardware.Camera;

/**
 * Checks on what the app may use.
 */
public class PermissionHelper {

	/**
	 * Whether the camera can be opened now; it is released again at once.
	 */
	public static boolean isCameraCanUse() {
		Camera camera = null;
		try {
			camera = Camera.open();
			camera.getParameters();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}
}
