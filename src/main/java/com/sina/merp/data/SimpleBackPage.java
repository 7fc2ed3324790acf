/*
 * Maps each secondary page to a numeric code and the fragment class that shows it, so a page can
 * be passed around as an int and turned back into a class. Each constant pairs its code with one
 * fragment class, and getPageByValue scans the constants in declaration order, returning the class
 * of the first whose code matches, or null if none does. Codes run from 1 to 19 with no repeats,
 * so each lookup has at most one match.
 */
package com.sina.merp.data;

import com.sina.merp.view.fragment.AboutFragment;
import com.sina.merp.view.fragment.AppMoreFragement;
import com.sina.merp.view.fragment.ApproveFragment;
import com.sina.merp.view.fragment.BusMapFragment;
import com.sina.merp.view.fragment.CheckSerialFragment;
import com.sina.merp.view.fragment.FilePreviewFragment;
import com.sina.merp.view.fragment.HelpCenterFragment;
import com.sina.merp.view.fragment.ModifyGestureFragment;
import com.sina.merp.view.fragment.ModifyMailFragment;
import com.sina.merp.view.fragment.ModifyStaticFragment;
import com.sina.merp.view.fragment.ScanAppFragment;
import com.sina.merp.view.fragment.SelectGroupFragment;
import com.sina.merp.view.fragment.SettingFragment;
import com.sina.merp.view.fragment.SponsorChatFragment;
import com.sina.merp.view.fragment.SyncClockFragment;
import com.sina.merp.view.fragment.VdunAdminFragment;
import com.sina.merp.view.fragment.bind.ConfirmMailFragment;
import com.sina.merp.view.fragment.bind.ForgetPinMainFragment;
import com.sina.merp.view.fragment.bind.SetInitialPswFragment;

/**
 * 
 * @Description: 二级返回菜单
 */
public enum SimpleBackPage {
	/**
	 * The int is the code that getPageByValue matches; for example, 1 returns
	 * SettingFragment.class. A new constant needs an unused code, because on a repeat the earlier
	 * constant wins the lookup.
	 */
	SETTING(1, SettingFragment.class),

	SERIAL(2, CheckSerialFragment.class),

	SCANAPP(3, ScanAppFragment.class),

	ABOUT(4, AboutFragment.class),

	MODGESTURE(5, ModifyGestureFragment.class),

	MODMAIL(6, ModifyMailFragment.class),

	MODSTATIC(7, ModifyStaticFragment.class),

	SYNCCLOCK(8, SyncClockFragment.class),

	BUSMAP(9, BusMapFragment.class),

	FILEPREVIEW(10, FilePreviewFragment.class),

	APPMORE(11, AppMoreFragement.class),

	// 重置动态密码第一步
	FORGETPIN(12, ForgetPinMainFragment.class),

	// 重置动态密码第二步
	RESETSTATICPWD(13, SetInitialPswFragment.class),

	// 重置动态密码第三步
	CHECKMAILPWD(14, ConfirmMailFragment.class),
	
	// 发起聊天
	SPONSORCHAT(15, SponsorChatFragment.class),
	// 选择已有群组
	SELECTGROUP(16, SelectGroupFragment.class),
	
	// 事务审批
	APPROVE(17, ApproveFragment.class),
	
	VDUNADMIN(18, VdunAdminFragment.class),
	// 帮助中心
	HELPCENTER(19, HelpCenterFragment.class);

	private Class<?> clazz;
	private int value;

	private SimpleBackPage(int iValue, Class<?> clazz) {
		this.clazz = clazz;
		value = iValue;
	}

	public int getValue() {
		return value;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	/**
	 * Linear scan over values(), which returns a fresh array on each call. A code outside 1 to 19,
	 * such as 0 or 20, gives null, so check the result before creating a fragment from it.
	 */
	public static Class<?> getPageByValue(int iValue) {
		for (SimpleBackPage p : SimpleBackPage.values()) {
			if (p.getValue() == iValue) {
				return p.getClazz();
			}
		}
		return null;
	}
}
