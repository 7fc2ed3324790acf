/*
 * Decides whether the intro should be shown, launches it, and records that it has been passed.
 * needIntro compares the version stored under "passed_intro_version" with the current version
 * code, and toMain writes the current version there so the intro is skipped until the version
 * changes. The static bNeedRestart flag picks how startIntro launches IntroActivity. needIntro
 * resets that flag, so callers must set it after needIntro and before startIntro.
 */
package com.sina.merp.sub_activity.intro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Debug;
import com.sina.merp.data.DataController;
import com.sina.merp.vdun.controller.VDunController;

public class IntroController {
    private static boolean bNeedRestart = false;

    public static boolean isbNeedRestart() {
        return bNeedRestart;
    }

    public static void setbNeedRestart(boolean bNeedRestart) {
        IntroController.bNeedRestart = bNeedRestart;
    }

    /*判断Intro是否需要呈现*/
    public static boolean needIntro(Activity activity) {
        bNeedRestart = false;
        boolean isFree = activity.getIntent().getBooleanExtra("noIntro", false);
        isFree = !isFree;
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        String currentVersion = DataController.getCurrentVersionCode();
        String introVersion = sp.getString("passed_intro_version", null);
        // If nothing is stored yet, introVersion is null and equals returns false, so the intro is
        // shown. In debug mode it is shown unless the intent carries noIntro=true.
        return Debug.welcome_hide ? false : (Debug.debug ? isFree : !(currentVersion.equals(introVersion)));
    }

    public static void startIntro(Activity activity) {
        if (!bNeedRestart) {
            Intent intent = new Intent(activity, IntroActivity.class);
            // The result comes back to the caller under the INTRO request code.
            activity.startActivityForResult(intent, ActivitySwitcher.RequestCode.INTRO);
        } else {
            Intent intent = new Intent(activity, IntroActivity.class);
            activity.startActivity(intent);
            // In restart mode the caller is finished and replaced, with a slide transition,
            // instead of waiting for a result.
            activity.finish();
            activity.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
        }

    }

    public static void toMain() {
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        String currentVersion = DataController.getCurrentVersionCode();
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("passed_intro_version", currentVersion);
        // commit writes synchronously, so the version is stored before VDunController.check runs.
        ed.commit();
        AppManager.create().topActivity();
        VDunController.check(MerpApplication.getContext());
        bNeedRestart = false;
    }
}
