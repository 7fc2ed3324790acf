/*
 * Tests the app catalogue screen opened from the main screen. open starts it for a result and
 * waits until the user's app list has loaded. The tests then read that list and the catalogue rows
 * through MoreAppActivity's static lists. Helpers tap a catalogue row, drag a cell in the my-apps
 * grid and collect Home's tile names, while saved reads the app order stored on the stub server.
 * The tests cover the loaded data, editing and saving with the change reaching Home, the reset
 * after the last app is deleted, search and opening an app, and a failed load.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static com.sina.merp.sub_activity.SearchAllActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.support.v7.widget.RecyclerView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.data.CityBean;
import com.sina.merp.editapp.CityFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreAppActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens the catalogue from the main screen, as Home's more tile does, and waits for its data. */
    public static MoreAppActivity open(Activity home) {
        // Started for a result from home, as the tile does it; next then takes that intent back,
        // and the activity is built from it.
        home.startActivityForResult(new Intent(home, MoreAppActivity.class), 0);
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, next(home, MoreAppActivity.class)).setup().get();
        // The user list is read through a static getter, and its becoming non-empty marks the load
        // as done.
        Backend.await("the catalogue", 20, () -> !MoreAppActivity.getmUserList().isEmpty());
        return more;
    }

    static List<String> mine() {
        List<String> out = new ArrayList<>();
        // Ids are collected in the user list's order, so the tests compare both content and order.
        for (CityBean b : MoreAppActivity.getmUserList()) out.add(b.getId());
        return out;
    }

    @SuppressWarnings("unchecked")
    public static List<String> saved(String email) {
        Map<String, Object> row = StubServer.find("myapps", "email", email);
        List<String> out = new ArrayList<>();
        // An absent row gives an empty list, and ids are turned into strings whatever type the
        // stub stores them as.
        if (row != null) for (Object id : (List<Object>) row.get("apps")) out.add(String.valueOf(id));
        return out;
    }

    /** Taps the catalogue row of the app, as the right-hand list shows it. */
    static void tapInCatalogue(String id) {
        RecyclerView list = CityFragment.recyclerView;
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Scrolling first gives position i a chance to have a holder; positions with no holder
            // come back null and are skipped.
            list.scrollToPosition(i);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Only holders of view type 1 are tapped, and the id is read from the activity's flat
            // list rather than from the holder.
            if (holder != null && holder.getItemViewType() == 1 && id.equals(appAt(i))) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no app " + id + " in the catalogue");
    }

    static String appAt(int position) {
        List<CityBean> rows = MoreAppActivity.AppTitleList;
        // The flat list is read one ahead of the adapter position, so position 0 reads row 1; past
        // the end the result is null, which never equals an id.
        return position + 1 < rows.size() ? rows.get(position + 1).getId() : null;
    }

    /** Long-presses the cell at from in the my-apps grid and drops it on the cell at to. */
    static void drag(GridView grid, int from, int to) {
        View a = grid.getChildAt(from), b = grid.getChildAt(to);
        // Centres of the two cells, in grid coordinates, where the touches land.
        float ax = a.getLeft() + a.getWidth() / 2f, ay = a.getTop() + a.getHeight() / 2f;
        float bx = b.getLeft() + b.getWidth() / 2f, by = b.getTop() + b.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
        // Idles past the long-press timeout plus 100 ms, so the long press fires before the moves
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The moves pass through the midpoint before reaching the target, and the final up is sent
        // at the target cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, (ax + bx) / 2, (ay + by) / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, bx, by, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, bx, by, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheCategoriesAndMyAppsFromTheData() {
        MoreAppActivity more = open(home());
        // 李四's own apps, in the saved order
        assertEquals(List.of("301", "101", "401"), mine());
        RecyclerView strip = (RecyclerView) more.findViewById(R.id.rv_left);
        assertEquals(5, strip.getAdapter().getItemCount());
        List<String> catalogue = new ArrayList<>();
        // Title rows are skipped so that only app ids remain, in catalogue order.
        for (CityBean b : MoreAppActivity.AppTitleList) if (!b.isTitle) catalogue.add(b.getId());
        assertEquals(List.of("101", "102", "103", "201", "202", "301", "302", "401", "501"), catalogue);
        assertEquals(View.VISIBLE, more.findViewById(R.id.my_list_ll).getVisibility());
        // Outside edit mode the read-only list is shown and the editing area hidden; the next test
        // shows that entering edit mode swaps the two.
        assertEquals(View.GONE, more.findViewById(R.id.my_ll).getVisibility());
    }

    @Test
    public void editAddsRemovesAndReordersAndSavingReachesHome() {
        Activity home = home();
        MoreAppActivity more = open(home);
        more.findViewById(R.id.my_app_tv).performClick();
        assertEquals(View.VISIBLE, more.findViewById(R.id.my_ll).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.my_list_ll).getVisibility());

        tapInCatalogue("102");
        // The tapped catalogue app is appended to the end of the user's list.
        assertEquals(List.of("301", "101", "401", "102"), mine());

        GridView grid = (GridView) more.findViewById(R.id.userGridView);
        // the delete badge of 101
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.rl_add1).performClick();
        assertEquals(List.of("301", "401", "102"), mine());

        // Idling lets the grid lay out again, so its children match the three apps left before the
        // drag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getChildCount());
        drag(grid, 0, 2);
        // Dropping cell 0 on cell 2 moves the first app to the end and shifts the others up: 301,
        // 401, 102 becomes 401, 102, 301.
        assertEquals(List.of("401", "102", "301"), mine());

        more.findViewById(R.id.modify).performClick();
        // The save is checked on the stub server, polled until the stored order matches the grid.
        Backend.await("the saved order", 20, () -> saved("lisi@corp.example").equals(List.of("401", "102", "301")));
        assertEquals(View.VISIBLE, more.findViewById(R.id.my_list_ll).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.my_ll).getVisibility());

        // leaving tells Home, which shows the new order
        more.findViewById(R.id.titlebar_img_back).performClick();
        assertTrue(more.isFinishing());
        GridView homeGrid = (GridView) home.findViewById(R.id.home_gridview);
        // Home's grid must begin with the three names in the new order; only that prefix is
        // checked.
        Backend.await("Home's new order", 20, () -> homeTiles(homeGrid).startsWith("在线学习,会议室预订,报销,"));
    }

    /** The names the main screen's app grid shows, in order. */
    static String homeTiles(GridView grid) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = grid.getAdapter();
        // A null adapter gives an empty string rather than failing, and rows without a name view
        // are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View name = adapter.getView(i, null, grid).findViewById(R.id.txt_select_grid_chooseImage);
            if (name != null) out.append(((android.widget.TextView) name).getText()).append(',');
        }
        return out.toString();
    }

    @Test
    public void deletingTheLastAppResetsToTheDefaults() {
        // Seeds the stored list with a single app, so one deletion empties it.
        StubServer.find("myapps", "email", "lisi@corp.example").put("apps", new ArrayList<>(List.of("301")));
        MoreAppActivity more = open(home());
        assertEquals(List.of("301"), mine());
        more.findViewById(R.id.more_btn).performClick();
        GridView grid = (GridView) more.findViewById(R.id.userGridView);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.rl_add1).performClick();
        // Deleting the last app asks for confirmation in a dialog, and its 删除 button is found by
        // its text.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        // After confirming, the list is replaced by a default set, which is also saved to the
        // server, as the next line checks.
        Backend.await("the defaults", 20, () -> mine().equals(List.of("101", "102", "201", "301")));
        assertEquals(List.of("101", "102", "201", "301"), saved("lisi@corp.example"));
    }

    @Test
    public void searchAndOpenAnApp() {
        Activity home = home();
        MoreAppActivity more = open(home);
        more.findViewById(R.id.rl_search).performClick();
        assertEquals("-1", next(more, SearchAppActivity.class).getStringExtra("back"));

        // the catalogue is no screen of the app's stack: the main screen opens the app
        tapInCatalogue("103");
        // The browser intent is taken from home, and its url must end with the tapped app's id.
        assertTrue(next(home, BrowserActivity.class).getStringExtra("url").endsWith("id=103"));
    }

    @Test
    public void aFailedLoadSaysSo() {
        Activity home = home();
        // Stopping the stub server before the screen opens makes its load fail.
        StubServer.stop();
        home.startActivityForResult(new Intent(home, MoreAppActivity.class), 0);
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, next(home, MoreAppActivity.class)).setup().get();
        // toastOrNull lets the wait start before any toast exists; the bound is longer than in the
        // other waits.
        Backend.await("the failure", 30, () -> "获取数据失败".equals(toastOrNull()));
    }

    static View button(View root, String text) {
        // Searches depth-first and returns the first Button whose text equals the given string, or
        // null if there is none.
        if (root instanceof android.widget.Button && text.contentEquals(((android.widget.Button) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = button(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String toastOrNull() {
        // toast throws while no toast has been shown, so the RuntimeException is turned into null
        // and the poll can keep going.
        try {
            return toast();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
