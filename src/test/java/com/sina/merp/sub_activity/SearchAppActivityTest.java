/*
 * Drives the app search from start to finish under Robolectric. From the home screen it opens the
 * all-search screen and taps its app entry. It then builds the app search screen from the intent
 * that tap started, searches a word and opens one result. The helpers come from
 * SearchAllActivityTest, and the Backend rule serves the data, so the expected names depend on
 * what that backend holds.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.SearchAllActivityTest.awaitResult;
import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.names;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static com.sina.merp.sub_activity.SearchAllActivityTest.openSearch;
import static com.sina.merp.sub_activity.SearchAllActivityTest.position;
import static com.sina.merp.sub_activity.SearchAllActivityTest.results;
import static com.sina.merp.sub_activity.SearchAllActivityTest.row;
import static com.sina.merp.sub_activity.SearchAllActivityTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sina.merp.Backend;
import com.sina.merp.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchAppActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void findsAnAppAndOpensIt() {
        SearchAllActivity all = openSearch(home());
        all.findViewById(R.id.tv_app).performClick();
        // The screen is built from the intent that next() reports, so it receives whatever extras
        // the all-search screen put on it.
        SearchAppActivity apps = Robolectric.buildActivity(SearchAppActivity.class, next(all, SearchAppActivity.class)).setup().get();
        search(apps, "发票");
        awaitResult(apps);
        assertEquals(List.of("报销", "发票夹"), names(apps, 1166));

        // position() gives the adapter index of the named row. That index is passed as both
        // position and id, and row() supplies the view that the click reports.
        int app = position(apps, 1166, "发票夹");
        results(apps).performItemClick(row(apps, app), app, app);
        assertTrue(next(apps, BrowserActivity.class).getStringExtra("url").endsWith("id=302"));
    }
}
