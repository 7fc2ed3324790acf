/*
 * Drives the in-app browser end to end under Robolectric. home() signs in, starts the one-time
 * code refresher and obtains a proxy token; open() posts the view-handler message that launches
 * BrowserActivity and builds the activity it started. The tests then act on its WebView through
 * the shadow. The shadow WebView loads nothing, so page() fetches the last loaded URL itself with
 * the recorded headers, and pageLoaded() fires the client's start and finish callbacks by hand.
 * Each test calls home() before open(), and the helpers are static so other tests reuse them.
 */
package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.data.DataController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.PopUpMenu.PopUpController;
import com.sina.merp.view.widget.web.interfaces.forward.AI_ERROR;
import com.sina.merp.view.widget.web.interfaces.forward.AI_STAT;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.merp.view.widget.web.logical.SessionController;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Tests expect the browser to load exactly this string, and the clipboard and share-intent
     * checks expect it back unchanged.
     */
    public static final String APP = "https://gateway.example/portal.example/my_m6/app/index.php/b/app-page?id=101";

    /** Signs in, opens the main screen and fetches the proxy token as the unlock does (LockController.doFinishLock). */
    public static Activity home() {
        SessionController.init(); // as AppStart does
        SignedIn.as("13800000002", "123456");
        Activity home = Robolectric.buildActivity(Entrance.class).setup().get();
        PasscodeRefresher.start();
        // The token is requested only after the passcode is non-empty, matching the order of the
        // unlock flow named above.
        Backend.await("the one-time code", 10, () -> !PasscodeRefresher.getPasscode().isEmpty());
        // A one-element array lets the anonymous callback set a flag that the polling lambda can
        // read, since captured locals must be effectively final.
        boolean[] got = new boolean[1];
        ProxyController.requestToken(new ProxyController.Callback() {
            public void call() {
                got[0] = true;
            }

            // A failed request leaves the flag false, so the test never proceeds on failure and
            // the wait below decides the outcome.
            public void callFailed() {
            }
        });
        Backend.await("the proxy token", 20, () -> got[0]);
        return home;
    }

    /** Opens url in the browser as the app does (ViewHandler message 30 from the top screen). */
    public static BrowserActivity open(Activity from, String url) {
        // The URL rides as the message's obj. Idling the main looper lets the handler process the
        // message and start the activity.
        ViewHandler.getInstance().obtainMessage(30, url).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Drains the caller's queue of started activities, skipping any other activity the handler
        // started. The first BrowserActivity intent found is built through its full setup
        // lifecycle.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(BrowserActivity.class.getName())) {
                return Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
            }
        }
        // Reached when the queue empties without a browser intent.
        throw new AssertionError("no browser started");
    }

    public static ShadowWebView web() {
        // The WebView is reached through BrowserActivity's static accessor rather than through an
        // activity instance.
        return shadowOf(BrowserActivity.getWebView());
    }

    /** The stand-in's answer to the browser's last load, asked for as the WebView does (Robolectric's loads nothing). */
    public static String page() throws java.io.IOException {
        // Opens a real HTTP connection to the last loaded URL, so the server sees the request a
        // device would send.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(web().getLastLoadedUrl()).openConnection();
        // Copies every recorded extra header, Authorization included, onto the request.
        web().getLastAdditionalHttpHeaders().forEach(http::setRequestProperty);
        // Codes of 400 and above switch to the error stream, because getInputStream throws for
        // error statuses. Either way the body is returned as UTF-8 text.
        try (java.io.InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The page has loaded (what the WebView reports when it has). */
    static void pageLoaded(String url) {
        WebView view = BrowserActivity.getWebView();
        // The shadow WebView does not report loads, so the test calls onPageStarted and then
        // onPageFinished itself, in the order a real load does.
        web().getWebViewClient().onPageStarted(view, url, null);
        web().getWebViewClient().onPageFinished(view, url);
        // Lets any work the callbacks posted to the main thread run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drop-down menu and taps the item with this text. */
    static void tapMenu(Activity browser, String text) {
        browser.findViewById(R.id.titlebar_img_menu).performClick();
        // Robolectric records the latest popup the application showed, which is the one the menu
        // click just opened.
        PopupWindow popup = shadowOf(browser.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds a fresh row for index i, and the click is performed on that built
            // row's root layout.
            View row = list.getAdapter().getView(i, null, list);
            // Matching reads the controller's static item list at the same index, so this relies
            // on the adapter following that list in order.
            if (PopUpController.itemList.get(i).getTxt().equals(text)) {
                row.findViewById(R.id.root_layout).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row's text matches, for example when the page never defined that item.
        throw new AssertionError("no menu item " + text);
    }

    /** The text of the app's (custom view) toast. */
    public static String toast() {
        // The app's toasts use a custom view, so the text is read from its toasttext view rather
        // than from the shadow's plain toast text.
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
    }

    public static void idle() {
        // The condition is already true, with a limit of 5. The fixed 200 ms sleep that follows
        // gives work on the bridge's thread time to post its results before the main looper is
        // idled.
        Backend.await("the bridge's thread", 5, () -> true);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWebAppWithProxyAuthHeaders() {
        Activity home = home();
        open(home, APP);
        assertEquals(APP, web().getLastLoadedUrl());
        Map<String, String> headers = web().getLastAdditionalHttpHeaders();
        // The header has the form "Basic " plus Base64. Skipping those six characters leaves the
        // encoded user:password pair, which is then decoded.
        String pair = new String(Base64.decode(headers.get("Authorization").substring(6), Base64.DEFAULT));
        String stored = DataController.getSharedPreferences(home).getString("AUTH_PAIR_USERNAME", "");
        // The decoded pair must begin with the stored auth user name and a colon. The name must
        // also be non-empty, so the check cannot pass on a missing value.
        assertTrue(pair, !stored.isEmpty() && pair.startsWith(stored + ":"));
        assertNotNull(headers.get("RequestId"));
        // Each of these names must be registered as a JavaScript interface on the WebView, so that
        // pages can call the bridge.
        for (String name : new String[] {"AI_COMMON", "AI_STAT", "AI_UPDATE", "AI_LOGIN", "AI_ERROR", "AI_THEME", "AI_CLIPBOARD"}) {
            assertNotNull(name, web().getJavascriptInterface(name));
        }
    }

    @Test
    public void pageErrorShowsErrorPageAndRetryReloadsThePage() {
        open(home(), APP);
        // Reports a host lookup failure for the page's own URL. The browser answers by loading its
        // bundled error page.
        web().getWebViewClient().onReceivedError(BrowserActivity.getWebView(), -2, "net::ERR_NAME_NOT_RESOLVED", APP);
        assertEquals("file:///android_asset/html/network_received_error.html", web().getLastLoadedUrl());
        // the error page's button
        ((AI_ERROR) web().getJavascriptInterface("AI_ERROR")).retry();
        // Idling runs the reload that retry posts, which must bring back the original URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP, web().getLastLoadedUrl());
    }

    @Test
    public void pageTitleAndBackUrl() {
        BrowserActivity browser = open(home(), APP);
        AI_STAT stat = (AI_STAT) web().getJavascriptInterface("AI_STAT");
        // The bridge methods are called directly, as the page's script would call them; idle()
        // lets their posted UI work finish before the title is read.
        stat.change_title("请假申请");
        stat.change_back_url("https://gateway.corp.example/portal.corp.example/my_m6/app/index.php/b/app-page?id=102");
        idle();
        assertEquals("请假申请", browser.getPageTitle());
        // With a back URL set, the back button loads that URL instead of leaving the activity.
        browser.findViewById(R.id.titlebar_img_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web().getLastLoadedUrl().endsWith("app-page?id=102"));
        // close_view finishes the browser, which the isFinishing check sees after idling.
        stat.close_view();
        idle();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void defaultMenuRefreshesAndOpensMessages() {
        BrowserActivity browser = open(home(), APP);
        // Each menu test marks the page loaded before it defines the menu.
        pageLoaded(APP);
        ((AI_STAT) web().getJavascriptInterface("AI_STAT")).define_dropdown_list("default");
        idle();
        // Refresh reloads the same page, so the last loaded URL stays equal to APP.
        tapMenu(browser, browser.getString(R.string.dropdown_btn_refresh));
        assertEquals(APP, web().getLastLoadedUrl());
        tapMenu(browser, browser.getString(R.string.dropdown_btn_message));
        // The messages item leaves the browser for the entrance activity.
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(Entrance.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pageDefinedMenuItems() {
        BrowserActivity browser = open(home(), APP);
        pageLoaded(APP);
        ((AI_STAT) web().getJavascriptInterface("AI_STAT")).define_dropdown_list("[{\"title\":\"我的审批\",\"icon\":\"appr\",\"type\":\"url\","
                + "\"url\":\"https://gateway.corp.example/portal.corp.example/my_m6/app/index.php/b/audit\"},"
                + "{\"title\":\"保存\",\"icon\":\"config\",\"type\":\"javascript\",\"js\":\"save()\"}]");
        idle();
        tapMenu(browser, "我的审批");
        assertTrue(web().getLastLoadedUrl().endsWith("/b/audit"));
        tapMenu(browser, "保存");
        assertEquals("javascript:save()", web().getLastLoadedUrl());
    }

    @Test
    public void shareLinkCopiesUrlAndSharesToChat() {
        BrowserActivity browser = open(home(), APP);
        pageLoaded(APP);
        ((AI_STAT) web().getJavascriptInterface("AI_STAT")).define_dropdown_list(
                "[{\"title\":\"分享链接\",\"icon\":\"sharelink\",\"type\":\"none\"}]");
        // An item of type none with the sharelink icon opens the share panel instead of loading
        // anything.
        idle();
        tapMenu(browser, "分享链接");
        // rl_share is a static view on BrowserActivity, so it is read without the instance.
        assertEquals(View.VISIBLE, BrowserActivity.rl_share.getVisibility());
        browser.findViewById(R.id.rl_copy_link).performClick();
        ClipboardManager clip = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the current page URL on the clipboard.
        assertEquals(APP, clip.getText().toString());
        browser.findViewById(R.id.rl_msg).performClick();
        Intent chat = shadowOf(browser).getNextStartedActivity();
        assertEquals(RecentMessageActivity.class.getName(), chat.getComponent().getClassName());
        // The chat item passes the page URL to the recent-messages screen as the shareLink extra.
        assertEquals(APP, chat.getStringExtra("shareLink"));
    }

    @Test
    public void shareToWeChatAndWeibo() {
        BrowserActivity browser = open(home(), APP);
        pageLoaded(APP);
        // Sets the static share flag and sends message 79 to the view handler directly, rather
        // than through the menu, before the panel buttons are tapped.
        BrowserActivity.shareLink = true;
        ViewHandler.getInstance().obtainMessage(79).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // no WeChat app on this device
        browser.findViewById(R.id.rl_wx).performClick();
        // With no such app installed, the first button only shows this toast, which says the
        // client was not found.
        assertEquals("未检测到微信客户端", toast());
        // the Weibo app is there; its (stand-in) share answers failed
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // Installing a package of this name in the shadow package manager makes
        // CommonUtils.isPkgInstalled return true, which the next line asserts before the tap.
        shadowOf(browser.getPackageManager()).installPackage(weibo);
        assertTrue(CommonUtils.isPkgInstalled());
        browser.findViewById(R.id.rl_weibo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast means the share failed. It is read after idling, so the result has reached the
        // main thread.
        assertEquals("分享失败", toast());
    }
    @Test
    public void offlineShowsTheNetworkErrorPageAndRetryLoadsThePageOnceOnline() {
        Activity home = home();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // The saved network info is cleared here, so the browser finds no connection when it
        // opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(home, APP);
        // Offline, the browser loads the bundled network error page instead of the URL.
        assertEquals("file:///android_asset/html/network_error.html", web().getLastLoadedUrl());
        // The saved network is restored before retry, so the retry can load the real URL.
        shadowOf(cm).setActiveNetworkInfo(online);
        ((AI_ERROR) web().getJavascriptInterface("AI_ERROR")).retry();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP, web().getLastLoadedUrl());
    }
}
