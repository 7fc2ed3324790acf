/*
 * Checks the base shared by the app's screens under Robolectric. A click on a view that
 * FaceResetPwdActivity binds must reach that screen's handler and start the next screen.
 * AppManager's stack must follow activities as they are created and destroyed, keeping their
 * order. CommonUtils values written through one setter must come back through a getter of another
 * name. The stack tests first empty AppManager.create()'s stack, because it holds activities from
 * earlier tests.
 */
package com.sina.merp.basicactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.face.RecordVideoActivity;
import com.sina.merp.sub_activity.FaceResetPwdActivity;
import com.sina.merp.sub_activity.SearchMsgActivity;
import com.sina.merp.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The base of the app's screens: @BindView injection with clicks to widgetClick, and the activity stack. */
@RunWith(RobolectricTestRunner.class)
public class MerpActivityTest {

    @Test
    public void boundViewsRouteTheirClicksToWidgetClick() {
        // Starts from an empty stack, so activities left by earlier tests take no part in this
        // screen's start or finish.
        AppManager.create().finishAllActivity();
        Activity screen = Robolectric.buildActivity(FaceResetPwdActivity.class).setup().get();
        // The click goes through the @BindView wiring to widgetClick. That handler starts
        // RecordVideoActivity and finishes this screen, which the next two assertions read.
        screen.findViewById(R.id.face_layout).performClick();
        assertEquals(RecordVideoActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theStackKeepsItsOrderAndFindsEachScreen() {
        AppManager stack = AppManager.create();
        stack.finishAllActivity();
        ActivityController<FaceResetPwdActivity> first = Robolectric.buildActivity(FaceResetPwdActivity.class).setup();
        ActivityController<SearchMsgActivity> second = Robolectric.buildActivity(SearchMsgActivity.class).setup();
        // The screen set up last is the top of the stack. findActivity still finds the earlier
        // screen beneath it.
        assertSame(second.get(), stack.topActivity());
        assertSame(first.get(), stack.findActivity(FaceResetPwdActivity.class));
        // Destroying the second screen must take it off the stack. The first then becomes the top
        // again, and the second is no longer found.
        second.pause().stop().destroy();
        assertSame(first.get(), stack.topActivity());
        assertNull(stack.findActivity(SearchMsgActivity.class));
        // finishAllActivity finishes the remaining screens rather than only dropping them from the
        // list, so first reports isFinishing.
        stack.finishAllActivity();
        assertTrue(first.get().isFinishing());
    }

    @Test
    public void valuesWrittenUnderOneNameAreReadUnderTheOther() {
        Context context = MerpApplication.getContext();
        // Each value is written with one setter and read with a getter of another name, for
        // example setSharePersonInfo and getShareRecentPersonInfo, so both names must share one
        // stored key.
        CommonUtils.setShareThemeBeginTime(context, "1767225600000");
        CommonUtils.setShareThemeEndTime(context, "1798761599000");
        CommonUtils.setSharePersonInfo(context, "[{\"ssn\":\"10002\"}]");
        CommonUtils.setStartAppWebUrl(context, "https://gateway.example/portal.example/my_m2/index.php/msg");
        assertEquals("1767225600000", CommonUtils.getShareThemeBegin(context));
        assertEquals("1798761599000", CommonUtils.getShareThemeEnd(context));
        assertEquals("[{\"ssn\":\"10002\"}]", CommonUtils.getShareRecentPersonInfo(context));
        assertEquals("https://gateway.example/portal.example/my_m2/index.php/msg", CommonUtils.getLocalWeiboUrl(context));
    }
}
