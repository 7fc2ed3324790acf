/*
 * Shows the device's bound serial (the vsn in BindInfo) split into three groups, and copies the
 * raw serial to the clipboard when the button is tapped. initWidget sets both views' top margins
 * as a share of screen width.
 */
package com.sina.merp.view.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.helper.PixelHelper;
import com.sina.vdun.internal.bean.BindInfo;

import org.kymjs.kjframe.ui.BindView;

public class CheckSerialFragment extends TitleBarFragment {

    /**
     * Top margin as a share of screen width, used for the number and again for the gap down to the
     * button.
     */
    private final float m_topHeight = 0.31428573f;

    @BindView(id = R.id.serial_txt_number)
    private TextView txtNumber;

    @BindView(id = R.id.serial_button,click = true )
    private Button btnCopy;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        return View.inflate(outsideAty, R.layout.layout_check_serial_fragment, null);
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()){
            case R.id.serial_button:
                ClipboardManager clip=(ClipboardManager)MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard gets the raw serial without the display spaces.
                clip.setText(BindInfo.getBindInfo(MerpApplication.getContext()).vsn);
                Toast.makeText(outsideAty,"复制成功",Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtNumber
                .getLayoutParams();
        // With a 1080 px screen: (int)(339.43 + 0.5) = 339.
        params.topMargin = (int) (PixelHelper.getScreenWidth() * m_topHeight + 0.5f);
        txtNumber.setLayoutParams(params);
        int curheight = params.topMargin;

        BindInfo info = BindInfo.getBindInfo(MerpApplication.getContext());
        // Splits the serial as 3 + 3 + the rest, so "ABCDEFGHI" shows as "ABC DEF GHI"; substring
        // needs vsn to be at least 6 characters long.
        String vsn = info.vsn.substring(0,3)+" "+info.vsn.substring(3,6)+" "+info.vsn.substring(6);
        txtNumber.setText(vsn);

        params =  (RelativeLayout.LayoutParams) btnCopy
                .getLayoutParams();
        // Button margin is the number's margin plus one more share; with 1080 px, (int)(339.43 +
        // 0.5 + 339) = 678.
        params.topMargin = (int) (PixelHelper.getScreenWidth() * m_topHeight + 0.5f+curheight) ;
        btnCopy.setLayoutParams(params);

    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        outsideAty.finish();
        outsideAty.overridePendingTransition(
                R.anim.in_from_left_normal,
                R.anim.out_to_right_normal
        );
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);
        actionBarRes.title = getString(R.string.title_check_serial);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

}
