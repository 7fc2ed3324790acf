/*
 * Covers the approvals list opened from Home: loading it from the stub server, the pull-down
 * header, opening a row in the browser, the password prompt some systems ask for, replacing cached
 * data, and the empty and failed replies. openApprovals taps the Home entry and checks that the
 * started intent names the APPROVE page before building it. shown turns the list's ApproveItems
 * into "name count" strings, in the order MainScreen.items gives them. Each row tap is checked
 * through the BrowserActivity intent it starts, whose url extra must equal the item's directUrl.
 */
package com.sina.merp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.data.ApproveItem;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.common.EmptyLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApproveFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** Taps the approvals entry on Home and opens the page it starts. */
    private static SimpleBackActivity openApprovals(Entrance entrance) {
        MainScreen.drain(entrance);
        entrance.findViewById(R.id.rl_approve).performClick();
        Intent page = MainScreen.nextStarted(entrance, 5);
        // Confirms the tap chose the approvals page. -1 is the fallback getIntExtra returns when
        // CONTENT_KEY is absent.
        assertEquals(SimpleBackPage.APPROVE.getValue(), page.getIntExtra(SimpleBackActivity.CONTENT_KEY, -1));
        return Robolectric.buildActivity(SimpleBackActivity.class, page).setup().get();
    }

    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        // items maps list positions to items. The order of its values sets the order of the
        // returned strings.
        for (ApproveItem item : MainScreen.items(list, ApproveItem.class).values()) {
            names.add(item.getApprName() + " " + item.getApprCount());
        }
        return names;
    }

    @Test
    public void listsTheWaitingApprovalsAndOpensOne() {
        SignedIn.as("13800000001", "abc12345");
        SimpleBackActivity page = openApprovals(MainScreen.open(Entrance.TAB_HOME));
        ListView list = (ListView) page.findViewById(R.id.approveview_list);
        // Waits until exactly two rows are shown, the number the stub data holds for this user.
        Backend.await("the approvals", 20, () -> shown(list).size() == 2);
        assertEquals(List.of("请假审批 2", "费用报销 1"), shown(list));
        // pulling the list down brings the refresh header into view above the rows
        long t = android.os.SystemClock.uptimeMillis();
        // Three touch points: a down at y=50, then moves to 150 and 400, which is a 350-pixel
        // drag. Each event's time is offset from t by its own y.
        for (int y : new int[]{50, 150, 400}) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, y == 50 ? android.view.MotionEvent.ACTION_DOWN
                    : android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // Idles the main looper so that the changes the drag caused are applied before the header
        // is looked up.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.TextView tip = list.findViewById(R.id.list_header_txt_tip);
        assertTrue(tip != null && tip.isShown());

        // Takes the first row. Its key is the position passed to performItemClick.
        Map.Entry<Integer, ApproveItem> first = MainScreen.items(list, ApproveItem.class).entrySet().iterator().next();
        list.performItemClick(null, first.getKey(), 0);
        Intent web = MainScreen.nextStarted(page, 5);
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(first.getValue().getDirectUrl(), web.getStringExtra("url"));
    }

    @Test
    public void aSystemThatAsksForThePasswordOpensOnlyWithTheRightOne() {
        SignedIn.as("13800000001", "abc12345");
        SimpleBackActivity page = openApprovals(MainScreen.open(Entrance.TAB_HOME));
        ListView list = (ListView) page.findViewById(R.id.approveview_list);
        Backend.await("the approvals", 20, () -> shown(list).size() == 2);
        Map.Entry<Integer, ApproveItem> expense = null;
        for (Map.Entry<Integer, ApproveItem> e : MainScreen.items(list, ApproveItem.class).entrySet()) {
            // Keeps the last row whose item needs the password. That row's tap must open the
            // prompt instead of the browser.
            if (e.getValue().isNeedAuth()) expense = e;
        }
        list.performItemClick(null, expense.getKey(), 0);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((android.widget.EditText) ask.findViewById(R.id.hr_psw_edit)).setText("wrong");
        ask.findViewById(R.id.btn_ok_hr_dlg).performClick();
        // A wrong password is refused with this toast, and the dialog stays open for another try.
        Backend.await("the refusal", 20, () -> "ERP密码输入错误，请重新输入".equals(MainScreen.toast()));
        assertTrue(ask.isShowing());

        ((android.widget.EditText) ask.findViewById(R.id.hr_psw_edit)).setText("Passw0rd!");
        ask.findViewById(R.id.btn_ok_hr_dlg).performClick();
        // With the right password, the browser starts for the same item's url.
        Intent web = MainScreen.nextStarted(page, 20);
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(expense.getValue().getDirectUrl(), web.getStringExtra("url"));
    }

    @Test
    public void freshApprovalsReplaceTheCachedOnes() {
        SignedIn.as("13800000001", "abc12345");
        // Seeds the cache with one old row that has a count of 9. approveInfo holds the JSON array
        // encoded as a string.
        CommonUtils.setShareApproveInfo(MerpApplication.getContext(),
                "{\"approveInfo\":\"[{\\\"name\\\":\\\"旧系统\\\",\\\"count\\\":9,\\\"imgUrl\\\":\\\"https://gateway.example/i.png\\\",\\\"directUrl\\\":\\\"https://gateway.example/x\\\"}]\"}");
        SimpleBackActivity page = openApprovals(MainScreen.open(Entrance.TAB_HOME));
        ListView list = (ListView) page.findViewById(R.id.approveview_list);
        // Passes only once the list equals the two fresh rows, which means the cached row is gone.
        Backend.await("the fresh approvals", 20, () -> shown(list).equals(List.of("请假审批 2", "费用报销 1")));
    }

    @Test
    public void nothingWaitingShowsAnEmptyListAndAServerFailureTheError() {
        SignedIn.as("13800000003", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_HOME);
        SimpleBackActivity page = openApprovals(entrance);
        EmptyLayout error = (EmptyLayout) page.findViewById(R.id.error_layout);
        // An empty reply hides the error layout and leaves the list with no rows.
        Backend.await("the empty reply", 20, () -> error.getVisibility() == View.GONE);
        assertTrue(shown((ListView) page.findViewById(R.id.approveview_list)).isEmpty());

        // With the stub server stopped, opening the page again from the same entrance must end in
        // a load error.
        StubServer.stop();
        SimpleBackActivity again = openApprovals(entrance);
        EmptyLayout error2 = (EmptyLayout) again.findViewById(R.id.error_layout);
        Backend.await("the error", 20, error2::isLoadError);
    }
}
