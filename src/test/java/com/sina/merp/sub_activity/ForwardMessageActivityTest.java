/*
 * Follows a shared link from the recent-messages screen to a group. The test waits until the chat
 * client knows the group, builds RecentMessageActivity with the browser's share extras and opens
 * the contact picker. From the picker it opens the group list for a result, taps the group and
 * confirms the dialog. It then feeds the group list's result back to the picker, which must
 * finish, and builds the chat that was started, waiting until the link is the group conversation's
 * last message.
 */
package com.sina.merp.sub_activity;

import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.signedIn;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.tapRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.GroupsActivity;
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
import org.robolectric.shadows.ShadowDialog;

/** Sharing a link to one of my groups: recent chats, the contact picker, its group list. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessageActivityTest {

    /**
     * The link text must arrive unchanged as the body of the group's last text message.
     */
    static final String LINK = "https://gateway.example/portal.example/news/1";

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    @Test
    public void shareALinkToAGroupAndThePickerCloses() {
        Entrance entrance = signedIn();
        // The client must know the group before the group list can show it.
        Backend.await("my groups at the chat client", 20,
                () -> EMClient.getInstance().groupManager().getGroup(GroupMembersActivityTest.GROUP) != null);
        // what the browser's share menu starts
        Intent share = new Intent(entrance, RecentMessageActivity.class).putExtra("forward_msg_id", "-1")
                .putExtra("shareLink", LINK).putExtra("share", false);
        // These extras match the ones the browser's chat button sends, and shareLink carries the
        // text that is sent later.
        RecentMessageActivity recent = Robolectric.buildActivity(RecentMessageActivity.class, share).setup().get();
        tap(recent, R.id.tv_create);
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, next(recent)).setup().get();
        tap(forward, R.id.select_group_layout);
        // The group list is started for a result, so its intent comes from the for-result queue.
        Intent groupsIntent = shadowOf(forward).getNextStartedActivityForResult().intent;
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, groupsIntent).setup().get();
        ListView list = groups.findViewById(R.id.list);
        Backend.await("my groups", 20, () -> shows(list, "技术部周会"));
        tapRow(list, "技术部周会");
        // Confirms the send by pressing the dialog's OK button.
        GroupMembersActivityTest.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        Intent chat = next(groups);
        assertEquals(GroupMembersActivityTest.GROUP, chat.getStringExtra("groupId"));
        // Robolectric does not pass results between separately built activities, so the group
        // list's result is handed to the picker by hand.
        shadowOf(forward).receiveResult(groupsIntent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        assertTrue(forward.isFinishing());
        // The link shows up in the conversation only after the chat activity is built from this
        // intent, so the build comes before the wait.
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        Backend.await("the link in the group", 10, () -> LINK.equals(((EMTextMessageBody) EMClient.getInstance()
                .chatManager().getConversation(GroupMembersActivityTest.GROUP).getLastMessage().getBody()).getMessage()));
    }
}
