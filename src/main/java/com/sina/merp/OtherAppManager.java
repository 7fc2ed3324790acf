package com.sina.merp;

/**
 * A second activity stack, apart from AppManager's, for the app-management screens.
 */
public class OtherAppManager extends AppManager {

	private static OtherAppManager instance;

	private OtherAppManager() {
	}

	public static synchronized OtherAppManager create() {
		if (instance == null) {
			instance = new OtherAppManager();
		}
		return instance;
	}
}
