/*
 * Lets the user enter the six-digit passcode shown elsewhere and works out how far the device
 * clock is off. next() compares the entry with the seed's one-time passwords at shifted times. It
 * then opens SyncClockDialogFragment with the offset it found, a passcode and the current time. No
 * match, or an input that is not six characters long, only shows a toast.
 */
package com.sina.merp.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.utils.ToastUtils;

import org.kymjs.kjframe.ui.BindView;

public class SyncClockFragment extends TitleBarFragment {

    @BindView(id = R.id.sync_btn_ok, click = true)
    private Button mBtn;

    @BindView(id = R.id.sync_edit, click = true)
    private EditText mEdit;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return View.inflate(outsideAty, R.layout.layout_sync_clock_fragment,
                null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);
        actionBarRes.title = getString(R.string.title_sync_clock);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal,
                R.anim.out_to_right_normal);
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.sync_btn_ok:
                next();
                break;

            default:
                break;
        }
    }

    private void next() {
        String code = mEdit.getText().toString();

        SeedInfo info = SeedInfo.getSeedInfo(MerpApplication.getContext());
        // Only the length is checked. Non-digit input simply never matches.
        if (code.length() == 6) {

            // Hides the soft keyboard before the search and the dialog.
            InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(MerpApplication.getContext().INPUT_METHOD_SERVICE);
            View view = outsideAty.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // search minute steps within +/-600 seconds for the entered code,
            // then walk back second by second to find where it stops matching
            boolean isFound = false;
            int nOffset = 0;
            String passcode = "";
            int offset = -600;
            // Coarse offsets run from -600 to 540 in steps of 60, which is 20 candidates.
            while (offset < 600) {
                String otp = info.getOtp(offset);
                if (otp.equals(code)) {
                    int i = 0;
                    // Walks back from the match until the code changes. For example, if offsets
                    // offset-3 through offset match and offset-4 does not, the loop exits with i =
                    // -5. The ++i makes that -4, so nOffset = offset-4, the first non-matching
                    // second below the window.
                    while (otp.equals(code)) {
                        otp = info.getOtp(offset + i);
                        i--;
                    }
                    nOffset = offset + ++i;
                    // The passcode shown in the dialog is the one for 60 seconds before the
                    // matched step.
                    passcode = info.getOtp(offset - 60);
                    isFound = true;
                    break;
                }
                offset += 60;
            }
            if (isFound) {
                String str = String.valueOf(nOffset);
                // This timestamp lets the dialog add the time that passes before the user
                // confirms.
                long time = System.currentTimeMillis();
                SyncClockDialogFragment fra = new SyncClockDialogFragment();
                // Arguments are set right after show(). This works because the show transaction is
                // committed later, before onCreateView reads the bundle.
                fra.show(getFragmentManager(), "SyncClockDialogFragment");
                Bundle bd = new Bundle();
                bd.putString("code", passcode);
                bd.putString("offset", str);
                bd.putLong("time", time);
                fra.setArguments(bd);
                return;
            } else {
                ToastUtils.show(outsideAty, "时间偏移过大，无法校正");
            }
        } else {
            ToastUtils.show(outsideAty, "动态码输入有误");
        }

    }

}
