/*
 * Tests of the message tab for a signed-in user. The list fills from the server's messages table,
 * and tapping a row opens BrowserActivity with that group's directUrl. Row buttons hide and pin
 * messages, with each change checked both in the list and on the StubServer row, and a fresh start
 * is expected to list the pinned message first. A user with no messages gets an empty list with
 * the error layout gone, while a stopped server gives the error layout and a toast. titles reads
 * what the list shows, and message reads the server row the assertions compare against.
 */
package com.sina.merp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.data.MessageItem;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.view.widget.common.EmptyLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Titles come out in the iteration order of the map that MainScreen.items returns, and the
     * assertions compare that order with the expected row order.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (MessageItem item : MainScreen.items(list, MessageItem.class).values()) out.add(item.getImTitle());
        return out;
    }

    /**
     * Scans the messages table for the row with this groupId, comparing through Number.longValue
     * so an Integer or a Long stored value both match. A missing group throws an AssertionError
     * naming the id, rather than leaving a null for the caller.
     */
    private static Map<String, Object> message(long groupId) {
        for (Map<String, Object> m : StubServer.table("messages")) {
            if (((Number) m.get("groupId")).longValue() == groupId) return m;
        }
        throw new AssertionError("no message group " + groupId);
    }

    /** Taps a button of the row at position (the adapter's own row view). */
    private static void tapRow(ListView list, int position, int button) {
        // The click goes to a freshly built row view for that position, not to a row on screen, so
        // it works whether or not the row is laid out.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
    }

    @Test
    public void listsTheMessagesAndOpensOne() {
        SignedIn.as("13800000001", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_MESSAGE);
        ListView list = (ListView) entrance.findViewById(R.id.imview_list);
        Backend.await("the messages", 20, () -> titles(list).size() == 3);
        assertEquals(List.of("审批提醒", "行政通知", "薪资"), titles(list));

        MainScreen.drain(entrance);
        Map.Entry<Integer, MessageItem> first = MainScreen.items(list, MessageItem.class).entrySet().iterator().next();
        // The first key of the items map is the adapter position of the first message; the
        // assertion below expects it to be group 5001.
        list.performItemClick(null, first.getKey(), 0);
        Intent web = MainScreen.nextStarted(entrance, 5);
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(message(5001).get("directUrl"), web.getStringExtra("url"));
    }

    @Test
    public void hidesAndPinsAMessage() {
        SignedIn.as("13800000001", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_MESSAGE);
        ListView list = (ListView) entrance.findViewById(R.id.imview_list);
        Backend.await("the messages", 20, () -> titles(list).size() == 3);

        // The key at index 1 is the second listed message. Tapping its holder button hides it, and
        // the server row for group 5002 must then carry hidden = true.
        int second = new ArrayList<>(MainScreen.items(list, MessageItem.class).keySet()).get(1);
        tapRow(list, second, R.id.holder);
        Backend.await("the hidden message", 10, () -> titles(list).equals(List.of("审批提醒", "薪资")));
        assertEquals(true, message(5002).get("hidden"));

        // After the hide only two rows remain, so index 1 is now the last message, group 5003,
        // which front_holder pins.
        int last = new ArrayList<>(MainScreen.items(list, MessageItem.class).keySet()).get(1);
        tapRow(list, last, R.id.front_holder);
        Backend.await("the pinned message", 10, () -> Boolean.TRUE.equals(message(5003).get("bTop")));
        Backend.await("the pin shown", 10, () -> MainScreen.items(list, MessageItem.class).values().stream()
                .anyMatch(m -> m.getImTitle().equals("薪资") && m.isbTop()));
        // a new start lists the pinned message first
        Entrance again = MainScreen.open(Entrance.TAB_MESSAGE);
        ListView list2 = (ListView) again.findViewById(R.id.imview_list);
        Backend.await("the messages again", 20, () -> titles(list2).equals(List.of("薪资", "审批提醒")));
    }

    @Test
    public void noMessagesLeavesTheListEmptyAndAServerFailureShowsTheError() {
        // This account has no messages; the error layout going to GONE shows the empty reply was
        // handled as an empty list rather than as an error.
        SignedIn.as("13800000003", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_MESSAGE);
        EmptyLayout error = (EmptyLayout) entrance.findViewById(R.id.error_layout);
        ListView list = (ListView) entrance.findViewById(R.id.imview_list);
        Backend.await("the empty reply", 20, () -> error.getVisibility() == android.view.View.GONE);
        assertTrue(titles(list).isEmpty());

        // With the server stopped, the next start's request fails, which brings up the load error
        // and the failure toast.
        StubServer.stop();
        Entrance again = MainScreen.open(Entrance.TAB_MESSAGE);
        EmptyLayout error2 = (EmptyLayout) again.findViewById(R.id.error_layout);
        Backend.await("the error", 20, error2::isLoadError);
        assertEquals("获取数据失败", MainScreen.toast());
    }
}
