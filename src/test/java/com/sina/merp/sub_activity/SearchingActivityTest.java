/*
 * Tests the contact search screen reached from the all-search screen. It covers paging through 25
 * seeded users, adding and removing a usual contact by tapping parts of a result row, opening a
 * person's page and refusing a blank keyword. The helpers read the result adapter for
 * SearchPersonItem entries only, and row() shifts positions past the list's header views. One test
 * stops StubServer to check that a failed request leaves the row unchanged.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.SearchAllActivityTest.add;
import static com.sina.merp.sub_activity.SearchAllActivityTest.contact;
import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static com.sina.merp.sub_activity.SearchAllActivityTest.openSearch;
import static com.sina.merp.sub_activity.SearchAllActivityTest.results;
import static com.sina.merp.sub_activity.SearchAllActivityTest.search;
import static com.sina.merp.sub_activity.SearchAllActivityTest.sleep;
import static com.sina.merp.sub_activity.SearchArticleActivityTest.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.data.SearchPersonItem;

import java.util.ArrayList;
import java.util.List;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchingActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Collects only the adapter items that are SearchPersonItem, in adapter order. A null adapter
     * gives an empty list.
     */
    static List<SearchPersonItem> people(Activity screen) {
        List<SearchPersonItem> out = new ArrayList<>();
        ListAdapter adapter = results(screen).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SearchPersonItem) out.add((SearchPersonItem) adapter.getItem(i));
        }
        return out;
    }

    /**
     * Returns person names in the same order as people(), so index 24 is the 25th person.
     */
    static List<String> names(Activity screen) {
        List<String> out = new ArrayList<>();
        for (SearchPersonItem p : people(screen)) out.add(p.getPersonName());
        return out;
    }

    /**
     * Reaches the contact search the way a user would: the all-search screen, then its contact
     * entry, then the screen built from the intent that tap started.
     */
    static SearchingActivity contactSearch() {
        SearchAllActivity all = openSearch(home());
        all.findViewById(R.id.tv_contact).performClick();
        return Robolectric.buildActivity(SearchingActivity.class, next(all, SearchingActivity.class)).setup().get();
    }

    /**
     * Ends when people appear or the no-result text becomes visible, so it also returns for a
     * search that finds nothing.
     */
    static void awaitPeople(Activity screen) {
        Backend.await("the contact search", 20, () -> !people(screen).isEmpty()
                || screen.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
    }

    /**
     * The position counts people from 0. The header views count is added because ListView
     * positions include headers; with one header, person 0 is list position 1.
     */
    static View row(Activity screen, int position) {
        ListView list = results(screen);
        int at = position + list.getHeaderViewsCount();
        return SearchAllActivityTest.row(screen, at);
    }

    @Test
    public void contactSearchLoadsTheNextPage() {
        for (int i = 1; i <= 25; i++) {
            add("users", "ssn", "2" + String.format("%04d", i), "name", "测试员" + i, "email", "t" + i + "@corp.example",
                    "phone", "139000000" + String.format("%02d", i), "department", "测试部", "dept_id", "20", "position", "测试");
        }
        SearchingActivity contacts = contactSearch();
        search(contacts, "测试员");
        awaitPeople(contacts);
        // The first page shows 20 of the 25 seeded people.
        assertEquals(20, people(contacts).size());

        pullUp(results(contacts));
        Backend.await("page 2", 20, () -> people(contacts).size() == 25);
        // Paging appended the other 5, so the 25th seeded person comes last.
        assertEquals("测试员25", names(contacts).get(24));
    }

    @Test
    public void slidingAddsAndRemovesAUsualContactAndAFailureLeavesTheRow() {
        SearchingActivity contacts = contactSearch();
        search(contacts, "王五");
        awaitPeople(contacts);
        // The first match starts out as not a usual contact, shown by getIsMyContact being 0.
        SearchPersonItem wang = people(contacts).get(0);
        assertEquals(0, wang.getIsMyContact());

        // Tapping front_holder adds the contact. The flag turns to 1 only after the request
        // returns, hence the wait, and contact("10002", "10003") must then report the pair.
        row(contacts, 0).findViewById(R.id.front_holder).performClick();
        Backend.await("the contact added", 20, () -> people(contacts).get(0).getIsMyContact() == 1);
        assertTrue(contact("10002", "10003"));

        // Tapping holder removes the contact again, and the flag goes back to 0.
        row(contacts, 0).findViewById(R.id.holder).performClick();
        Backend.await("the contact removed", 20, () -> people(contacts).get(0).getIsMyContact() == 0);
        assertFalse(contact("10002", "10003"));

        // With the stub server stopped, the add request cannot succeed. The test sleeps so the
        // failure can come back, then drains the main looper. The flag must still read 0, so a
        // failure must not flip the row.
        StubServer.stop();
        row(contacts, 0).findViewById(R.id.front_holder).performClick();
        sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, people(contacts).get(0).getIsMyContact());
    }

    @Test
    public void aPersonOpensTheirPage() {
        SearchingActivity contacts = contactSearch();
        search(contacts, "王五");
        awaitPeople(contacts);
        ListView list = results(contacts);
        // The click position counts header views, so it is the list position of person 0 and
        // matches the view from row(contacts, 0).
        int at = list.getHeaderViewsCount();
        list.performItemClick(row(contacts, 0), at, at);
        String url = next(contacts, BrowserActivity.class).getStringExtra("url");
        // The page url must end with 10003, the id used by the contact checks for the same search.
        assertTrue(url, url.endsWith("10003"));
    }

    @Test
    public void anEmptyKeywordIsRefused() {
        SearchingActivity contacts = contactSearch();
        // A keyword of a single space must be refused with the toast checked below.
        search(contacts, " ");
        assertEquals("请输入搜索条件！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
