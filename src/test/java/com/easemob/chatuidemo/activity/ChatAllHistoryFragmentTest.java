/*
 * Tests the conversation list on the chat tab after a full signed-in start as user 10002. Messages
 * from other users reach it through the server's chat_send route. signedIn resets static state,
 * binds the device, signs in, and runs AppStart and Entrance. It then waits for the chat
 * connection, fetches the proxy token and clears the activities recorded as started.
 * ChatActivityTest reuses signedIn and tapRow. The tests cover how an incoming conversation shows,
 * opening and replying, search across a refresh, a sender missing from the directory, and deleting
 * a conversation.
 */
package com.easemob.chatuidemo.activity;

import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;
import com.hyphenate.chat.EMClient;
import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.vdun.controller.VDunControllerTest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The conversation list (the chat tab), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ChatAllHistoryFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /** A signed-in start of 李四 (10002) up to the main screen, once the chat sign-in is through. */
    public static Entrance signedIn() {
        // a new process has no proxy token yet (the flag is static)
        com.sina.merp.config.Url.bRequestToken = false;
        // and opens the main screen on Home (the tab is static too; an earlier test may have left another)
        Entrance.setAtyIndicator(Entrance.TAB_HOME);
        // Binds the device as on a first start, then sets the credentials the sign-in uses.
        VDunControllerTest.firstStartToBind();
        SignedIn.as("13800000002", "123456");
        Activity start = Robolectric.buildActivity(AppStart.class).setup().get();
        // AppStart's next started intent opens Entrance, which is built from it so that it gets
        // the same extras.
        Intent main = next(start);
        Entrance entrance = Robolectric.buildActivity(Entrance.class, main).setup().get();
        // Waits up to 20 s for the chat client to report a connection.
        Backend.await("the chat sign-in", 20, () -> EMClient.getInstance().isConnected());
        proxyToken();
        // the lock screen the start shows is not what these tests open next
        while (shadowOf(entrance).getNextStartedActivity() != null) ;
        return entrance;
    }

    /** The proxy token the contact and group requests go out with, fetched as the app does after its lock screen. */
    static void proxyToken() {
        // Makes up to 10 requests. Each request waits up to 2 s while the main looper advances in
        // 100 ms steps with 20 ms of real sleep between steps. The loop stops once the success
        // callback sets the flag. A failed request does nothing and just runs out its wait, so the
        // worst case is about 20 s before the assert fails.
        for (int i = 0; i < 10 && !com.sina.merp.config.Url.bRequestToken; i++) {
            com.sina.merp.view.widget.web.logical.ProxyController.requestToken(new com.sina.merp.view.widget.web.logical.ProxyController.Callback() {
                @Override
                public void call() {
                    com.sina.merp.config.Url.bRequestToken = true;
                }

                @Override
                public void callFailed() {
                }
            });
            long end = System.currentTimeMillis() + 2000;
            while (!com.sina.merp.config.Url.bRequestToken && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertTrue("no proxy token", com.sina.merp.config.Url.bRequestToken);
    }

    /** Another user's chat client sends a text through the stand-in chat server (chatType Chat or GroupChat). */
    public static void send(String from, String to, String chatType, String text) {
        try {
            // The sender's chat password comes from the im_pwd field of its users row, found by
            // ssn, and is URL-encoded into the query.
            String pwd = String.valueOf(merpserver.StubServer.find("users", "ssn", from).get("im_pwd"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/hx/chat_send?ssn=" + from + "&pwd="
                    + URLEncoder.encode(pwd, "UTF-8")).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The JSON body names the receiver, the chat type, type TXT and the text.
                out.write(new org.json.JSONObject().put("to", to).put("chatType", chatType).put("type", "TXT")
                        .put("text", text).toString().getBytes("UTF-8"));
            }
            // Opening the response stream completes the request; any status but 200, or any I/O or
            // JSON error, fails the test.
            try (InputStream in = c.getInputStream()) {
                assertEquals(200, c.getResponseCode());
            }
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void incomingMessageShowsWithItsNameAndCountsUnread() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        send("10001", "10002", "Chat", "明天开会");
        ListView list = entrance.findViewById(R.id.list);
        Backend.await("the conversation with 张三", 20, () -> shows(list, "张三") && shows(list, "明天开会"));
        // One message from one sender gives an unread badge of "1".
        assertEquals("1", ((TextView) entrance.findViewById(R.id.entrance_unread)).getText().toString());
    }

    /** The row of the list that shows the text, tapped as a user taps it. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                // Only visible children are searched, and the adapter position is the first
                // visible position plus the child index. For example, if the first visible
                // position is 3, child 1 is position 4. The click goes through performItemClick
                // with that position's item id, then the main looper runs the handlers.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void openConversationSendTextAndSeeIt() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        send("10001", "10002", "Chat", "在吗");
        ListView list = entrance.findViewById(R.id.list);
        Backend.await("the conversation with 张三", 20, () -> shows(list, "张三"));
        tapRow(list, "张三");
        // Tapping the row started ChatActivity for user 10001; building it from that intent opens
        // the same conversation.
        Intent open = next(entrance);
        assertEquals("10001", open.getStringExtra("userId"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertTrue(shows(chat.getListView(), "在吗"));
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("在的");
        tap(chat, R.id.btn_send);
        Backend.await("the sent text", 10, () -> shows(chat.getListView(), "在的"));
        assertEquals("在的", ((com.hyphenate.chat.EMTextMessageBody) EMClient.getInstance().chatManager()
                .getConversation("10001").getLastMessage().getBody()).getMessage());
        // the chat server passes it on to 张三
        Backend.await("the text sent", 10, () -> EMClient.getInstance().chatManager().getConversation("10001")
                .getLastMessage().status() == com.hyphenate.chat.EMMessage.Status.SUCCESS);
        // The reply must reach the server's event log for 10001 once it has been sent.
        assertTrue(merpserver.ChatRoutes.takeEvents("10001").toString().contains("在的"));
    }

    @Test
    public void searchFindsConversationsByNameHoldsThroughARefreshAndSaysWhenNoneMatch() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        send("10001", "10002", "Chat", "你好");
        send("10004", "10002", "Chat", "报销单");
        ListView list = entrance.findViewById(R.id.list);
        // Waits for both senders' rows and the notice row.
        Backend.await("both conversations and the notice", 20,
                () -> shows(list, "张三") && shows(list, "赵六") && shows(list, "采购"));
        // the notice's date is shown, not its raw seconds
        assertFalse(shows(list, "1765900800"));
        EditText query = entrance.findViewById(R.id.query);
        // The query matches only the name of user 10004, so the row of user 10001 must drop out.
        query.setText("赵");
        Backend.await("the search result", 10, () -> shows(list, "赵六") && !shows(list, "张三"));
        // 王五's message refreshes the list during the search
        send("10003", "10002", "Chat", "在吗");
        // Waits until the adapter's user list includes the new sender; the search filter still
        // holds, so that sender's row stays hidden.
        Backend.await("the refresh with 王五", 20, () -> ChatAllHistoryAdapter.getChatUserList().stream()
                .anyMatch(u -> "王五".equals(u.getNickName())));
        assertTrue(shows(list, "赵六") && !shows(list, "张三") && !shows(list, "王五"));
        // A query that matches no name empties the list and shows error_tv.
        query.setText("钱");
        Backend.await("no result", 10, () -> !shows(list, "赵六"));
        assertEquals(View.VISIBLE, entrance.findViewById(R.id.error_tv).getVisibility());
        // Clearing the search brings back every row; the oldest conversation, with 10001, is below
        // the fold and appears after scrolling by one list height.
        tap(entrance, R.id.search_clear);
        Backend.await("every conversation", 10, () -> shows(list, "采购") && shows(list, "王五") && shows(list, "赵六"));
        list.scrollListBy(list.getHeight());
        Backend.await("张三 further down", 10, () -> shows(list, "张三"));
    }

    @Test
    public void aConversationWithSomeoneLeftOutOfTheDirectoryKeepsTheRowsBelowIt() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        send("10001", "10002", "Chat", "你好");
        ListView list = entrance.findViewById(R.id.list);
        Backend.await("the conversation with 张三", 20, () -> shows(list, "张三"));
        // 王五 writes, then leaves the directory before the list asks for his name; his row comes first
        send("10003", "10002", "Chat", "我已离职");
        // Removes user 10003 from the directory table right after the message is sent, so the
        // later lookup of that user's name finds nothing.
        merpserver.StubServer.table("users").remove(merpserver.StubServer.find("users", "ssn", "10003"));
        Backend.await("both conversations", 20, () -> shows(list, "我已离职") && shows(list, "张三"));
        // a finger lands on 张三's row, the last one, below the rows that the directory knows
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Delivers an ACTION_DOWN at the centre of the row before the click, so the list has a
            // touch on that row. The opened chat must then carry that row's user and nickname.
            if (shows(row, "张三")) list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                    android.view.MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        }
        tapRow(list, "张三");
        Intent open = next(entrance);
        assertEquals("10001", open.getStringExtra("userId"));
        assertEquals("张三", open.getStringExtra("nickName"));
    }

    @Test
    public void deleteRemovesTheConversation() {
        Entrance entrance = signedIn();
        tap(entrance, R.id.entrance_tab_chat);
        send("10001", "10002", "Chat", "你好");
        ListView list = entrance.findViewById(R.id.list);
        Backend.await("the conversation with 张三", 20, () -> shows(list, "张三"));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicking a row's holder view deletes the conversation: the row goes away, the chat
            // client no longer has it, and the unread badge is hidden.
            if (shows(list.getChildAt(i), "张三")) list.getChildAt(i).findViewById(R.id.holder).performClick();
        }
        Backend.await("the row gone", 20, () -> !shows(list, "张三"));
        assertNull(EMClient.getInstance().chatManager().getConversation("10001"));
        assertTrue(((TextView) entrance.findViewById(R.id.entrance_unread)).getVisibility() != View.VISIBLE);
    }
}
