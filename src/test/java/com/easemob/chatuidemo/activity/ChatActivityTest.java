/*
 * Drives the chat screen of a signed-in user talking to user 10001. It covers a picture chosen in
 * the gallery, a contact's card, picking a member after typing "@" in a group chat, and a text
 * that fails because the server has stopped. Whenever the chat starts another screen for a result,
 * the test builds that screen from the recorded intent and drives it. answer then passes that
 * screen's result back to the chat. Photos is registered as the media store, so the gallery lists
 * the files of a cache directory.
 */
package com.easemob.chatuidemo.activity;

import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.signedIn;
import static com.easemob.chatuidemo.activity.ChatAllHistoryFragmentTest.tapRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static com.sina.merp.vdun.controller.VDunControllerTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.ForwardMessageActivity;
import com.sina.merp.sub_activity.GroupMembersActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import merpserver.ChatRoutes;
import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The chat screen, signed in as 李四: pictures from the gallery, a contact's card, "@" in a group, a failed send. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /** The device's media store: the pictures of the directory it is given, with their MIME types from their names. */
    public static class Photos extends ContentProvider {
        /**
         * Must be set before the provider is queried.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                String mime = files[i].getName().endsWith(".png") ? "image/png" : "text/plain";
                if (!Arrays.asList(args).contains(mime)) continue;
                rows.addRow(new Object[]{i, files[i].getPath(), files[i].length(), files[i].getName()});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Signs in, then opens the chat with user 10001 by its userId and nickName extras; setup takes
     * the activity through to resumed.
     */
    static ChatActivity chatWith张三() {
        signedIn();
        Intent open = new Intent().putExtra("userId", "10001").putExtra("nickName", "张三");
        return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
    }

    /** What the screen started for a result is run, and its result handed back. */
    static void answer(ChatActivity chat, ShadowActivity.IntentForResult started, Activity screen) {
        // The result is delivered against the intent the chat started with, so the chat's
        // onActivityResult sees its own request; the code and data come from whatever the other
        // screen set before finishing.
        shadowOf(chat).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void aPicturePickedInTheGalleryReachesTheOtherUser() throws IOException {
        Photos.dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        Photos.dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(Photos.dir, "lunch.png"))) {
            // A file starting with the PNG signature bytes and a .txt file; only the PNG passes
            // the provider's type filter, which is why the grid waits for exactly one child.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        new File(Photos.dir, "notes.txt").createNewFile();
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        ChatActivity chat = chatWith张三();
        tap(chat, R.id.btn_picture);
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler_gallery);
        Backend.await("the gallery", 10, () -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.img_gallery_item).performClick();
        // After one picture is selected the send button counts 1 of at most 9.
        assertEquals("发送(1/9)", ((android.widget.TextView) gallery.findViewById(R.id.tv_send)).getText().toString());
        tap(gallery, R.id.tv_send);
        answer(chat, started, gallery);
        // Read right after the result is handed back, so the last message of conversation 10001 is
        // the picture just sent.
        EMMessage sent = EMClient.getInstance().chatManager().getConversation("10001").getLastMessage();
        assertEquals(EMMessage.Type.IMAGE, sent.getType());
        Backend.await("the picture sent", 10, () -> sent.status() == EMMessage.Status.SUCCESS);
        assertTrue(((EMImageMessageBody) sent.getBody()).getRemoteUrl().startsWith("http://api.example/hx/chat_file?id="));
        // The server's event log for 10001 must mention the picked file's name.
        assertTrue(ChatRoutes.takeEvents("10001").toString().contains("lunch.png"));
    }

    @Test
    public void sendAContactsCard() {
        ChatActivity chat = chatWith张三();
        tap(chat, R.id.btn_card);
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ForwardMessageActivity.class.getName(), started.intent.getComponent().getClassName());
        ForwardMessageActivity picker = Robolectric.buildActivity(ForwardMessageActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.search_chat_view_list);
        Backend.await("my contacts", 20, () -> shows(list, "张三"));
        // Clicks the ll view of each row that shows the contact's name; a confirmation dialog then
        // opens and is accepted.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), "张三")) list.getChildAt(i).findViewById(R.id.ll).performClick();
        }
        GroupMembersActivityTest.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        answer(chat, started, picker);
        EMMessage card = EMClient.getInstance().chatManager().getConversation("10001").getLastMessage();
        // The card message points at user 10001, the same user the chat is with.
        assertEquals("card", card.getStringAttribute("msg_type", ""));
        assertEquals("10001", card.getStringAttribute("id", ""));
        Backend.await("the card shown", 10, () -> shows(chat.getListView(), "[名片]张三"));
    }

    @Test
    public void atInAGroupChatNamesTheMemberPicked() {
        signedIn();
        // The group must be known to the chat client before the group chat opens.
        Backend.await("the group at the chat client", 20,
                () -> EMClient.getInstance().groupManager().getGroup(GroupMembersActivityTest.GROUP) != null);
        Intent open = new Intent().putExtra("chatType", 2).putExtra("groupId", GroupMembersActivityTest.GROUP);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        EditText input = chat.findViewById(R.id.et_sendmessage);
        // The text is set and the cursor is put at its end, so the appended "@" follows it and
        // makes the chat start the member picker.
        input.setText("请");
        input.setSelection(1);
        input.append("@");
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(GroupMembersActivityTest.GROUP, started.intent.getStringExtra("groupId"));
        PickContactNoCheckboxActivity pick = Robolectric.buildActivity(PickContactNoCheckboxActivity.class, started.intent).setup().get();
        ListView list = pick.findViewById(R.id.list);
        Backend.await("the members", 20, () -> shows(list, "赵六"));
        // The signed-in user is not offered as a member to pick.
        assertTrue(!shows(list, "李四"));
        tapRow(list, "赵六");
        answer(chat, started, pick);
        // The picked member is written after "@" with a trailing space: "请" becomes "请@赵六 ".
        assertEquals("请@赵六 ", input.getText().toString());
    }

    @Test
    public void aTextTheServerDoesNotTakeIsMarkedFailed() {
        ChatActivity chat = chatWith张三();
        // The server stops after the chat has opened, so sending is what fails, and the message
        // ends in FAIL with a toast.
        StubServer.stop();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("收到");
        tap(chat, R.id.btn_send);
        EMMessage sent = EMClient.getInstance().chatManager().getConversation("10001").getLastMessage();
        Backend.await("the send failed", 20, () -> sent.status() == EMMessage.Status.FAIL);
        assertEquals("发送失败", toast());
    }
}
