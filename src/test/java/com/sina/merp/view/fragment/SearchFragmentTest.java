/*
 * Tests the contacts tab for a signed-in user. The list shows the user's two contacts, tapping one
 * opens BrowserActivity on that person's detail URL, and two taps on the row's holder button
 * remove it. The removal is checked both in the list and in the server's contacts table. With the
 * server stopped, the same two taps leave both contacts listed. names reads the list's
 * SearchPersonItem names, and contacts counts the server rows owned by a given id.
 */
package com.sina.merp.view.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.sub_activity.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (SearchPersonItem item : MainScreen.items(list, SearchPersonItem.class).values()) out.add(item.getPersonName());
        return out;
    }

    /**
     * Counts rows of the contacts table whose owner equals the argument; owner is compared as a
     * String, so an owner stored as a number would not be counted.
     */
    private static int contacts(String owner) {
        int n = 0;
        for (java.util.Map<String, Object> c : StubServer.table("contacts")) if (owner.equals(c.get("owner"))) n++;
        return n;
    }

    @Test
    public void listsMyContactsOpensOneAndRemovesOne() {
        SignedIn.as("13800000001", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_CONTACTS);
        ListView list = (ListView) entrance.findViewById(R.id.searchview_list);
        Backend.await("my contacts", 20, () -> names(list).size() == 2);
        assertEquals(List.of("李四", "王五"), names(list));

        MainScreen.drain(entrance);
        int first = MainScreen.items(list, SearchPersonItem.class).keySet().iterator().next();
        list.performItemClick(null, first, 0);
        Intent person = MainScreen.nextStarted(entrance, 5);
        assertEquals(BrowserActivity.class.getName(), person.getComponent().getClassName());
        // The detail URL ends with the tapped contact's ssn, 10002, which is the first listed
        // person.
        assertEquals(true, person.getStringExtra("url").endsWith("se-detail?ssn=10002"));

        // the first tap asks to confirm, the second removes
        list.getAdapter().getView(first, null, list).findViewById(R.id.holder).performClick();
        list.getAdapter().getView(first, null, list).findViewById(R.id.holder).performClick();
        Backend.await("the removal", 10, () -> names(list).equals(List.of("王五")));
        // One contact remains on the server for owner 10001, the signed-in user.
        assertEquals(1, contacts("10001"));
    }

    @Test
    public void aFailedRemovalKeepsTheContact() {
        SignedIn.as("13800000001", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_CONTACTS);
        ListView list = (ListView) entrance.findViewById(R.id.searchview_list);
        Backend.await("my contacts", 20, () -> names(list).size() == 2);

        // The server is stopped before the two taps, so the removal request itself is the call
        // that fails.
        StubServer.stop();
        int first = MainScreen.items(list, SearchPersonItem.class).keySet().iterator().next();
        list.getAdapter().getView(first, null, list).findViewById(R.id.holder).performClick();
        list.getAdapter().getView(first, null, list).findViewById(R.id.holder).performClick();
        // the refused request fails at once; give its reply time to reach the list
        long until = System.currentTimeMillis() + 3000;
        // The condition only becomes true after three seconds of wall-clock time, so this await
        // serves as a fixed pause before the list is checked.
        Backend.await("the failed removal", 10, () -> System.currentTimeMillis() > until);
        assertEquals(List.of("李四", "王五"), names(list));
    }
}
