/*
 * Follows a forward through real activities, built one after another in Robolectric. After
 * sign-in, two incoming messages create two conversations on the chat tab. The test opens one
 * chat, long-presses a message, picks the third item of the context menu and passes the menu's
 * result back to the chat. The chat must then start RecentMessageActivity. Choosing the other
 * conversation there and confirming opens a chat by user id. The test waits until that
 * conversation's last message carries the forwarded text. viewShowing locates the message's view
 * by its text.
 */
package com.sina.merp.sub_activity;

import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.send;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.signedIn;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.tapRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ContextMenuActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMTextMessageBody;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.SignedIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Forwarding a message to a recent chat: the message's long-press menu, then the recent chats. */
@RunWith(RobolectricTestRunner.class)
public class RecentMessageActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        // Runs before each test, ahead of the sign-in that the test body performs through
        // signedIn().
        SignedIn.newProcess();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text, or null when
     * nothing matches. Children are visited in index order, so the earliest match in that order
     * wins. contentEquals compares against the CharSequence directly, without converting it.
     */
    static View viewShowing(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewShowing(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void forwardAMessageToARecentChat() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        // Two text messages to the signed-in account from different senders, so the chat list
        // holds two conversations to choose between.
        send("10004", "10002", "Chat", "你好");
        send("10001", "10002", "Chat", "周报在共享盘");
        ListView list = entrance.findViewById(R.id.list);
        Backend.await("both conversations", 20, () -> shows(list, "张三") && shows(list, "赵六"));
        tapRow(list, "张三");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next(entrance)).setup().get();
        // The long-press acts on the view found by its text, so the message must already be bound
        // in the chat's list when setup() returns.
        viewShowing(chat.getListView(), "周报在共享盘").performLongClick();
        // The menu is started for a result. The test builds it from that intent and later replays
        // its result code and data through receiveResult, as Android would when returning to the
        // chat.
        Intent menuIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity menu = Robolectric.buildActivity(ContextMenuActivity.class, menuIntent).setup().get();
        // Position 2 is the third menu entry. The assertion below, which expects
        // RecentMessageActivity next, is what ties that entry to forwarding.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        // Idling lets the menu's click handling set its result before shadowOf(menu) reads it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(chat).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        Intent recentIntent = next(chat);
        assertEquals(RecentMessageActivity.class.getName(), recentIntent.getComponent().getClassName());

        RecentMessageActivity recent = Robolectric.buildActivity(RecentMessageActivity.class, recentIntent).setup().get();
        ListView recentList = recent.findViewById(R.id.list);
        Backend.await("the recent chats", 20, () -> shows(recentList, "赵六"));
        tapRow(recentList, "赵六");
        // Tapping a recent chat opens a confirm dialog, and press clicks its 确定 button inside the
        // dialog's decor view.
        GroupMembersActivityTest.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        Intent to赵六 = next(recent);
        assertEquals("10004", to赵六.getStringExtra("userId"));
        Robolectric.buildActivity(ChatActivity.class, to赵六).setup();
        // Building the chat with the intent's extras is what leads to the send. The test polls the
        // conversation's last message until its text body matches.
        Backend.await("the forwarded text", 10, () -> "周报在共享盘".equals(((EMTextMessageBody) EMClient.getInstance()
                .chatManager().getConversation("10004").getLastMessage().getBody()).getMessage()));
    }
}
