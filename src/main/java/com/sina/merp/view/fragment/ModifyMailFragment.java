/*
 * Lets the user change an account password. confirm() checks the three fields locally, raises a
 * busy block through ViewHandler and sends the user's email with the old and new password to
 * person/reset_pwd; the request callbacks post their results to mHandler. mHandler removes the
 * block for either reply. On success it toasts, hides the soft keyboard and finishes the host
 * activity with a slide; on failure it maps the server status to a message in error_tv. The forget
 * link instead hides the keyboard and opens a dial intent for a fixed tel: number when
 * Jabberhelper reports JABBER_NONE.
 */
package com.sina.merp.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.sina.merp.helper.Jabberhelper;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.TreeMap;

import org.kymjs.kjframe.ui.BindView;

/**
 * 密码修改替换界面
 */
public class ModifyMailFragment extends TitleBarFragment {

    /**
     * Shared line for both local validation errors and server failures; each new error overwrites
     * the previous text, and nothing in this class clears it.
     */
    @BindView( id = R.id.error_text)
    private TextView error_tv;

    @BindView(id = R.id.mail_btn_ok, click = true)
    Button btn;

    @BindView(id = R.id.mail_edit_old, click = true)
    EditText oldEdit;

    @BindView(id = R.id.mail_edit_new, click = true)
    EditText newEdit;

    @BindView(id = R.id.mail_edit_confirm, click = true)
    EditText confirmEdit;

    @BindView( id = R.id.forget_msg, click = true )
    private TextView forgetBtn;

    /**
     * Codes for mHandler: the callbacks in confirm send one of these two, and handleMessage
     * ignores any other what value.
     */
    private final int MSG_MODIFY_SUCCESS = 0x001;
    private final int MSG_MOFIFY_FAIL = 0x002;

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the fragment, so results
     * sent from VDunNetController's callbacks are handled on that thread rather than wherever the
     * callback runs.
     */
    Handler mHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what){
                case MSG_MODIFY_SUCCESS:
                    // Undoes the BLOCK_VISIBLE sent just before the request; the failure branch
                    // does the same, so either reply removes the block.
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE,"").sendToTarget();
                    final String newCode = (String)msg.obj;
                    ToastUtils.show(MerpApplication.getContext(), "密码修改成功");
                    InputMethodManager imm = (InputMethodManager)MerpApplication.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus returns null when nothing in the window has focus, and the
                    // hide call is then skipped.
                    View view = outsideAty.getCurrentFocus();
                    //强制隐藏键盘
                    if( view != null ) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // overridePendingTransition has to follow finish directly so the slide-out to
                    // the right replaces the default exit animation.
                    outsideAty.finish();
                    outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    break;

                case MSG_MOFIFY_FAIL:
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE,"").sendToTarget();
                    // callFailed boxes its int status into msg.obj, which is why this cast to
                    // Integer matches. For example, 81004 shows the length message, and any
                    // unlisted code falls through to the generic failure text.
                    int nStatus = (Integer) msg.obj;
                    if(nStatus == 80002){
                        error_tv.setText("旧密码不对");
                    }
                    else if(nStatus == 80003){
                        error_tv.setText("密码修改不成功");
                    }
                    else if(nStatus == 81000){
                        error_tv.setText("密码不合规则");
                    }
                    else if(nStatus == 81001){
                        error_tv.setText("两次密码一样");
                    }
                    else if(nStatus == 81002){
                        error_tv.setText("密码含有非法字符");
                    }
                    else if(nStatus == 81003){
                        error_tv.setText("至少使用大小写字母数字字符中至少三种");
                    }
                    else if(nStatus == 81004){
                        error_tv.setText("密码要大于7位");
                    }
                    else if(nStatus == 81005){
                        error_tv.setText("密码中不能含有用户名");
                    }
                    else if(nStatus == 88001){
                        error_tv.setText("系统忙");
                    }
                    else {
                        error_tv.setText("密码修改失败");
                    }

                    break;
                default:
                    break;
            }


            return true;
        }
    });

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        // Inflates without a parent, with outsideAty supplying the context.
        return View.inflate(outsideAty, R.layout.layout_mod_mail_fragment, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);

        actionBarRes.title = getString(R.string.title_mod_mail);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    public void onBackClick() {
        // After the base handling, the host activity closes with the same slide used after a
        // successful change.
        super.onBackClick();

        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        // The three EditTexts are bound with click = true but have no case here, so tapping them
        // does nothing beyond the base handling.
        switch(v.getId()){
            case R.id.mail_btn_ok:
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
                // The number is kept as a tel: URI so that it can go to Jabberhelper and be parsed
                // directly into the dial intent.
                String callUrl = "tel:010-00000000";
                int nType = Jabberhelper.getInstance().dialNumberType(callUrl);
                // The dial intent is launched only for JABBER_NONE; for any other type this method
                // does nothing more.
                if (nType == Jabberhelper.JABBER_NONE)
                {
                    LockController.forceForeground();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(callUrl));
                    // Started from the top activity tracked by AppManager rather than from
                    // outsideAty.
                    AppManager.create().topActivity().startActivity(intent);
                }
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, each writing one message: empty old
     * password, empty new password, new length outside 6 to 22 inclusive, then a mismatch with the
     * confirmation. For example, a 5-character new password stops at the length check even when
     * the confirmation matches it.
     */
    private void confirm(){
        final String originCode = oldEdit.getText().toString();
        final String newCode = newEdit.getText().toString();
        final String confirmCode = confirmEdit.getText().toString();

        if(originCode == null || originCode.equals("")){
            error_tv.setText("请输入当前密码");
            return;
        }

        if(newCode == null || newCode.equals("")){
            error_tv.setText("请输入新密码");
            return;
        }

        if(newCode.length() < 6 || newCode.length() > 22){
            error_tv.setText("密码需要大于8位");
            return;
        }

        if(!newCode.equals(confirmCode)){
            error_tv.setText("两次设置密码不匹配");
            return;
        }

        // Raised only after every check has passed; mHandler lowers it on either reply.
        ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE,"请求中...").sendToTarget();
        // A TreeMap iterates its keys in sorted order, so the parameters come out as newpwd,
        // oldpwd, username whatever order they are put in.
        TreeMap<String,String> map = new TreeMap<String, String>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("oldpwd", originCode);
        map.put("newpwd", newCode);

        new VDunNetController(MerpApplication.getContext()).sendRequest("person/reset_pwd", map, new VDunNetController.Callback() {

            @Override
            public void call(String data) {
                try {
                    // newCode is captured from the enclosing method by this anonymous callback,
                    // which is why it is declared final.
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
                // Sends the server status as the message object; the fail branch unboxes it to
                // choose its text.
                mHandler.obtainMessage(MSG_MOFIFY_FAIL, nStatus).sendToTarget();
            }
        });

    }
}
