/*
 * Tests the settings screen of a one-to-one chat. The helper signs in, opens the chat tab and has
 * 10001 send a message to 10002. It then waits for the conversation row, taps it, opens the chat's
 * menu and builds the details activity from the intent that menu starts. The test toggles mute
 * twice, checking the icon and the muted list on the stub server each time, then pins the chat and
 * checks the conversation's ext field.
 */
package com.sina.merp.sub_activity;

import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.send;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.signedIn;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.tapRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.hyphenate.chat.EMClient;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.SignedIn;

import java.util.List;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings of a chat with one person, reached from the conversation list and the chat's menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailsActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        // Runs before each test, so the helper's sign-in starts from the state SignedIn.newProcess
        // sets and not from an earlier test's.
        SignedIn.newProcess();
    }

    /** Signed in as 李四, 张三 writes; the chat with 张三 opened from the list, then its menu. */
    public static ChatDetailsActivity detailsOfChatWith张三() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        send("10001", "10002", "Chat", "你好");
        ListView list = entrance.findViewById(R.id.list);
        Backend.await("the conversation with 张三", 20, () -> shows(list, "张三"));
        tapRow(list, "张三");
        // The conversation row starts ChatActivity, and next() takes that intent from the
        // entrance's started activities.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next(entrance)).setup().get();
        tap(chat, R.id.titlebar_img_menu);
        Intent details = next(chat);
        // For a one-to-one chat, the details screen is keyed by the other person's id, 10001,
        // under the groupId extra.
        assertEquals("10001", details.getStringExtra("groupId"));
        return Robolectric.buildActivity(ChatDetailsActivity.class, details).setup().get();
    }

    @Test
    public void muteAndPinTheChat() {
        ChatDetailsActivity details = detailsOfChatWith张三();
        tap(details, R.id.rl_switch_block_groupmsg);
        Backend.await("the muted icon", 20, () -> details.findViewById(R.id.iv_switch_block_groupmsg).getVisibility() == View.VISIBLE);
        // Muting is stored on the server record of the signed-in user 10002, as a list of muted
        // chat ids.
        assertEquals(List.of("10001"), StubServer.find("users", "ssn", "10002").get("muted"));
        tap(details, R.id.rl_switch_block_groupmsg);
        Backend.await("the unmuted icon", 20, () -> details.findViewById(R.id.iv_switch_unblock_groupmsg).getVisibility() == View.VISIBLE);
        // Unmuting removes the id and leaves an empty list, not a missing field.
        assertEquals(List.of(), StubServer.find("users", "ssn", "10002").get("muted"));

        tap(details, R.id.rl_switch_top_groupmsg);
        assertEquals(View.VISIBLE, details.findViewById(R.id.iv_switch_block_top).getVisibility());
        // Pinning is kept locally in the conversation's ext field as "1", so no server wait is
        // needed.
        assertEquals("1", EMClient.getInstance().chatManager().getConversation("10001").getExtField());
    }
}
