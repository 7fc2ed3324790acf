/*
 * Tests the member grid of a group chat. It is reached by signing in as 10002, having 10001 post
 * in the group, then opening that conversation and its menu. When the stub server makes the
 * signed-in user the owner, the grid ends with an add cell and a minus cell. One test removes a
 * member through delete mode and a confirm dialog; another adds one through the contact picker and
 * passes its result back. Each change is checked first in the server's members list and then in
 * the grid.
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

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.easemob.chatuidemo.activity.ChatActivity;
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
import org.robolectric.shadows.ShadowDialog;

/** The member grid of a group, reached from the group's chat menu. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersActivityTest {

    /**
     * Id of the group held by the stub server; other tests reuse it to find the group and its
     * conversation.
     */
    public static final String GROUP = "1765000000001";

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /** Signed in as 李四; 张三 writes in the group 技术部周会; its chat opened from the list, then its menu. */
    static GroupMembersActivity membersOfTheGroup() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        send("10001", GROUP, "GroupChat", "周会改到三点");
        ListView list = entrance.findViewById(R.id.list);
        Backend.await("the group's conversation", 20, () -> shows(list, "技术部周会"));
        tapRow(list, "技术部周会");
        Intent open = next(entrance);
        // The row for a group conversation starts the chat with chatType 2.
        assertEquals(2, open.getIntExtra("chatType", 0));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        tap(chat, R.id.titlebar_img_menu);
        // The group chat's menu starts the members screen, while a one-to-one chat's menu starts
        // the details screen.
        return Robolectric.buildActivity(GroupMembersActivity.class, next(chat)).setup().get();
    }

    static View cellShowing(GridView grid, String name) {
        // Only the grid's current child views are searched, so the member must be laid out. The
        // avatar button, which takes the click, is returned.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (shows(grid.getChildAt(i), name)) return grid.getChildAt(i).findViewById(R.id.button_avatar);
        }
        throw new AssertionError("no cell shows " + name);
    }

    public static void press(View root, String text) {
        // Walks the whole view tree and clicks every Button whose text matches, not just the
        // first. It does nothing when none matches.
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) press(((ViewGroup) root).getChildAt(i), text);
        }
    }

    @Test
    public void theOwnerRemovesAMember() {
        // Making 10002, the signed-in user, the owner is what brings the add and minus cells.
        StubServer.find("groups", "groupid", GROUP).put("owner", "10002");
        GroupMembersActivity members = membersOfTheGroup();
        GridView grid = members.findViewById(R.id.gridview);
        // The test waits for both names so the grid is filled before the last cell is taken.
        Backend.await("the members", 20, () -> shows(grid, "赵六") && shows(grid, "张三"));
        // the last cell is the owner's minus button: delete mode, then a member
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.button_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In delete mode, tapping a member's avatar asks for confirmation in a dialog.
        cellShowing(grid, "赵六").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        press(confirm.getWindow().getDecorView(), "确定");
        // After the removal the server's list must be exactly 10001 and 10002, in that order.
        Backend.await("赵六 removed", 20, () -> List.of("10001", "10002").equals(StubServer.find("groups", "groupid", GROUP).get("members")));
        Backend.await("赵六 gone", 20, () -> !shows(grid, "赵六"));
    }

    @Test
    public void theOwnerAddsAMemberThroughThePicker() {
        StubServer.find("groups", "groupid", GROUP).put("owner", "10002");
        GroupMembersActivity members = membersOfTheGroup();
        GridView grid = members.findViewById(R.id.gridview);
        Backend.await("the members", 20, () -> shows(grid, "赵六"));
        // the owner's last two cells: add, then minus
        grid.getChildAt(grid.getChildCount() - 2).findViewById(R.id.button_avatar).performClick();
        // The add cell starts the picker for a result. Its intent is taken from the for-result
        // queue and used again to return the result.
        android.content.Intent pick = shadowOf(members).getNextStartedActivityForResult().intent;
        GroupPickContactsActivity picker = Robolectric.buildActivity(GroupPickContactsActivity.class, pick).setup().get();
        ListView found = picker.findViewById(R.id.search_chat_view_list);
        Backend.await("my contacts", 20, () -> shows(found, "张三"));
        android.widget.EditText query = picker.findViewById(R.id.query);
        query.setText("王五");
        // Setting the text and then sending the search editor action runs the picker's query for
        // 王五.
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Backend.await("王五 found", 20, () -> shows(found, "王五"));
        GroupPickContactsActivityTest.pick(found, "王五");
        tap(picker, R.id.btn_chat);
        // The picker's result is passed back by hand, and that is what triggers the add on the
        // server.
        shadowOf(members).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The list is compared in order, so the server must keep the members in exactly this
        // sequence.
        Backend.await("王五 added", 20, () -> List.of("10001", "10002", "10004", "10003").equals(StubServer.find("groups", "groupid", GROUP).get("members")));
        Backend.await("王五 in the grid", 20, () -> shows(grid, "王五"));
    }

    @Test
    public void aMemberWhoIsNotTheOwnerGetsNoAddOrRemoveButtons() {
        GroupMembersActivity members = membersOfTheGroup();
        GridView grid = members.findViewById(R.id.gridview);
        Backend.await("the members", 20, () -> shows(grid, "赵六"));
        int visible = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only visible cells are counted, because hidden cells can stay in the grid. The total
            // must equal 3 + 1, with no add or minus cells among them.
            if (grid.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
        }
        assertEquals(3 + 1, visible);
    }
}
