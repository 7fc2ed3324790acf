/*
 * Tests the contact picker opened from a one-to-one chat's details screen. The test searches for a
 * further contact, picks that row and taps the chat button. It then checks the chat intent that
 * was started, the group row the stub server stored, and that the chat client learns of the new
 * group. The pick helper finds a list row by its shown text and clicks a view inside it, and it
 * fails the test if no row matches.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.hyphenate.chat.EMClient;
import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.SignedIn;

import java.util.List;
import java.util.Map;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact picker that makes a group of a chat with one person and more people. */
@RunWith(RobolectricTestRunner.class)
public class GroupPickContactsActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /** Taps the row of the picker's list that shows the name. */
    static void pick(ListView list, String name) {
        // Only rows currently laid out as children are searched, so a name that is scrolled out of
        // view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                // Clicks the inner R.id.ll view rather than the row itself, and returns at the
                // first match, so with duplicate names only the upper row is picked.
                list.getChildAt(i).findViewById(R.id.ll).performClick();
                return;
            }
        }
        throw new AssertionError("no row shows " + name);
    }

    @Test
    public void addPeopleToAChatMakesAGroupAndOpensIt() {
        ChatDetailsActivity details = ChatDetailsActivityTest.detailsOfChatWith张三();
        tap(details, R.id.button_add);
        GroupPickContactsActivity picker = Robolectric.buildActivity(GroupPickContactsActivity.class, next(details)).setup().get();
        ListView list = picker.findViewById(R.id.search_chat_view_list);
        Backend.await("my contacts", 20, () -> shows(list, "张三"));
        EditText query = picker.findViewById(R.id.query);
        query.setText("王五");
        // Sends the search action after setting the text, as the keyboard's search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backend.await("王五 found", 20, () -> shows(list, "王五"));
        pick(list, "王五");
        // The chat button's label must start with 聊天 once someone is picked; only its prefix is
        // checked.
        assertTrue(((TextView) picker.findViewById(R.id.btn_chat)).getText().toString().startsWith("聊天"));
        tap(picker, R.id.btn_chat);
        Intent chat = next(picker);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Reading the extra with a default of 0 makes a missing chat type fail the comparison with
        // 2.
        assertEquals(2, chat.getIntExtra("chatType", 0));
        String groupId = chat.getStringExtra("groupId");
        Map<String, Object> group = StubServer.find("groups", "groupid", groupId);
        assertEquals("10002", group.get("owner"));
        // The order of the member ids is part of the check, with the owner's id first.
        assertEquals(List.of("10002", "10001", "10003"), group.get("members"));
        // The group reaches the chat client after the intent is already started, so the test polls
        // for it rather than asserting at once.
        Backend.await("the group at the chat client", 20, () -> EMClient.getInstance().groupManager().getGroup(groupId) != null);
    }
}
