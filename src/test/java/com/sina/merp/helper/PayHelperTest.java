package com.sina.merp.helper;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.idle;
import static com.sina.merp.sub_activity.BrowserActivityTest.open;
import static com.sina.merp.sub_activity.BrowserActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayHelperTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The redirect target that both pay links carry. Its load in the web view marks the payment
     * flow as finished.
     */
    static final String DONE = "https://gateway.example/portal.example/my_m6/app/index.php/b/pay-done?order=A100";

    /** The page navigates to url, as a pay button's link does. */
    static boolean follow(String url) {
        // Returns the client's answer, where true means the app took the URL instead of the web
        // view loading it.
        return web().getWebViewClient().shouldOverrideUrlLoading(BrowserActivity.getWebView(), url);
    }

    @Test
    public void alipayAnswersUnpaidAndThePageGetsItsCallback() throws Exception {
        open(home(), APP);
        // The order fields and redirect_uri are URL-encoded as query values, so the & and = inside
        // them do not split the outer link's query.
        assertTrue(follow("http://alipay?order=" + java.net.URLEncoder.encode("out_trade_no=A100&total_amount=12.00", "UTF-8")
                + "&redirect_uri=" + java.net.URLEncoder.encode(DONE, "UTF-8")));
        // The outcome arrives asynchronously from the Backend rule's server, so the test polls
        // until the web view's last loaded URL is DONE.
        Backend.await("the pay result", 20, () -> DONE.equals(web().getLastLoadedUrl()));
    }

    @Test
    public void wechatWithoutTheAppSaysSoAndLoadsNothing() throws Exception {
        open(home(), APP);
        // The URL loaded before the link is kept, to show afterwards that no redirect was loaded.
        String before = web().getLastLoadedUrl();
        assertTrue(follow("http://wechat?appid=wx1&partnerid=p1&prepayid=pp1&package=Sign%3DWXPay&noncestr=n1&timestamp=1&sign=s1"
                + "&redirect_uri=" + java.net.URLEncoder.encode(DONE, "UTF-8")));
        idle();
        assertEquals("微信未安装", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString());
        assertEquals(before, web().getLastLoadedUrl());
    }

    @Test
    public void otherLinksAreNoPayRequests() {
        PayHelper pay = PayHelper.getInstance();
        assertTrue(pay.isPayUrl("http://wechat/?appid=1"));
        assertTrue(!pay.isPayUrl("https://alipay?order=1"));
        assertTrue(!pay.isPayUrl("http://alipay.example/?order=1"));
    }
}
