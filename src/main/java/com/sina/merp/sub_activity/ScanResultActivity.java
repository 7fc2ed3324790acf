/*
 * Shows the raw text of a scanned QR code in a dialog and offers one action based on its prefix.
 * Text starting with "http" can be opened in the app's web view through ViewHandler, and anything
 * else can be copied to the clipboard. Every dialog button dismisses the dialog and finishes the
 * activity, and so do a tap on the root layout and any key press.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.utils.ToastUtils;

public class ScanResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scanresult);
        // When qrCode is null no dialog appears, so this tap or a key press is the only way out.
        findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final String qrCode = getIntent().getStringExtra("qrCode");
        if (qrCode != null) {
            if (qrCode.startsWith("http")) {
                // cancelable(false) keeps the dialog open until one of its two buttons is pressed.
                new MaterialDialog.Builder(this)
                        .backgroundColor(getResources().getColor(R.color.white))
                        .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                        .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                        .titleColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                        .cancelable(false)
                        .title("是否打开")
                        .content(qrCode)
                        .positiveText("打开")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Posts WEB_VIEW_SHOW_WITHOUT_BOTTOM to the ViewHandler singleton
                                // with the URL as obj. Showing the page is left to that handler,
                                // and this activity closes right after.
                                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, qrCode).sendToTarget();
                                dialog.dismiss();
                                ScanResultActivity.this.finish();
                            }
                        })
                        .negativeText("关闭")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                ScanResultActivity.this.finish();
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(this)
                        .backgroundColor(getResources().getColor(R.color.white))
                        .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                        .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                        .titleColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                        .cancelable(false)
                        .title("口袋不支持解析此二维码")
                        .content(qrCode)
                        .positiveText("复制")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Uses the text-only android.text.ClipboardManager, whose setText
                                // takes a CharSequence. The StringBuffer only wraps qrCode for
                                // that call.
                                ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                StringBuffer text = new StringBuffer();
                                text = text.append(qrCode);
                                clip.setText(text);
                                ToastUtils.show(MerpApplication.getContext(), "已复二维码");
                                dialog.dismiss();
                                ScanResultActivity.this.finish();
                            }
                        })
                        .negativeText("取消")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                ScanResultActivity.this.finish();
                            }
                        })
                        .show();
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown = false;
        // Back is consumed after finishing. Any other key also finishes the screen, but it is
        // passed to the superclass, whose return value is reported.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            onKeyDown = true;
        } else {
            finish();
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }
}
