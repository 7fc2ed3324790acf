/*
 * Drives a chat from its details screen into message search and then into the history screen. The
 * test sends two texts into the chat and waits until both are stored. It types a query that
 * matches only the first text, taps that row, and builds the history activity from the intent the
 * search started.
 */
package com.easemob.chatuidemo.activity;

import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.send;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.tapRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.ChatDetailsActivity;
import com.sina.merp.sub_activity.ChatDetailsActivityTest;
import com.sina.merp.sub_activity.GroupSearchMessageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat history opened at a message found by the chat's message search. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    @Test
    public void aFoundMessageOpensTheHistoryAtIt() {
        ChatDetailsActivity details = ChatDetailsActivityTest.detailsOfChatWith张三();
        send("10001", "10002", "Chat", "预算表发你了");
        send("10001", "10002", "Chat", "收到请回复");
        // Three is the two texts just sent plus one message the chat already holds.
        Backend.await("the two texts", 20, () -> EMClient.getInstance().chatManager().getConversation("10001").getAllMsgCount() == 3);
        tap(details, R.id.rl_search_id);
        GroupSearchMessageActivity search = Robolectric.buildActivity(GroupSearchMessageActivity.class, next(details)).setup().get();
        ((EditText) search.findViewById(R.id.query)).setText("预算");
        ListView found = search.findViewById(R.id.list);
        Backend.await("the found text", 10, () -> shows(found, "预算表发你了"));
        tapRow(found, "预算表发你了");
        Intent open = next(search);
        assertEquals(ChatHistoryActivity.class.getName(), open.getComponent().getClassName());
        ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class, open).setup().get();
        ListView list = history.findViewById(R.id.list);
        Backend.await("the history", 10, () -> shows(list, "预算表发你了"));
        // The history shows the earlier message and not the later text, so it is loaded up to the
        // found message and not to the end of the chat.
        assertTrue(shows(list, "你好"));
        assertFalse(shows(list, "收到请回复"));
    }
}
