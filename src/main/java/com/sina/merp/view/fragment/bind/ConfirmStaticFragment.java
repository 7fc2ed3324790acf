/*
 * Asks for a static password, or a mailbox password when the stored is_vp flag is "1", and submits
 * it with VDunController.confirmStatic behind a blocking indicator from ViewHandler. The flag is
 * read from CommonUtils for the title in setActionBarRes and read again at the end of initData,
 * where the stored value decides the final state. When it is "1" a panel with two dial links
 * appears, the hint changes and the forget link is hidden. The forget link hides the keyboard and
 * swaps to ForgetPinMainFragment, but only inside a BindActivity. Validation errors appear in a
 * MaterialDialog.
 */
package com.sina.merp.view.fragment.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;

import org.kymjs.kjframe.ui.BindView;

public class ConfirmStaticFragment extends TitleBarFragment {
    @BindView(id = R.id.static_edit, click = true)
    private EditText mEdit;
    @BindView(id = R.id.static_btn_ok, click = true)
    private Button mBtn;
    @BindView(id = R.id.error_text)
    private TextView errorText;

    @BindView(id = R.id.error_text1)
    private TextView errorText1;

    @BindView(id = R.id.error_text2, click = true)
    private TextView errorText2;
    @BindView(id = R.id.error_text3, click = true)
    private TextView errorText3;
    @BindView(id = R.id.forget_msg, click = true)
    private TextView forgetText;

    @BindView(id = R.id.vprl, click = true)
    private RelativeLayout vprl;
    /**
     * Overwritten from CommonUtils in setActionBarRes and initData, so the "0" default only
     * matters before those run.
     */
    private String is_vp = "0";

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.confirm_static_psw, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        actionBarRes.title = "验证静态密码";
        // Reading the stored flag here lets the title change before initData runs.
        is_vp = CommonUtils.getIsVp(MerpApplication.getContext());
        if (is_vp.equals("1")) {
            actionBarRes.title = "验证邮箱密码";
        }
    }

    @Override
    protected void initData() {
        VDunController.showTextSoftInput(mEdit);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The bundle value is applied first, but the stored flag below is read afterwards
            // regardless of the bundle.
            is_vp = bundle.getString("is_vp");
            if (is_vp.equals("1")) {
                errorText2.setText(Html.fromHtml("王&nbsp;&nbsp;&nbsp;&nbsp;明&nbsp;&nbsp;<u>138-0000-0001</u>"));
                errorText3.setText(Html.fromHtml("李晓东&nbsp;&nbsp;<u>139-0000-0002</u>"));
                vprl.setVisibility(View.VISIBLE);
                mEdit.setHint("请输入邮箱密码");
                forgetText.setVisibility(View.GONE);
            }
        }
        // Even with a bundle value of "0", a stored "1" here still shows the panel, changes the
        // hint and hides the forget link.
        is_vp = CommonUtils.getIsVp(MerpApplication.getContext());
        if (is_vp.equals("1")) {
            errorText2.setText(Html.fromHtml("王&nbsp;&nbsp;&nbsp;&nbsp;明&nbsp;&nbsp;<u>138-0000-0001</u>"));
            errorText3.setText(Html.fromHtml("李晓东&nbsp;&nbsp;<u>139-0000-0002</u>"));
            vprl.setVisibility(View.VISIBLE);
            mEdit.setHint("请输入邮箱密码");
            forgetText.setVisibility(View.GONE);
        }
    }

    @Override
    public void widgetClick(View v) {
        // The base class handles the click first, then this switch handles the ids it knows.
        super.widgetClick(v);
        // Read on every click but used only by the OK case.
        String content = mEdit.getText().toString();
        final String tel;
        final String tel1;
        switch (v.getId()) {
            case R.id.forget_msg:
                InputMethodManager imm = (InputMethodManager)
                        MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // 得到InputMethodManager的实例

                View view = outsideAty.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏
                }
                // The keyboard is hidden first so it does not remain over the forget screen.
                ConfirmStaticFragment.changeFragment(new ForgetPinMainFragment());
                break;
            case R.id.error_text2:
                tel = "tel:13800000001";
                // Called before each dialer launch, as in the other dial links of this flow.
                LockController.forceForeground();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tel));
                AppManager.create().topActivity().startActivity(intent);
                break;
            case R.id.error_text3:
                tel1 = "tel:13900000002";
                LockController.forceForeground();
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(tel1));
                AppManager.create().topActivity().startActivity(intent1);
                break;
            case R.id.static_btn_ok:
                // An empty field opens the error dialog and returns before the keyboard is hidden
                // or any request is made.
                if (content.length() == 0) {
                    alertDialog("请输入内容");
                    break;
                }
                // The keyboard is closed before the blocking indicator appears over the screen.
                InputMethodManager im = (InputMethodManager)
                        MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // 得到InputMethodManager的实例
                View view1 = outsideAty.getCurrentFocus();
                if (view1 != null) {
                    im.hideSoftInputFromWindow(view1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏
                }
                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, "请求中...").sendToTarget();
                // After this call the outcome is handled by VDunController, not by this fragment.
                VDunController.confirmStatic(content);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the helpers in the sibling fragments, this one swaps only inside a BindActivity; with
     * any other top activity the forget link does nothing.
     */
    private static void changeFragment(TitleBarFragment chgFragment) {
        Activity aty = AppManager.create().topActivity();
        if (aty instanceof BindActivity) {
            ((BindActivity) aty).changeFragment(chgFragment);
        }
    }

    public void alertDialog(String res) {
        // Built on the host activity with a white background and a single confirm button whose
        // callback just dismisses the dialog.
        new MaterialDialog.Builder(outsideAty).backgroundColor(getResources().
                getColor(R.color.white)).contentColor(getResources().
                getColor(R.color.lt_setting_text_bk_color))
                .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                .content(res)
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
