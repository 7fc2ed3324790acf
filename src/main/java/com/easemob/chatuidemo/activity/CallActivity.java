/*
 * Shows a call screen built in code, not from a layout: onCreate reads the callee from the intent,
 * plays the default ringtone and schedules noAnswer after RING_MILLIS. The hang-up button, the
 * back key and the timer all end through endCall, which cancels the timer, stops the ringtone,
 * shows the reason and finishes. onDestroy repeats the cleanup for exits that skip endCall.
 * Subclasses supply only the label, through callName.
 */
package com.easemob.chatuidemo.activity;

import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.vdun.internal.utils.ToastUtils;

/**
 * A call screen. Calls are a device service that is not here: the screen rings for the callee
 * (extra "username", shown by "toChatUserNickName") until hung up, and ends unanswered after
 * RING_MILLIS.
 */
public abstract class CallActivity extends BaseActivity {
    /**
     * Thirty seconds, in milliseconds, before an unanswered call ends itself.
     */
    static final long RING_MILLIS = 30000;

    private final Handler handler = new Handler();
    private Ringtone ringtone;
    private TextView stateView;
    /**
     * Posted once in onCreate and removed in endCall and onDestroy, so it fires only while the
     * screen is still ringing.
     */
    private final Runnable noAnswer = new Runnable() {
        @Override
        public void run() {
            endCall("对方无应答");
        }
    };

    /**
     * "语音通话" or "视频通话".
     */
    protected abstract String callName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String username = getIntent().getStringExtra("username");
        String nickName = getIntent().getStringExtra("toChatUserNickName");
        boolean isComingCall = getIntent().getBooleanExtra("isComingCall", false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        TextView nameView = new TextView(this);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(22);
        // Falls back to the user name when the nickname extra is missing or empty.
        nameView.setText(nickName != null && nickName.length() > 0 ? nickName : username);
        stateView = new TextView(this);
        stateView.setTextColor(Color.LTGRAY);
        stateView.setText(callName() + (isComingCall ? " 来电..." : " 正在呼叫..."));
        Button hangup = new Button(this);
        hangup.setText("挂断");
        hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall("通话已取消");
            }
        });
        root.addView(nameView);
        root.addView(stateView);
        root.addView(hangup);
        setContentView(root);

        // getRingtone can return null when no ringtone is available, so each later use checks for
        // null.
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
        handler.postDelayed(noAnswer, RING_MILLIS);
    }

    /**
     * Removing the callback first keeps a pending timeout from running endCall again after a
     * hang-up; nulling ringtone lets onDestroy skip a second stop.
     */
    void endCall(String reason) {
        handler.removeCallbacks(noAnswer);
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        stateView.setText(reason);
        ToastUtils.show(this, reason);
        finish();
    }

    @Override
    public void onBackPressed() {
        endCall("通话已取消");
    }

    @Override
    protected void onDestroy() {
        // Covers exits that never reached endCall, such as the system destroying the screen.
        handler.removeCallbacks(noAnswer);
        if (ringtone != null) {
            ringtone.stop();
        }
        super.onDestroy();
    }
}
