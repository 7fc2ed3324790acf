/*
 * Collects an SMS verification code sent to VDunController.phone and submits it with an is_vp flag
 * through VDunController.confirmMsg. A Timer ticks once per second on a background thread,
 * lowering count and posting message 1 to handler. The handler updates the resend button's
 * countdown on the main thread and enables the button only at zero. The resend button calls
 * VDunController.resendMsg, and its callback restarts the countdown. An is_vp argument of "1"
 * shows a panel with two dial links, and the flag is stored through CommonUtils for
 * ConfirmStaticFragment and ForgetPinMainFragment.
 */
package com.sina.merp.view.fragment.bind;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;

import java.util.Timer;
import java.util.TimerTask;

import org.kymjs.kjframe.ui.BindView;

public class ConfirmMsgFragment extends TitleBarFragment {
    @BindView(id = R.id.error_text)
    private TextView errorText;

    @BindView(id = R.id.error_text1)
    private TextView errorText1;

    @BindView(id = R.id.error_text2, click = true)
    private TextView errorText2;
    @BindView(id = R.id.error_text3, click = true)
    private TextView errorText3;

    @BindView(id = R.id.error_text4)
    private TextView errorText4;

    @BindView(id = R.id.confirm_msg_edit, click = true)
    private EditText text;
    @BindView(id = R.id.confirm_msg_btn_ok, click = true)
    private Button btn;
    @BindView(id = R.id.confirm_msg_btn_retry, click = true)
    private Button retryBtn;
    @BindView(id = R.id.bind_msg_tip_txt, click = true)
    private TextView tipText;

    @BindView(id = R.id.vprl)
    private RelativeLayout vprl;

    /**
     * Seconds left before resend is allowed; the timer thread writes it and handler reads it on
     * the main thread.
     */
    private int count;
    /**
     * Stays "0" when the fragment gets no arguments, and is sent with every confirmMsg call.
     */
    private String is_vp = "0";
    /**
     * At most one countdown runs at a time, because retryTimer cancels the previous Timer first.
     */
    private Timer timer;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.bind_confirm_msg, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        actionBarRes.title = getString(R.string.bind_title_text);
    }

    @Override
    protected void initData() {
        // The countdown starts as soon as the screen loads, since a code has just been sent.
        retryTimer();
        VDunController.showTextSoftInput(text);
        Bundle bundle = getArguments();
        if (bundle != null) {
            is_vp = bundle.getString("is_vp");
            if (is_vp.equals("1")) {
                errorText2.setText(Html.fromHtml("王&nbsp;&nbsp;&nbsp;&nbsp;明&nbsp;&nbsp;<u>138-0000-0001</u>"));
                errorText3.setText(Html.fromHtml("李晓东&nbsp;&nbsp;<u>139-0000-0002</u>"));
                vprl.setVisibility(View.VISIBLE);
            }
            // The flag is stored even when it is "0", so the saved value always matches the last
            // bundle this screen received.
            CommonUtils.setIsVp(MerpApplication.getContext(), is_vp);
        }
    }

    @Override
    protected void initWidget(View parentView) {
        tipText.setText("验证码已发送至:\n" + VDunController.phone);
        // This preset label matches the starting value of 60 until the first tick replaces it.
        retryBtn.setText("重新发送 (60)");
        retryBtn.setEnabled(false);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.error_text2:
                final String tel = "tel:13800000001";
                LockController.forceForeground();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tel));
                AppManager.create().topActivity().startActivity(intent);
                break;
            case R.id.error_text3:
                final String tel1 = "tel:13900000002";
                LockController.forceForeground();
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(tel1));
                AppManager.create().topActivity().startActivity(intent1);
                break;
            case R.id.confirm_msg_btn_retry:
                VDunController.resendMsg(new VDunController.Callback() {
                    @Override
                    public void call() {
                        // Runs only when VDunController invokes the callback, so a new countdown
                        // starts only after the resend call reports back.
                        retryTimer();
                    }
                });
                break;
            case R.id.confirm_msg_btn_ok:
                String content = text.getText().toString();
                if (content.length() == 0) {
                    alertDialog("请输入内容");
                    break;
                }
                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, "请求中...").sendToTarget();
                VDunController.confirmMsg(content,is_vp);

            default:
                break;
        }
    }

    private void retryTimer() {
        // Disabled at once so the button cannot be tapped again during the instant before the
        // first tick.
        retryBtn.setEnabled(false);
        count = 60;
        // Without this cancel, two tasks would lower count together and the countdown would run at
        // double speed.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Delay 0 and period 1000: the first tick runs at once (60 to 59), and count reaches 0 on
        // the 60th tick, about 59 seconds later.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                --count;
                // The check guards a tick that arrives before handler is assigned.
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                if (count == 0) {
                    // Cancels only this task; the Timer object itself is cancelled on the next
                    // retryTimer or in onDestroyView.
                    cancel();
                }
            }
        }, 0, 1000);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Example: count 42 gives "重新发送 (42)", while count 0 drops the number and leaves
                // "重新发送".
                retryBtn.setText("重新发送" + (count != 0 ? " (" + count + ")" : ""));
                retryBtn.setEnabled(count == 0);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Stopping the timer and clearing queued ticks keeps handleMessage from updating a button
        // whose view has been destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handler.removeMessages(1);
        super.onDestroyView();
    }

    public void alertDialog(String res) {
        errorText.setText(res);
    }
}
