/*
 * Opens the video player through the web page's AI_COMMON.video_play bridge and checks the player
 * screen through Robolectric's VideoView shadow. The play helper starts from the home browser,
 * calls the bridge, idles the main looper and builds SimpleVideoActivity from the intent the
 * browser started. The player helper takes the VideoView as the first child of the content root.
 * The tests call the completion and error listeners directly and check that the screen finishes,
 * that the video state changes, and that a failure toast appears, including for a null title.
 */
package com.sina.merp.video;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.open;
import static com.sina.merp.sub_activity.BrowserActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SimpleVideoActivityTest {

    @Rule
    public Backend backend = new Backend();

    static final String VIDEO = "https://app.example/video/intro.mp4";

    /** The page's video_play: the player screen it opens. */
    static SimpleVideoActivity play(String url, String title) {
        BrowserActivity browser = open(home(), APP);
        ((AI_COMMON) web().getJavascriptInterface("AI_COMMON")).video_play(url, title);
        // The bridge call leaves the activity start as pending main-looper work, so the looper is
        // idled before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Walks the started intents in order and skips any that are not the player, so other
        // screens the browser starts do not hide it. Returns null when none matches.
        while ((started = shadowOf(browser).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(SimpleVideoActivity.class.getName())) {
                return Robolectric.buildActivity(SimpleVideoActivity.class, started).setup().get();
            }
        }
        return null;
    }

    static ShadowVideoView player(SimpleVideoActivity screen) {
        // The content view's first child is the screen's layout: the VideoView sits at index 0 and
        // the title TextView at index 1, as the first test reads.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf((VideoView) root.getChildAt(0));
    }

    @Test
    public void playsTheVideoUntilItEnds() {
        SimpleVideoActivity screen = play(VIDEO, "新员工入职介绍");
        ShadowVideoView video = player(screen);
        assertEquals(VIDEO, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        FrameLayout root = (FrameLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("新员工入职介绍", ((TextView) root.getChildAt(1)).getText().toString());
        // Calls the completion listener directly with a null player. The screen must then be
        // finishing and the video state must be STOP.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(screen.isFinishing());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void aVideoThatCannotPlayOrHasNoTitleSaysSo() {
        SimpleVideoActivity screen = play(VIDEO, "坏视频");
        // Fires the error listener directly. The screen must finish and show the failure toast.
        player(screen).getOnErrorListener().onError(null, 1, 0);
        assertTrue(screen.isFinishing());
        assertEquals("视频播放失败", toast());

        // Clears the recorded toasts, so the next assertion can only see the toast from the
        // null-title call.
        ShadowToast.reset();
        ((AI_COMMON) web().getJavascriptInterface("AI_COMMON")).video_play(VIDEO, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A null title leads to the same failure toast as a playback error.
        assertEquals("视频播放失败", toast());
    }

    static String toast() {
        // Reads the text from the R.id.toasttext view inside the toast's own view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
    }
}
