/*
 * Offers two ways to recover a forgotten static or mailbox password: a reset through
 * ConfirmMailFragment, or a call to a hotline. The reset row rl1 stays visible only when the
 * user's mail contains "@staff". That mail is taken from VDunController.mail or, when it is null,
 * from VDunController.getEmail. Back returns to ConfirmStaticFragment when a BindActivity exists
 * in AppManager's stack and to ModifyStaticFragment otherwise. Screen swaps go through a
 * changeFragment helper that handles BindActivity and SimpleBackActivity hosts.
 */
package com.sina.merp.view.fragment.bind;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.helper.Jabberhelper;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.fragment.ModifyStaticFragment;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.widget.lock.LockController;

import org.kymjs.kjframe.ui.BindView;

public class ForgetPinMainFragment extends TitleBarFragment {
    @BindView(id = R.id.rl1, click = true)
    private RelativeLayout rl1;
    @BindView(id = R.id.rl2, click = true)
    private RelativeLayout rl2;

    @BindView(id = R.id.text1)
    private TextView text1;
    @BindView(id = R.id.text2)
    private TextView text2;
    @BindView(id = R.id.titletv)
    private TextView titletext;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.bind_forget_pin, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        actionBarRes.title = "忘记静态密码";
        actionBarRes.backImageId = R.mipmap.lt_button_back;
        // The flag stored by ConfirmMsgFragment decides whether this screen is titled for a
        // mailbox password instead of a static one.
        String iss_vp = CommonUtils.getIsVp(MerpApplication.getContext());
        if (iss_vp.equals("1")) {
            actionBarRes.title = "验证邮箱密码";
            titletext.setText("忘记邮箱密码? 您可以:");
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initWidget(View parentView) {

        // The bold middle dot acts as a bullet, and the hotline number is underlined through
        // Html.fromHtml.
        text2.setText(Html.fromHtml("<b>\u00b7 </b>拨打24小时热线<u>010-00000002</u>处理"));

        String mail;
        // Uses the stored email when the controller has no mail set yet.
        if (VDunController.mail == null) {
            mail = VDunController.getEmail(MerpApplication.getContext());
        } else {
            mail = VDunController.mail;
        }

        if (mail.contains("@staff")) {
            text1.setText(Html.fromHtml("<b>\u00b7 </b>点击这里重置"));
        } else {
            rl1.setVisibility(View.GONE);
        }
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.rl1:
                changeFragment(new ConfirmMailFragment());
                break;
            case R.id.rl2:
                final String tel = "tel:" + "010-00000002";
                // As in ConfirmMailFragment, only JABBER_NONE opens the system dialer; other
                // results skip it here.
                int nType = Jabberhelper.getInstance().dialNumberType(tel);
                if (nType == Jabberhelper.JABBER_NONE) {
                    LockController.forceForeground();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tel));
                    AppManager.create().topActivity().startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackClick() {
        // The base back handling runs first, then the previous screen is swapped in.
        super.onBackClick();
        // findActivity searches AppManager for a BindActivity anywhere in its list, not just on
        // top, to choose which screen to return to.
        Activity aty = AppManager.create().findActivity(BindActivity.class);
        if (aty == null) {
            changeFragment(new ModifyStaticFragment());
        } else {
            changeFragment(new ConfirmStaticFragment());
        }
    }

    /**
     * For any top activity other than BindActivity or SimpleBackActivity, the swap is skipped.
     */
    private static void changeFragment(TitleBarFragment chgFragment) {
        Activity aty = AppManager.create().topActivity();
        if (aty instanceof BindActivity) {
            ((BindActivity) aty).changeFragment(chgFragment);
        } else if (aty instanceof SimpleBackActivity) {
            ((SimpleBackActivity) aty).changeFragment(chgFragment);
        }
    }
}
