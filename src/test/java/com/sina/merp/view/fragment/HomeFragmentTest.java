/*
 * Robolectric tests of the home tab in Entrance, run against StubServer data. The first test
 * unlocks a newly locked app by setting a gesture. It then waits for the proxy token, the app grid
 * and the banner, and checks that a grid tile and a banner tap each start BrowserActivity with the
 * URL stored on the server. The second test clears the chat nickname between two starts and
 * expects the second, cached start to set it again. The third test marks the user's home as locked
 * on the server and expects the reason in the error layout and a toast refusal for search. Server
 * replies arrive asynchronously, so every wait goes through Backend.await with a condition.
 */
package com.sina.merp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.config.Url;
import com.sina.merp.sub_activity.BrowserActivityTest;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.sub_activity.LockActivityTest;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private static GridView grid(Entrance entrance) {
        return (GridView) entrance.findViewById(R.id.home_gridview);
    }

    /**
     * Reads the label of every adapter position except the last, which the first test treats as
     * the "more" tile; with a count of 5 it reads positions 0 to 3 and returns four names. Passing
     * a null convertView makes the adapter build a fresh view for each position, so this does not
     * depend on which children the GridView has laid out.
     */
    private static List<String> tileNames(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) tile.findViewById(R.id.txt_select_grid_chooseImage)).getText().toString());
        }
        return names;
    }

    @Test
    public void opensOnHomeWithTheUsersAppsAndBannerAndATileOpensItsWebApp() throws Exception {
        SignedIn.as("13800000001", "abc12345");
        LockController.needLock(); // as in a new process
        Entrance entrance = MainScreen.open(Entrance.TAB_HOME);
        // the gesture set on first use unlocks, which fetches the gateway's proxy token
        LockActivityTest.lockOver(entrance);
        // The same four points are drawn twice. The comment above says the gesture set on first
        // use unlocks, and a different second pattern would not match the first.
        Gestures.draw(LockWidget.getInstance(), 0, 1, 2, 5);
        Gestures.draw(LockWidget.getInstance(), 0, 1, 2, 5);
        // Later steps expect server data that follows the token fetch, so the test waits for the
        // static Url.bRequestToken flag before looking at the grid.
        Backend.await("the proxy token", 20, () -> Url.bRequestToken);
        GridView grid = grid(entrance);
        // A count of 5 is the four default app tiles plus the "more" tile; the null check covers
        // the time before the adapter is attached.
        Backend.await("the app grid", 20, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
        // zhangsan has saved no apps: the default apps, then the "more" tile
        assertEquals(List.of("请假申请", "会议室预订", "薪资查询", "报销"), tileNames(grid));

        Banner banner = (Banner) entrance.findViewById(R.id.banner);
        // The banner's first child is used as the container of its pages; two children means both
        // banner entries from the server have been added.
        ViewGroup pages = (ViewGroup) banner.getChildAt(0);
        Backend.await("the banner", 20, () -> pages.getChildCount() == 2);

        // Position 3 is the fourth tile, and the assertion below ties it to the apps row whose
        // tal_id is 301.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        Intent web = MainScreen.nextStarted(entrance, 10);
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(StubServer.find("apps", "tal_id", "301").get("tal_url"), web.getStringExtra("url"));
        // Setting up BrowserActivity with the captured intent loads the page, and
        // BrowserActivityTest.page() then reads it; the page text is also the assertion message,
        // so a failure shows what loaded.
        Robolectric.buildActivity(BrowserActivity.class, web).setup();
        assertTrue(BrowserActivityTest.page(), BrowserActivityTest.page().contains("欢迎，张三"));

        // the banner turns by itself; a tap opens the page shown (banners 1 and 2 run now, in that order)
        int shownPage = pages.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart and sharing one downTime, reach the
        // banner as a single tap.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(StubServer.find("banners", "id", String.valueOf(shownPage + 1)).get("detail_url"),
                MainScreen.nextStarted(entrance, 10).getStringExtra("url"));
    }

    @Test
    public void aCachedHomeKeepsTheUsersNameAsTheChatNickname() {
        SignedIn.as("13800000001", "abc12345");
        // The callback is an anonymous class and the await lambda must read what it sets, so the
        // flag lives in a one-element array rather than in a local that would have to be
        // effectively final.
        final boolean[] in = new boolean[1];
        EMClient.getInstance().login("10001", "hx10001a", new EMCallBack() {
            public void onSuccess() { in[0] = true; }
            public void onError(int code, String error) { }
            public void onProgress(int progress, String status) { }
        });
        Backend.await("the chat login", 10, () -> in[0]);
        ActivityController<Entrance> first = Robolectric.buildActivity(Entrance.class);
        // The tab indicator is set before setup so that it already holds when the first activity
        // is created.
        Entrance.setAtyIndicator(Entrance.TAB_HOME);
        first.setup();
        Backend.await("the app grid", 20, () -> grid(first.get()).getAdapter().getCount() == 5);
        first.pause().stop().destroy();
        // The first activity is fully destroyed and the nickname blanked, so the final await
        // passes only if the second, cached start sets the nickname again.
        EMClient.getInstance().updateCurrentUserNick("");

        // the apps did not change, so the second start shows the cached grid
        Entrance entrance = Robolectric.buildActivity(Entrance.class).setup().get();
        Backend.await("the cached grid", 20, () -> grid(entrance).getAdapter().getCount() == 5);
        Backend.await("the nickname", 10, () -> "张三".equals(EMClient.getInstance().getCurrentUserNick()));
    }

    @Test
    public void aLockedHomeShowsTheReasonAndBlocksSearch() {
        // The lock reason is written onto the user's server row before sign-in, so the home
        // request made when the tab opens already carries it.
        StubServer.find("users", "phone", "13800000001").put("lock_home", "首页暂停使用");
        SignedIn.as("13800000001", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_HOME);
        EmptyLayout error = (EmptyLayout) entrance.findViewById(R.id.error_layout);
        Backend.await("the lock notice", 20, error::isLoadError);
        assertEquals("首页暂停使用", ((TextView) error.findViewById(R.id.txt1_error_layout)).getText().toString());

        // With the home locked, tapping the search row produces a toast refusal instead of opening
        // search.
        entrance.findViewById(R.id.rl_search).performClick();
        assertEquals("您无搜索权限", MainScreen.toast());
    }
}
