/*
 * Checks paging in the article search. Twenty-five seeded articles matching one word fill a first
 * page of 20 rows, and a simulated pull-up fetches the remaining 5. A repeated search then
 * replaces the list with the first page again, and tapping an article must open BrowserActivity
 * with that article's url. pullUp is shared with the file and contact search tests, which page the
 * same way.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.SearchAllActivityTest.add;
import static com.sina.merp.sub_activity.SearchAllActivityTest.awaitResult;
import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.names;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static com.sina.merp.sub_activity.SearchAllActivityTest.openSearch;
import static com.sina.merp.sub_activity.SearchAllActivityTest.position;
import static com.sina.merp.sub_activity.SearchAllActivityTest.results;
import static com.sina.merp.sub_activity.SearchAllActivityTest.row;
import static com.sina.merp.sub_activity.SearchAllActivityTest.rows;
import static com.sina.merp.sub_activity.SearchAllActivityTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchArticleActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** Scrolls the list to its end and lets go, as a pull-up does. */
    static void pullUp(ListView list) {
        // The casts require the list itself to implement OnScrollListener; otherwise they throw
        // ClassCastException. onScroll reports the first visible item as 0 with every item
        // visible, so the last row counts as on screen, and SCROLL_STATE_IDLE then acts as the
        // finger lifting. With 20 rows the call is onScroll(list, 0, 20, 20).
        int count = list.getAdapter().getCount();
        ((AbsListView.OnScrollListener) list).onScroll(list, 0, count, count);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void pagingLoadsTheNextPageAndANewSearchStartsAtPageOne() {
        // All 25 seeded rows match the query 周报. Their ids w1 to w25 end up in each url, so a
        // click can be traced back to its row.
        for (int i = 1; i <= 25; i++) {
            add("articles", "id", "w" + i, "type", "公告", "title", "周报第" + i + "期", "abstract", "", "time", "2026-12-01",
                    "url", "https://gateway.example/portal.example/my_m6/app/index.php/b/home-pocketSecretary?id=w" + i);
        }
        SearchAllActivity all = openSearch(home());
        all.findViewById(R.id.tv_article).performClick();
        SearchArticleActivity articles = Robolectric.buildActivity(SearchArticleActivity.class,
                next(all, SearchArticleActivity.class)).setup().get();
        search(articles, "周报");
        awaitResult(articles);
        // The first page holds 20 rows, which leaves 5 of the 25 for the next page.
        assertEquals(20, names(articles, 1133).size());

        pullUp(results(articles));
        // Page 2 is appended to page 1: 20 + 5 = 25 names, and the last of them must be the 25th
        // article.
        Backend.await("page 2", 20, () -> names(articles, 1133).size() == 25);
        assertEquals("周报第25期", names(articles, 1133).get(24));

        // searching again shows page 1 again, under its header
        search(articles, "周报");
        // Searching the same word again resets paging, so the count drops from 25 back to 20
        // instead of growing.
        Backend.await("page 1 again", 20, () -> names(articles, 1133).size() == 20);
        // Row 0 of rows() must carry the getIsNew value 1122, which ties the reloaded page to its
        // first row.
        assertEquals(1122, rows(articles).get(0).getIsNew());

        // The 3rd article is on page 1, so it is found among the 20 reloaded rows, and its url
        // must end in id=w3.
        int notice = position(articles, 1133, "周报第3期");
        results(articles).performItemClick(row(articles, notice), notice, notice);
        assertTrue(next(articles, BrowserActivity.class).getStringExtra("url").endsWith("id=w3"));
    }
}
