package com.sina.merp.basicactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The skip variants differ from show only in closing the calling activity, per their own comments.
 */
public interface I_SwtichActivity {


	/** 展示 Activity */
	void showActivity(Activity aty, Intent it);

	/** 展示 Activity */
	void showActivity(Activity aty, Class<?> cls);



	/** 跳转 Activity 关闭前一个activity*/
	void skipActivity(Activity aty, Intent it);

	/** 跳转 Activity 关闭前一个activity*/
	void skipActivity(Activity aty, Class<?> cls);




	/** 展示 Activity */

	void showActivity(Activity aty, Class<?> cls, Bundle extras);

	/** 跳转 Activity 关闭前一个activity*/

	void skipActivity(Activity aty, Class<?> cls, Bundle extras);
}
