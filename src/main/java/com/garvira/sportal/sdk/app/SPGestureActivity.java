/*
 * Shows the SPGestureHolder view as the whole screen and closes when the holder reports it is
 * done, whether or not it succeeded.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;

/**
 * 手势密码设置页面：验证旧手势（如有）后两次绘制新手势，完成或返回时关闭。
 */
public class SPGestureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = SPResourseKit.getResId(this, "style", "SPortalAppTheme");
        // A zero id means the named style was not found, so the default theme stays.
        if (theme != 0) setTheme(theme);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SPGestureHolder holder = SPGestureHolder.build(this, false, new SPGestureHolder.OnGestureListener() {
            @Override
            public void OnGestureClose(boolean success) {
                finish();
            }
        });
        setContentView(holder.rootView());
    }
}
