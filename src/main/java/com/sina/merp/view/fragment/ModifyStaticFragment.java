/*
 * Lets the user change the PIN. confirm() validates the three fields, including a character check,
 * then sends the username, the old and new PIN and the OTP from SeedInfo to phvdun/mod_pin, with
 * the callbacks posting to mHandler. On success mHandler removes the busy block, toasts, hides the
 * keyboard, stores the new PIN through BindInfo.keepPin and finishes the activity. On failure it
 * shows one generic message whatever the server status is. The forget link swaps in
 * ForgetPinMainFragment when the top activity is a SimpleBackActivity.
 */
package com.sina.merp.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.fragment.bind.ForgetPinMainFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kymjs.kjframe.ui.BindView;

/**
 * 修改pin码界面
 */
public class ModifyStaticFragment extends TitleBarFragment {

    /**
     * Holds the latest validation or failure message; confirm clears it once every check has
     * passed and the request is about to be sent.
     */
    @BindView( id = R.id.error_text)
    private TextView error_tv;

    @BindView( id = R.id.forget_msg, click = true )
    private TextView forgetBtn;

    @BindView(id = R.id.static_btn_ok, click = true)
    Button btn;

    @BindView(id = R.id.static_edit_old, click = true)
    EditText oldEdit;

    @BindView(id = R.id.static_edit_new, click = true)
    EditText newEdit;

    @BindView(id = R.id.static_edit_confirm, click = true)
    EditText confirmEdit;

    private final int MSG_MODIFY_SUCCESS = 0x001;
    private final int MSG_MOFIFY_FAIL = 0x002;

    /**
     * Bound to the Looper of the thread that constructs the fragment, so the callback results are
     * applied to the views on that thread.
     */
    Handler mHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what){
                case MSG_MODIFY_SUCCESS:
                    // Pairs with the BLOCK_VISIBLE raised in confirm; the failure branch removes
                    // it too.
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE,"").sendToTarget();
                    final String newCode = (String)msg.obj;
                    ToastUtils.show(MerpApplication.getContext(), "密码修改成功");
                    InputMethodManager imm = (InputMethodManager)MerpApplication.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = outsideAty.getCurrentFocus();
                    //强制隐藏键盘
                    if( view != null ) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // The new PIN is stored locally only after the server has reported success,
                    // and before the screen closes.
                    BindInfo.keepPin(MerpApplication.getContext(), newCode);

                    outsideAty.finish();
                    outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    break;

                case MSG_MOFIFY_FAIL:
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE,"").sendToTarget();
                    // callFailed sends null as the message object, so no status is available to
                    // vary this text.
                    error_tv.setText("密码修改失败");


                    break;
                default:
                    break;
            }


            return true;
        }
    });

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        return View.inflate(outsideAty, R.layout.layout_mod_static_fragment, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);

        actionBarRes.title = getString(R.string.title_mod_static);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    public void onBackClick() {
        super.onBackClick();

        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        // The EditTexts are bound with click = true but have no case here, so tapping them only
        // reaches the base handling.
        switch(v.getId()){
            case R.id.static_btn_ok:
                confirm();
                break;
            case R.id.forget_msg:
                InputMethodManager imm = (InputMethodManager)MerpApplication.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = outsideAty.getCurrentFocus();
                //强制隐藏键盘
                if( view != null ) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Replaces this screen with the forgot-PIN flow in the same activity instead of
                // finishing it.
                changeFragment(new ForgetPinMainFragment());
                break;

        }
    }

    /**
     * Each check stops at its first failure: empty old PIN, new PIN outside 6 to 22 characters
     * inclusive, mismatch with the confirmation, then any character outside the pattern. For
     * example, "abc123" passes, while "abc_123" fails the last check on the underscore.
     */
    private void confirm(){
        final String originCode = oldEdit.getText().toString();
        final String newCode = newEdit.getText().toString();
        final String confirmCode = confirmEdit.getText().toString();

        if(originCode == null || originCode.equals("")){
            error_tv.setText("当前密码输入不合法");

            return;
        }

        if(newCode == null || newCode.length() < 6 || newCode.length() > 22 || confirmCode == null ){
            error_tv.setText("设置密码输入不合法");
            return;
        }

        if(!newCode.equals(confirmCode)){
            error_tv.setText("两次设置密码不匹配");
            return;
        }

        // Allows one or more ASCII letters, digits or characters in the CJK Unified Ideographs
        // range U+4E00 to U+9FA5. Matching confirmCode is enough because it already equals newCode
        // at this point.
        String regex = "^[a-zA-Z0-9\u4E00-\u9fa5]+$";
        Pattern pattern=Pattern.compile(regex);
        Matcher match=pattern.matcher(confirmCode);
        boolean isMatch=match.matches();

        if(!isMatch){
            error_tv.setText("密码不能包含特殊字符，请使用字母数字混合形式");
            return;
        }

        ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE,"请求中...").sendToTarget();
        // Clears any earlier message so it does not stay on screen while the request is pending.
        error_tv.setText("");
        // Sorted keys give newpin, oldpin, token, username in iteration order.
        TreeMap<String,String> map = new TreeMap<String, String>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("newpin", newCode);
        map.put("oldpin", originCode);
        // The token is read at the moment the request is built.
        map.put("token", SeedInfo.getSeedInfo(MerpApplication.getContext()).getOtp());

        new VDunNetController(MerpApplication.getContext()).sendRequest("phvdun/mod_pin", map, new VDunNetController.Callback() {

            @Override
            public void call(String data) {
                try {
                    mHandler.obtainMessage(MSG_MODIFY_SUCCESS, newCode).sendToTarget();
                }
                catch(Exception e){

                }

            }

            @Override
            public void calFinally() {

            }

            @Override
            public void callFailed(int nStatus, String msg) {
                mHandler.obtainMessage(MSG_MOFIFY_FAIL, null).sendToTarget();
            }
        });

    }

    /**
     * Only a SimpleBackActivity on top receives the new fragment; with any other top activity the
     * call does nothing.
     */
    private static void changeFragment(TitleBarFragment chgFragment) {
        Activity aty = AppManager.create().topActivity();
        if (aty instanceof SimpleBackActivity) {
            SimpleBackActivity simpleBackAty = (SimpleBackActivity)aty;
            simpleBackAty.changeFragment(chgFragment);
        }
    }

}
