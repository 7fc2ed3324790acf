/*
 * Checks how a tel: link followed in the browser page is dialled. Without the package that the
 * second test installs, the link becomes a VIEW intent on the same tel: URI. With that package, a
 * dialog offers that app or the phone. Links go through PayHelperTest.follow, which takes the web
 * view client's path, and each started intent is read from the browser's shadow.
 */
package com.sina.merp.helper;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JabberhelperTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void aNumberIsDialledByThePhoneWithoutJabber() {
        BrowserActivity browser = open(home(), APP);
        // follow calls the client's shouldOverrideUrlLoading directly, as the page's navigation to
        // the link would.
        PayHelperTest.follow("tel:01062675000");
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:01062675000", dial.getDataString());
    }

    @Test
    public void withJabberTheDialogOffersJabberOrThePhone() {
        BrowserActivity browser = open(home(), APP);
        PackageInfo jabber = new PackageInfo();
        jabber.packageName = "com.cisco.im";
        // Adding a package under that name to the shadow package manager is all this test does
        // before the dialog is expected.
        shadowOf(browser.getPackageManager()).installPackage(jabber);

        PayHelperTest.follow("tel:01062675000");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ok_txt picks the other app: 01062675000 keeps 5000 and becomes ciscotel:5000.
        dialog.findViewById(R.id.ok_txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a Beijing number goes to Jabber as its extension, the last four digits
        assertEquals("ciscotel:5000", shadowOf(browser).getNextStartedActivity().getDataString());

        PayHelperTest.follow("tel:02162675000");
        // dial_txt picks the phone, which receives the whole number unchanged in a tel: URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.dial_txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:02162675000", shadowOf(browser).getNextStartedActivity().getDataString());
    }
}
