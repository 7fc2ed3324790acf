/*
 * Checks that the one-time code screen shows the seed's current code and replaces it when the
 * seed's token time moves back by a period. shown() joins the page's six LED digit views into one
 * string, and each comparison waits on the Backend rule until the display catches up.
 */
package com.sina.merp.view.fragment;

import static com.sina.merp.vdun.controller.VDunControllerTest.settingsRow;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.view.widget.common.LedTextView;
import com.sina.vdun.internal.bean.SeedInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one-time code screen (settings → 动态码管理). */
@RunWith(RobolectricTestRunner.class)
public class VdunAdminFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /**
     * Concatenates the six digit views in order from txt1 to txt6, so the result lines up with the
     * six-character string that getOtp() returns.
     */
    static String shown(Activity a) {
        StringBuilder code = new StringBuilder();
        for (int id : new int[] {R.id.home_passcoder_txt1, R.id.home_passcoder_txt2, R.id.home_passcoder_txt3,
                R.id.home_passcoder_txt4, R.id.home_passcoder_txt5, R.id.home_passcoder_txt6}) {
            code.append(((LedTextView) a.findViewById(id)).getTimeViewText());
        }
        return code.toString();
    }

    @Test
    public void showsTheOneTimeCodeAndRefreshesItEachPeriod() {
        Activity page = settingsRow("13800000002", "123456", R.id.vdun_layout);
        SeedInfo seed = SeedInfo.getSeedInfo(MerpApplication.getContext());
        Backend.await("the one-time code", 10, () -> shown(page).equals(seed.getOtp()));
        String first = shown(page);

        // a period passes on the token clock (the codes run on the wall clock less the kept offset)
        SeedInfo.updateSeedTime(seed.tokenTime - 60000, MerpApplication.getContext());
        SeedInfo later = SeedInfo.getSeedInfo(MerpApplication.getContext());
        Backend.await("the next period's code", 10, () -> shown(page).equals(later.getOtp()));
        // Rules out the two codes being equal, which would let the wait above pass without any
        // refresh.
        assertNotEquals(first, shown(page));
    }
}
