/*
 * Opens MoreActivity from the home screen and checks its app catalogue: the user's own list from
 * getmUserList, and one grid per category. open starts the activity from home, builds it from the
 * started intent and waits for the admin grid to fill. ids and mine turn grid adapters and the
 * user list into id lists for comparison. The other tests cover edit mode, which adds an app that
 * saving sends to the server, and taps that open the search screen or a browser.
 */
package com.sina.merp;

import static com.sina.merp.sub_activity.MoreAppActivityTest.saved;
import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sina.merp.data.HomeInfo;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.SearchAppActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    @Rule
    public Backend backend = new Backend();

    static MoreActivity open(Activity home) {
        home.startActivity(new Intent(home, MoreActivity.class));
        // The activity is built from the intent that home recorded as started, as the system would
        // start it.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, next(home, MoreActivity.class)).setup().get();
        GridView admin = (GridView) more.findViewById(R.id.adminGridView);
        // Both a missing adapter and an empty one count as not loaded yet.
        Backend.await("the catalogue", 20, () -> admin.getAdapter() != null && admin.getAdapter().getCount() > 0);
        return more;
    }

    static List<String> ids(GridView grid) {
        List<String> out = new ArrayList<>();
        // Each item is cast to HomeInfo; a grid holding other items would throw.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((HomeInfo) grid.getAdapter().getItem(i)).getId());
        return out;
    }

    static List<String> mine() {
        List<String> out = new ArrayList<>();
        for (HomeInfo h : MoreActivity.getmUserList()) out.add(h.getId());
        return out;
    }

    @Test
    public void listsTheCategoriesAndAppsFromTheData() {
        MoreActivity more = open(home());
        // The user's list keeps its own order, 301, 101, 401, and is not sorted by id.
        assertEquals(List.of("301", "101", "401"), mine());
        assertEquals("行政", ((TextView) more.findViewById(R.id.admin_text)).getText().toString());
        assertEquals(List.of("101", "102", "103"), ids((GridView) more.findViewById(R.id.adminGridView)));
        assertEquals("人力", ((TextView) more.findViewById(R.id.hr_text)).getText().toString());
        assertEquals(List.of("201", "202"), ids((GridView) more.findViewById(R.id.hrGridView)));
        assertEquals(List.of("501"), ids((GridView) more.findViewById(R.id.otherGridView)));
    }

    @Test
    public void editAddsAnAppAndSavingSendsTheOrder() {
        MoreActivity more = open(home());
        // The first click on modify enters edit mode and the second one below saves. In between,
        // the add button on the admin grid's item at position 1 (app 102) appends that app to the
        // end of the user's list.
        more.findViewById(R.id.modify).performClick();
        GridView admin = (GridView) more.findViewById(R.id.adminGridView);
        admin.getAdapter().getView(1, null, admin).findViewById(R.id.rl_add).performClick();
        assertEquals(List.of("301", "101", "401", "102"), mine());
        more.findViewById(R.id.modify).performClick();
        // saved reads what the server recorded for the account, so this checks the order that was
        // sent, with 102 last.
        Backend.await("the saved order", 20, () -> saved("lisi@corp.example").equals(List.of("301", "101", "401", "102")));
    }

    @Test
    public void searchAndOpenAnApp() {
        Activity home = home();
        MoreActivity more = open(home);
        more.findViewById(R.id.rl_search).performClick();
        assertEquals("-1", next(more, SearchAppActivity.class).getStringExtra("back"));
        GridView admin = (GridView) more.findViewById(R.id.adminGridView);
        // Position 2 in the admin grid is app 103, so the browser's URL must end in id=103.
        admin.performItemClick(admin.getAdapter().getView(2, null, admin), 2, 2);
        assertTrue(next(more, BrowserActivity.class).getStringExtra("url").endsWith("id=103"));
    }
}
