package com.sina.merp.vdun.controller;

import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest;
import com.hyphenate.chat.EMClient;
import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.SignedIn;
import com.sina.merp.utils.CommonUtils;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat sign-in after the start-up check (VDunController.loginIM / Login) with the chat password of the backend. */
@RunWith(RobolectricTestRunner.class)
public class VDunControllerChatLoginTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    @Test
    public void aRefusedChatPasswordIsDroppedAndAskedForAgainAtTheNextStart() {
        ChatAllHistoryFragmentTest.signedIn();
        assertEquals("hx10002b", CommonUtils.getSharePassword(MerpApplication.getContext()));
        // the backend changes the user's chat password; the kept one is refused at the next start
        StubServer.find("users", "ssn", "10002").put("im_pwd", "hx-new");
        EMClient.getInstance().logout(true);
        Activity start = Robolectric.buildActivity(AppStart.class).setup().get();
        next(start);
        Backend.await("the refused chat sign-in", 20, () -> CommonUtils.getSharePassword(MerpApplication.getContext()).isEmpty());
        assertFalse(EMClient.getInstance().isConnected());
        // the start after asks the backend for the password again and gets in
        Activity again = Robolectric.buildActivity(AppStart.class).setup().get();
        next(again);
        Backend.await("the chat sign-in", 20, () -> EMClient.getInstance().isConnected());
        assertEquals("hx-new", CommonUtils.getSharePassword(MerpApplication.getContext()));
    }
}
