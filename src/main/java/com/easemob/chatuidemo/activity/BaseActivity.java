package com.easemob.chatuidemo.activity;

import android.view.View;

import com.easemob.applib.model.HXNotifier;
import com.sina.merp.basicactivity.MerpActivity;

/**
 * Base of the chat screens: coming to the front clears the new-message notice, and the title
 * bar's back button (android:onClick="back") closes the screen.
 */
public class BaseActivity extends MerpActivity {

    @Override
    protected void onResume() {
        super.onResume();
        HXNotifier.notificationNum = 0;
        new HXNotifier().cancelNotificaton();
    }

    public void back(View view) {
        finish();
    }
}
