/*
 * Runs NewsAuthActivity on a view intent in Robolectric and reads the result it sets before
 * finishing. With a bound, signed-in user, a link on the sinainternalc scheme must come back OK.
 * The result carries the account's email, the shared number id, a 32-character validate string and
 * a date near the current time. A link on any other scheme must come back cancelled. Both tests
 * rely on the Backend rule for the stubbed server.
 */
package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.SignedIn;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The news app's auth request (sinainternalc://...) gets the bound user's answer. */
@RunWith(RobolectricTestRunner.class)
public class NewsAuthActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void newsAppGetsTheUsersAnswer() {
        // The sign-in has to happen before the activity is built, because setup() runs onCreate,
        // and the test expects the answer to be set by then.
        SignedIn.as("13800000002", "123456");
        Intent ask = new Intent(Intent.ACTION_VIEW, Uri.parse("sinainternalc://auth?from=news"));
        Activity auth = Robolectric.buildActivity(NewsAuthActivity.class, ask).setup().get();
        ShadowActivity answer = shadowOf(auth);
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, answer.getResultCode());
        Intent data = answer.getResultIntent();
        String email = VDunController.getEmail(MerpApplication.getContext());
        // The email must be non-empty, so that the equality check below cannot pass on two empty
        // values.
        assertFalse(email.isEmpty());
        assertEquals(email, data.getStringExtra("email"));
        assertEquals(CommonUtils.getShareNumId(MerpApplication.getContext()), data.getStringExtra("eno"));
        // Only the length of validate is checked. The date extra is parsed as epoch milliseconds
        // and must lie within one minute of the clock, which leaves room for the test's own run
        // time.
        assertEquals(32, data.getStringExtra("validate").length());
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(data.getStringExtra("date"))) < 60000);
    }

    @Test
    public void otherLinksAreRefused() {
        // There is no sign-in here, so the refusal comes from the link alone.
        Intent ask = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/auth"));
        Activity auth = Robolectric.buildActivity(NewsAuthActivity.class, ask).setup().get();
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
    }
}
