/*
 * Shows a screen where the user types a mailbox password, reached from ForgetPinMainFragment as
 * one way to reset a forgotten password. Tapping OK posts a blocking "requesting" message to
 * ViewHandler and hands the text to VDunController.confirmPinMailPwd. An empty entry only writes
 * an error into errorText. The forget link hides the keyboard and may open the system dialer for a
 * hotline. Going back hides the keyboard and swaps the host's content to ForgetPinMainFragment
 * through the static changeFragment helper.
 */
package com.sina.merp.view.fragment.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.helper.Jabberhelper;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;

import org.kymjs.kjframe.ui.BindView;

public class ConfirmMailFragment extends TitleBarFragment {

    /**
     * Inline error label; alertDialog writes its message here rather than opening a dialog.
     */
    @BindView(id = R.id.error_text)
    private TextView errorText;
    @BindView(id = R.id.confirm_mail_edit, click = true)
    private EditText text;
    @BindView(id = R.id.confirm_mail_btn_ok, click = true)
    private Button btn;

    @BindView(id = R.id.bind_mail_tip_txt, click = true)
    private TextView tipText;

    @BindView(id = R.id.forget_msg, click = true)
    private TextView forgetBtn;

    @BindView(id = R.id.titlebar_img_back, click = true)
    private ImageView imgBack;

    private int count;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root is not attached here; the base class
        // places the returned view.
        return View.inflate(getActivity(), R.layout.bind_confirm_mail, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        actionBarRes.title = "输入邮箱密码";
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    public void onBackClick() {
        // The keyboard is hidden before the screen swap so it does not stay open over the next
        // fragment.
        InputMethodManager imm = (InputMethodManager)
                MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // 得到InputMethodManager的实例

        View view = outsideAty.getCurrentFocus();
        // getCurrentFocus returns null when nothing in the host has focus, and then there is no
        // window token to hide the keyboard with.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏
        }
        // The forget screen is requested before super.onBackClick runs, so the replacement is in
        // place before the base class handles back.
        ConfirmMailFragment.changeFragment(new ForgetPinMainFragment());
        super.onBackClick();
    }

    @Override
    protected void initData() {
        // Opens the keyboard on the password field as soon as the data step runs.
        VDunController.showTextSoftInput(text);
    }

    @Override
    protected void initWidget(View parentView) {
        tipText.setText("请输入您的邮箱密码");

        String mail = VDunController.mail;
        // The host's back image is only made visible once VDunController.mail has been set; with
        // null mail its visibility is left unchanged.
        if (mail != null){
            outsideAty.mImgBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.forget_msg:
                InputMethodManager imm = (InputMethodManager)
                        MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // 得到InputMethodManager的实例

                View view = outsideAty.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏
                }


                final String tel = "tel:" + "010-00000001";
                // Jabberhelper classifies the tel: URI first; only JABBER_NONE leads to the local
                // dialer below, and any other result skips it here.
                int nType = Jabberhelper.getInstance().dialNumberType(tel);
                if (nType == Jabberhelper.JABBER_NONE) {
                    // Called right before the dialer activity starts, so the app's lock handling
                    // sees this as a deliberate trip out of the foreground.
                    LockController.forceForeground();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tel));
                    // The intent starts from AppManager's top activity, not from this fragment's
                    // own context.
                    AppManager.create().topActivity().startActivity(intent);
                }
                break;
            case R.id.confirm_mail_btn_ok:
                String content = text.getText().toString();
                if(content.length() == 0) {
                    alertDialog("请输入内容");
                    // An empty field stops here, before any blocking indicator or request is sent.
                    break;
                }
                // The blocking indicator is shown before the request so the user cannot resubmit
                // while it is pending.
                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, "请求中...").sendToTarget();
                // Nothing else happens in this fragment after the call; the outcome is handled by
                // VDunController.
                VDunController.confirmPinMailPwd(content);
            default:
                break;
        }
    }

    /**
     * Only a BindActivity or SimpleBackActivity on top can swap fragments; for any other top
     * activity the call does nothing.
     */
    private static void changeFragment(TitleBarFragment chgFragment) {
        Activity aty = AppManager.create().topActivity();
        if (aty instanceof BindActivity) {
            ((BindActivity)aty).changeFragment(chgFragment);
        } else if (aty instanceof SimpleBackActivity) {
            ((SimpleBackActivity)aty).changeFragment(chgFragment);
        }
    }

    /**
     * Called for validation errors; it overwrites any earlier message in the label.
     */
    public void alertDialog(String res) {
        errorText.setText(res);
    }
}
