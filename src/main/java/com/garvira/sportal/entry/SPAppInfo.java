/*
 * Holds the fields of one app entry, plus the launchers whose presence marks it as a hidden app.
 */
package com.garvira.sportal.entry;

import java.util.ArrayList;
import java.util.List;

public class SPAppInfo
{
	public static class Launcher
	{
		public String label;
		public String clsname;
	}

	public int appid;
	public String app_identify;
	public String title;
	public String comment;
	public String pkgname;
	public String version;
	public long filesize;
	public String pubtime;
	public int downloads;
	public String appfile;
	public String iconfile;
	public long mtime;

	// for hidden app
	public List<Launcher> launchers = new ArrayList<>();

	public SPAppInfo() {
	}

	/**
	 * One launcher is enough to make the app hidden. addLauncher appends without checking for
	 * duplicates.
	 */
	public boolean isHidden() {
		return launchers != null && launchers.size() > 0;
	}

	public void addLauncher(String label, String cls) {
		Launcher launcher = new Launcher();
		launcher.label = label;
		launcher.clsname = cls;
		launchers.add(launcher);
	}
}
