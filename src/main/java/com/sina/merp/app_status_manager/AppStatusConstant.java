/*
 * Integer codes for app actions and startup states, plus the key for passing a home action;
 * ACTION_KICK_OUT is ACTION_RESTART_APP + 1, which is 10.
 */
package com.sina.merp.app_status_manager;

public class AppStatusConstant {
	public static final int ACTION_RESTART_APP = 9;// 重新启动应用
	public static final int ACTION_KICK_OUT = ACTION_RESTART_APP+1;// 被踢后，回登录界面
	public static final int ACTION_BACK_TO_HOME = 6;// 返回主页动作： 在search界面点击返回到主页

	
	public static final int STATUS_NORMAL = 2;// 正常启动
	public static final int STATUS_KICK_OUT = 1;//被踢下线
	public static final int STATUS_FORCE_KILLED = -1; // 被强制杀死
	
	public static final String KEY_HOME_ACTION = "key_home_action";
}
