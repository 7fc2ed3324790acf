/*
 * Opens a page in ScanBrowserActivity and checks that the page gets the AI_COMMON JavaScript
 * interface. Calling that interface's scanWeb must start ZBarScannerActivity for a result.
 * BrowserActivityTest.home() prepares the signed-in main screen first.
 */
package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.sina.merp.Backend;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanBrowserActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void thePageOfAScannedAddressHasTheBridge() {
        BrowserActivityTest.home();
        Activity scan = Robolectric.buildActivity(ScanBrowserActivity.class,
                new Intent().putExtra("url", BrowserActivityTest.APP)).setup().get();
        // getWebView is static, so the web view is read from the class and not from the scan
        // activity instance. "onScan" is only the callback name passed to the bridge.
        AI_COMMON bridge = (AI_COMMON) shadowOf(ScanBrowserActivity.getWebView()).getJavascriptInterface("AI_COMMON");
        bridge.scanWeb("onScan");
        // Only the class of the started scanner is checked; what happens with the scan result is
        // not.
        assertEquals(ZBarScannerActivity.class.getName(),
                shadowOf(scan).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
