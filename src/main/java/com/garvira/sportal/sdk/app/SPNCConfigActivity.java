/*
 * Shows the current NC state from SPNCServiceManagement in a dialog. Every exit path, whether
 * cancel, close or disconnect, finishes this activity.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garvira.comm.view.SPPopup;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

/**
 * 系统VPN设置里“配置”按钮打开的页面：显示NC连接状态，可断开连接。
 */
public class SPNCConfigActivity extends Activity {

    private static final String[] STATE_TEXT = {"未连接", "连接中", "已连接", "连接失败"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int state = SPNCServiceManagement.getNCState();
        // The state is clamped into the table, so -1 shows "未连接" and 7 shows "连接失败".
        AlertDialog.Builder builder = new AlertDialog.Builder(this, SPPopup.theme())
                .setTitle("VPN")
                .setMessage("状态：" + STATE_TEXT[Math.max(0, Math.min(state, 3))])
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside touch cancels the dialog; finishing here leaves no
                        // empty activity behind.
                        finish();
                    }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        // Disconnect is offered only in states 1 and 2, which are shown as connecting and
        // connected.
        if (state == 1 || state == 2) {
            builder.setPositiveButton("断开", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stops NC through the service manager before the page closes.
                    SPNCServiceManagement.startOrStopNC(SPNCConfigActivity.this, false, false, true);
                    finish();
                }
            });
        }
        builder.show();
    }
}
