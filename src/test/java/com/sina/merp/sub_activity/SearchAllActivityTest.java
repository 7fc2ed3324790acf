/*
 * Exercises the global search screen against StubServer. home() signs in, starts what the main
 * screen expects, opens Entrance on Home and waits for a proxy token. openSearch then taps the
 * search bar and builds the started SearchAllActivity. The helpers read the result adapter as
 * HomeInfo rows and filter them by their getIsNew kind code. They bind single rows at a fixed
 * width to reach their buttons, and seed server tables with key/value rows. The tests cover mixed
 * results, history, usual-contact add and remove, failed requests, opening results, empty states
 * and the per-section more rows.
 */
package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ShowNormalFileActivity;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.entities.SearchAll;
import com.sina.merp.entities.SearchAllDB;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.merp.view.widget.web.logical.SessionController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchAllActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** Signs in as 李四 (10002) and opens the main screen with the proxy token. */
    public static Activity home() {
        return home("13800000002");
    }

    public static Activity home(String phone) {
        SignedIn.as(phone, "123456");
        // what AppStart starts before the main screen
        SessionController.init();
        PasscodeRefresher.start();
        // the passcode of this bind's seed, before the token asks for it
        PasscodeRefresher.reSetCountdown();
        // Runs the work that was posted by the init and start calls above before the main screen
        // is built.
        shadowOf(Looper.getMainLooper()).idle();
        // the main screen opens on Home (the tab last chosen is kept in a static)
        Entrance.setAtyIndicator(Entrance.TAB_HOME);
        Activity home = Robolectric.buildActivity(Entrance.class).setup().get();
        // A one-element array lets the anonymous callback set a flag that await can poll.
        // callFailed does nothing, so a failed token request shows up only as await giving up
        // after its limit.
        boolean[] token = new boolean[1];
        ProxyController.requestToken(new ProxyController.Callback() {
            @Override
            public void call() {
                token[0] = true;
            }

            @Override
            public void callFailed() {
            }
        });
        Backend.await("the proxy token", 20, () -> token[0]);
        return home;
    }

    /** Taps the search bar of Home and opens the screen it starts. */
    static SearchAllActivity openSearch(Activity home) {
        home.findViewById(R.id.rl_search).performClick();
        return Robolectric.buildActivity(SearchAllActivity.class, next(home, SearchAllActivity.class)).setup().get();
    }

    /**
     * Idles the main looper so that queued clicks have started their activities. It then drains
     * started intents in order and returns the first one for screen. Any intents for other classes
     * ahead of it are discarded and are no longer available to later calls. If nothing matches, it
     * throws AssertionError.
     */
    public static Intent next(Activity from, Class<?> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(screen.getName())) return intent;
        }
        throw new AssertionError("no " + screen.getSimpleName() + " started");
    }

    /** Types the keyword and presses the keyboard's search key. */
    static void search(Activity screen, String keyword) {
        EditText query = (EditText) screen.findViewById(R.id.query);
        query.setText(keyword);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static ListView results(Activity screen) {
        View list = screen.findViewById(R.id.search_list);
        // The two layouts use different ids for the result list. This falls back to
        // search_view_list when search_list is absent, so the helpers work with either layout.
        return (ListView) (list != null ? list : screen.findViewById(R.id.search_view_list));
    }

    /**
     * Returns an empty list when the adapter is null. Adapter items that are not HomeInfo are
     * skipped, so positions from this list match adapter positions only when every item is a
     * HomeInfo.
     */
    static List<HomeInfo> rows(Activity screen) {
        List<HomeInfo> out = new ArrayList<>();
        ListAdapter adapter = results(screen).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof HomeInfo) out.add((HomeInfo) item);
        }
        return out;
    }

    /**
     * Keeps rows whose getIsNew equals kind exactly, in list order.
     */
    static List<String> names(Activity screen, int kind) {
        List<String> out = new ArrayList<>();
        for (HomeInfo row : rows(screen)) if (row.getIsNew() == kind) out.add(row.getName());
        return out;
    }

    /**
     * Counts as done when any row appears or the no-result view is visible. It takes whichever of
     * the two no-result ids the layout has.
     */
    static void awaitResult(Activity screen) {
        View none = screen.findViewById(R.id.tv_no_result) != null ? screen.findViewById(R.id.tv_no_result)
                : screen.findViewById(R.id.no_result_text);
        Backend.await("the search reply", 20, () -> !rows(screen).isEmpty() || none.getVisibility() == View.VISIBLE);
    }

    /** Binds the row at position as the list would show it. */
    static View row(Activity screen, int position) {
        // A fresh view is bound with convertView null, then measured at an exact width of 1080 px
        // and unspecified height and laid out. This gives the view a real size before its children
        // are clicked. Clicks act on this copy, so tests call row again after each change to read
        // the new state.
        ListView list = results(screen);
        View view = list.getAdapter().getView(position, null, list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    /**
     * Returns the first row of the given kind whose name matches. A null name matches any row of
     * that kind, which is how the more rows are found. The error message reports how many rows
     * were searched.
     */
    static int position(Activity screen, int kind, String name) {
        List<HomeInfo> all = rows(screen);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getIsNew() == kind && (name == null || name.equals(all.get(i).getName()))) return i;
        }
        throw new AssertionError("no row " + kind + " " + name + " in " + all.size() + " rows");
    }

    /** The text of the app's last toast (ToastUtils shows its own view). */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
    }

    /**
     * pairs alternate key and value, with keys cast to String, so an even count is required.
     * LinkedHashMap keeps the column order as written. The row goes into the StubServer table
     * named by table.
     */
    static void add(String table, Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
        StubServer.table(table).add(row);
    }

    /**
     * For example, addApp("601", ...) stores a tal_url ending in app-page?id=601, which
     * aResultOpensItsPage later checks on the opened page.
     */
    static void addApp(String id, String name) {
        add("apps", "tal_id", id, "tal_name", name, "type_id", "5", "type_name", "其他", "isnew", 0, "default", "0",
                "tal_url", "https://gateway.example/portal.example/my_m6/app/index.php/b/app-page?id=" + id, "keywords", "");
    }

    /**
     * Linear scan of the contacts table. Returns true only when one row matches both owner and
     * ssn.
     */
    static boolean contact(String owner, String ssn) {
        for (Map<String, Object> c : StubServer.table("contacts")) {
            if (owner.equals(c.get("owner")) && ssn.equals(c.get("ssn"))) return true;
        }
        return false;
    }

    @Test
    public void keywordFindsContactsAppsNoticesAndFiles() {
        // An app whose name contains the keyword p, so that the app section has a result.
        addApp("601", "PDF 阅读");
        SearchAllActivity search = openSearch(home());
        search(search, "p");
        awaitResult(search);
        // Five person rows are shown; per the note below, six people match, so the cap is reached.
        assertEquals(5, names(search, 123).size());
        assertTrue(names(search, 123).contains("张三"));
        assertEquals(List.of("PDF 阅读"), names(search, 1166));
        assertEquals(List.of("如何重置 PIN 码"), names(search, 1133));
        assertEquals(List.of("季度报告.pdf"), names(search, 1155));
        // section headers; a "more" row for the people only: the 6 people pass their cap of 5
        assertEquals(List.of(12345), kinds(search, 12345, 1234, 1122, 1144).subList(0, 1));
        assertEquals(4, kinds(search, 12345, 1234, 1122, 1144).size());
        assertEquals(List.of(12333), kinds(search, 12333, 116666, 113333, 115555));
    }

    /**
     * Keeps the kind of each row whose kind is among of, in list order.
     */
    static List<Integer> kinds(Activity screen, Integer... of) {
        List<Integer> out = new ArrayList<>();
        for (HomeInfo row : rows(screen)) if (List.of(of).contains(row.getIsNew())) out.add(row.getIsNew());
        return out;
    }

    @Test
    public void theContactsTabOpensItToo() {
        Activity home = home();
        // The search bar is still reached through the same home activity after switching to the
        // contacts tab.
        home.findViewById(R.id.entrance_tab_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchAllActivity search = openSearch(home);
        search(search, "李四");
        awaitResult(search);
        assertEquals(List.of("李四"), names(search, 123));
    }

    @Test
    public void historyIsSavedListedAndDeleted() {
        SearchAllActivity search = openSearch(home());
        // Stored history is cleared first, so that history positions 0 and 1 hold only the two
        // keywords searched in this test.
        SearchAllDB.DeleteSearchAll();
        search(search, "李四");
        awaitResult(search);
        search(search, "班车");
        awaitResult(search);
        ((EditText) search.findViewById(R.id.query)).setText("");
        ListView history = (ListView) search.findViewById(R.id.list_history);
        assertTrue(history.isShown());
        assertEquals("班车", ((SearchAll) history.getAdapter().getItem(0)).getName());
        assertEquals("李四", ((SearchAll) history.getAdapter().getItem(1)).getName());

        // a history row searches its keyword again
        history.performItemClick(null, 1, 0);
        // the list still shows the rows of 班车 until the reply of 李四 replaces them
        Backend.await("the search of 李四 again", 20, () -> !names(search, 123).isEmpty());
        assertEquals(List.of("李四"), names(search, 123));
        assertFalse(history.isShown());
        assertTrue(results(search).isShown());
        // Searching a keyword again moves it to the front of the stored history order.
        assertEquals("李四", SearchAllDB.getSearchAllOrderList().get(0).getName());

        // the cross of a row deletes that keyword
        ((EditText) search.findViewById(R.id.query)).setText("");
        // A fresh view of the first history row, the keyword searched again. Its clear icon
        // deletes that keyword alone and leaves the other one.
        View first = history.getAdapter().getView(0, null, history);
        first.findViewById(R.id.iv_clear).performClick();
        assertEquals(1, SearchAllDB.getSearchAllOrderList().size());
        assertEquals("班车", SearchAllDB.getSearchAllOrderList().get(0).getName());

        // 清空 deletes them all
        search.findViewById(R.id.tv_clear).performClick();
        // Clearing is accepted whether the store then returns null or an empty list.
        assertTrue(SearchAllDB.getSearchAllOrderList() == null || SearchAllDB.getSearchAllOrderList().isEmpty());
        assertFalse(history.isShown());
        assertFalse(search.findViewById(R.id.tv_clear).isShown());
        assertEquals("搜索历史已清除", toast());
        // typing and deleting a letter does not bring the cleared rows back
        ((EditText) search.findViewById(R.id.query)).setText("a");
        ((EditText) search.findViewById(R.id.query)).setText("");
        assertFalse(history.isShown());
    }

    @Test
    public void slidingAContactAddsAndRemovesUsualContact() {
        SearchAllActivity search = openSearch(home());
        search(search, "王五");
        awaitResult(search);
        int at = position(search, 123, "王五");
        // An order of 0 means the row is not yet a usual contact. Adding it must set the order to
        // 1 and put an owner and ssn pair into the server's contacts table.
        assertEquals(0, rows(search).get(at).getOrder());

        row(search, at).findViewById(R.id.front_holder).performClick();
        Backend.await("the contact added", 20, () -> rows(search).get(at).getOrder() == 1);
        assertTrue(contact("10002", "10003"));

        // removing takes two taps: 移出, then 确认移出
        row(search, at).findViewById(R.id.holder).performClick();
        // The row is bound again to read the slider text after the first tap changed it.
        View confirm = row(search, at);
        assertEquals("确认移出", ((TextView) confirm.findViewById(R.id.slider)).getText().toString());
        confirm.findViewById(R.id.holder).performClick();
        Backend.await("the contact removed", 20, () -> rows(search).get(at).getOrder() == 0);
        assertFalse(contact("10002", "10003"));
    }

    @Test
    public void aFailedAddOrRemoveLeavesTheContactAsItWas() {
        SearchAllActivity search = openSearch(home());
        search(search, "张三");
        awaitResult(search);
        int at = position(search, 123, "张三");
        assertEquals(1, rows(search).get(at).getOrder());
        // Stopping the server makes the removal request fail. The two holder taps are 移出 and then
        // 确认移出, as in the test above.
        StubServer.stop();
        row(search, at).findViewById(R.id.holder).performClick();
        row(search, at).findViewById(R.id.holder).performClick();
        Backend.await("the failed removal", 20, () -> rows(search).get(at).getDelete() == null);
        // After the row's delete state clears, the looper is idled, the test sleeps 1.5 s of real
        // time, and the looper is idled again. This lets late callbacks land before the order is
        // checked to still be 1.
        shadowOf(Looper.getMainLooper()).idle();
        sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(search).get(at).getOrder());
    }

    /**
     * Wraps InterruptedException in AssertionError, so callers need no checked exception and an
     * interrupt fails the test.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aResultOpensItsPage() {
        addApp("601", "PDF 阅读");
        SearchAllActivity search = openSearch(home());
        search(search, "p");
        awaitResult(search);
        ListView list = results(search);

        int person = position(search, 123, "王五");
        // Each click is followed by next, which drains the intents up to the new BrowserActivity.
        // A contact page URL ends with the contact's ssn, here 10003.
        list.performItemClick(row(search, person), person, person);
        Intent page = next(search, BrowserActivity.class);
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("10003"));

        int app = position(search, 1166, "PDF 阅读");
        list.performItemClick(row(search, app), app, app);
        assertTrue(next(search, BrowserActivity.class).getStringExtra("url").endsWith("app-page?id=601"));

        int notice = position(search, 1133, "如何重置 PIN 码");
        list.performItemClick(row(search, notice), notice, notice);
        // A notice opens exactly the URL held in its row.
        assertEquals(rows(search).get(notice).getUrl(), next(search, BrowserActivity.class).getStringExtra("url"));
    }

    @Test
    public void aFileResultOpens() {
        // Signs in as another account, whose search for the keyword must return the 会议纪要.txt file
        // row.
        SearchAllActivity search = openSearch(home("13800000001"));
        search(search, "纪要");
        awaitResult(search);
        int file = position(search, 1155, "会议纪要.txt");
        results(search).performItemClick(row(search, file), file, file);
        Intent open = next(search, ShowNormalFileActivity.class);
        // An ordinary file opens ShowNormalFileActivity with a share-download URL that carries the
        // file's uuid.
        assertTrue(open.getStringExtra("fileRemoteUrl").contains("downloadFile4Share?file_uid=f0000000000000000000000000000002"));

        // a read-only file opens in the read-only preview
        search(search, "报告");
        // The test waits for the specific name, because rows from the previous keyword stay in the
        // list until the new reply replaces them.
        Backend.await("the read-only file", 20, () -> names(search, 1155).contains("季度报告.pdf"));
        file = position(search, 1155, "季度报告.pdf");
        results(search).performItemClick(row(search, file), file, file);
        // A read-only file opens PdfPreviewActivity, keyed by fileId and not by a download URL.
        assertEquals("f0000000000000000000000000000001", next(search, PdfPreviewActivity.class).getStringExtra("fileId"));
    }

    @Test
    public void emptyKeywordAndNoResultShowTheirStates() {
        SearchAllActivity search = openSearch(home());
        // An empty keyword only shows a toast. The later no-result check uses a separate keyword.
        search(search, "");
        assertEquals("请输入搜索内容", toast());
        search(search, "无此内容");
        awaitResult(search);
        TextView none = (TextView) search.findViewById(R.id.tv_no_result);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("没有关于\"无此内容\"的内容，换个条件试试？", none.getText().toString());
        // When there is no result, the text names the keyword and the result list is GONE.
        assertEquals(View.GONE, results(search).getVisibility());
    }

    @Test
    public void eachMoreRowOpensItsOwnSearchWithTheKeyword() {
        // Adds four apps, three notices and three files whose names contain p, on top of the
        // seeded data, so that each of those sections gets a more row as asserted below.
        addApp("610", "P 应用0");
        for (int i = 1; i <= 3; i++) {
            addApp("61" + i, "P 应用" + i);
            add("articles", "id", "9" + i, "type", "公告", "title", "P 公告" + i, "abstract", "", "time", "2026-12-0" + i,
                    "url", "https://gateway.example/portal.example/my_m6/app/index.php/b/home-pocketSecretary?id=9" + i);
            add("files", "uuid", "f00000000000000000000000000009" + i, "unicode", "u" + i, "name", "p" + i + ".txt",
                    "owner", "10002", "gid", "", "readonly", "0", "time", "2026-12-01 10:00:00", "is_delete", "0", "text", "x");
        }
        SearchAllActivity search = openSearch(home());
        search(search, "p");
        awaitResult(search);
        assertEquals(List.of(12333, 116666, 113333, 115555), kinds(search, 12333, 116666, 113333, 115555));

        // Each entry holds the kind of a more row, the id of its button, and the screen that the
        // button must start with the keyword.
        Object[][] more = {{113333, R.id.rl_article_more, SearchArticleActivity.class},
                {115555, R.id.rl_file_more, SearchFileActivity.class},
                {116666, R.id.rl_app_more, SearchAppActivity.class},
                {12333, R.id.rl_contact_more, SearchingActivity.class}};
        for (Object[] m : more) {
            // A null name picks the first row of that kind. Each iteration drains intents up to
            // its own screen, so the order of the table matters only for the contact entry, which
            // finishes the search screen.
            row(search, position(search, (Integer) m[0], null)).findViewById((Integer) m[1]).performClick();
            Intent intent = next(search, (Class<?>) m[2]);
            assertEquals("p", intent.getStringExtra("query"));
        }
        // the contact search leaves the global one
        assertTrue(search.isFinishing());
    }
}
