/*
 * Tests the contact picker opened from the chat tab's menu. openPicker signs in, switches to the
 * chat tab, taps the menu icon and builds the SimpleBackActivity it starts. Picking a person and
 * tapping chat starts ChatActivity with that user's id and nickname. The group entry leads to
 * GroupsActivity, where a row starts a group ChatActivity. With the chat client logged out, the
 * menu shows a connection toast and no picker is started. Each test starts from
 * SignedIn.newProcess.
 */
package com.sina.merp.view.fragment;

import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.signedIn;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.tapRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static com.sina.merp.vdun.controller.VDunControllerTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.hyphenate.chat.EMClient;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.SimpleBackActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starting a chat from the conversation tab's menu: the contact picker (SponsorChatFragment). */
@RunWith(RobolectricTestRunner.class)
public class SponsorChatFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /** Chat tab's menu icon, as the user opens the contact picker. */
    private static SimpleBackActivity openPicker() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        entrance.getCurrentFragment().getView().findViewById(R.id.titlebar_img_menu).performClick();
        // Idling the main looper runs the work queued by the click, so next(entrance) finds the
        // intent the click started.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(SimpleBackActivity.class, next(entrance)).setup().get();
    }

    @Test
    public void pickOnePersonAndChat() {
        SimpleBackActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.search_chat_view_list);
        Backend.await("my contacts", 20, () -> shows(list, "张三"));
        // Walks the rows currently on screen rather than the adapter, and clicks the selectable
        // area of the row that shows the wanted name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), "张三")) list.getChildAt(i).findViewById(R.id.ll).performClick();
        }
        tap(picker, R.id.btn_chat);
        Intent chat = next(picker);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the picked person's user id and display name as extras.
        assertEquals("10001", chat.getStringExtra("userId"));
        assertEquals("张三", chat.getStringExtra("nickName"));
    }

    @Test
    public void myGroupsListedAndOneOpened() {
        SimpleBackActivity picker = openPicker();
        tap(picker, R.id.select_group_layout);
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, next(picker)).setup().get();
        ListView list = groups.findViewById(R.id.list);
        Backend.await("my groups", 20, () -> shows(list, "技术部周会"));
        tapRow(list, "技术部周会");
        Intent chat = next(groups);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The intent carries chatType 2 together with the group's id, and the group id is compared
        // as a String.
        assertEquals(2, chat.getIntExtra("chatType", 0));
        assertEquals("1765000000001", chat.getStringExtra("groupId"));
    }

    @Test
    public void theMenuSaysSoWhenTheChatServerIsNotConnected() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        // Logging out of the chat client before the menu tap is what puts the tab in the
        // not-connected state.
        EMClient.getInstance().logout(true);
        entrance.getCurrentFragment().getView().findViewById(R.id.titlebar_img_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second idle runs any work that the first pass queued, so the toast is in place
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("服务器连接异常", toast());
        // Drains every intent the entrance started and fails if any of them is the picker's
        // SimpleBackActivity.
        for (Intent started; (started = shadowOf(entrance).getNextStartedActivity()) != null; ) {
            assertFalse(SimpleBackActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
