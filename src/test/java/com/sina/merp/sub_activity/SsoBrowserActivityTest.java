/*
 * Checks the case where another app starts SsoBrowserActivity with an encrypted url while nobody
 * is signed in. The screen must set result code 10700 and return the same code, encrypted with
 * AesUtils under the key the request used, in the code extra. It must also finish at once.
 */
package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sina.merp.utils.AesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsoBrowserActivityTest {

    @Test
    public void anotherAppAskingWhileNobodyIsSignedInGetsNotLoggedIn() {
        Activity sso = Robolectric.buildActivity(SsoBrowserActivity.class,
                new Intent().putExtra("url", AesUtils.encrypt("YOUR_AES_KEY", "https://portal.example/sso"))).setup().get();
        assertEquals(10700, shadowOf(sso).getResultCode());
        assertEquals(AesUtils.encrypt("YOUR_AES_KEY", "10700"), shadowOf(sso).getResultIntent().getStringExtra("code"));
        assertTrue(sso.isFinishing());
    }
}
