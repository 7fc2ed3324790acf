/*
 * Hosts the intro screens and keeps static handles to the live instance so other code can reach
 * it. It also releases the bitmaps that the pages registered under group 1 with RecycleHelper when
 * it is destroyed.
 */
package com.sina.merp.sub_activity.intro;

import android.os.Bundle;

import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.helper.RecycleHelper;
import com.sina.merp.sub_activity.intro.helper.IntroPixelHelper;
import com.sina.merp.sub_activity.intro.view.IntroWrapper;

public class IntroActivity extends MerpActivity {

    public static IntroActivity current;
    public static IntroWrapper wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both the pixel helper and the content view are set up before super.onCreate.
        current = this;
        IntroPixelHelper.init(this);
        IntroWrapper.loadView(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        RecycleHelper.recycle(1);
        // The statics are cleared only if no newer IntroActivity has replaced this one.
        if (current == this) {
            current = null;
            wrapper = null;
        }
        super.onDestroy();
    }

}
