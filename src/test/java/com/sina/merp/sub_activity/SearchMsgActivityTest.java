/*
 * Checks that the message search screen filters the apps that the app catalogue screen left in the
 * cache. The catalogue is opened and closed first. Typing a word must then narrow the list to the
 * one matching app, and tapping it opens BrowserActivity with that app's url.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.data.HomeInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchMsgActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void filtersTheCachedCatalogueAndOpensAnApp() {
        Activity home = home();
        // the catalogue screen leaves the apps in the cache this screen reads
        MoreAppActivityTest.open(home).finish();
        // The screen is built without an intent, so what it lists comes from the state prepared
        // above.
        SearchMsgActivity search = Robolectric.buildActivity(SearchMsgActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.query)).setText("发票");
        ListView list = (ListView) search.findViewById(R.id.search_list);
        // The filter may finish after setText returns, so the wait polls until the adapter exists
        // and holds exactly one item, named 发票夹.
        Backend.await("the filter", 10, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && "发票夹".equals(((HomeInfo) list.getAdapter().getItem(0)).getName()));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(next(search, BrowserActivity.class).getStringExtra("url").endsWith("id=302"));
        // Opening the app leaves the filtered list as it was, still holding one item.
        assertEquals(1, list.getAdapter().getCount());
    }
}
