/*
 * Static helpers that build Material Dialogs on the activity AppManager reports as topmost,
 * applying the app's white background and text colors. When there is no top activity, titleDialog
 * shows nothing and LoadingDialog returns null, so callers must check the result.
 */
package com.sina.merp.view.widget.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.AppManager;
import com.sina.merp.R;

/**
 * 通用对话框控制器.
 * 
 */
public class CommonDialogController {


    /**
     * 带有标题的对话框.
     * @param title 标题
     * @param content 内容.
     * @param positive 确定按钮
     */
    public static void titleDialog(String title, String content, String positive) {
        Activity aty = AppManager.create().topActivity();
        if (aty != null) {
            // Cancelable, so the back key closes the dialog without any callback.
            new MaterialDialog.Builder(aty)
                    .backgroundColor(aty.getResources().getColor(R.color.white))
                    .contentColor(aty.getResources().getColor(R.color.lt_setting_text_bk_color))
                    .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                    .titleColor(aty.getResources().getColor(R.color.lt_setting_text_bk_color))
                    .cancelable(true)
                    .title(title)
                    .content(content)
                    .positiveText(positive)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        }
    }

    /**
     * 带有转圈圈的等待对话框.
     * @param content 提示信息.
     * @return 已显示的对话框, 没有前台 Activity 时为 null.
     */
    public static MaterialDialog LoadingDialog(String content) {
        Activity aty = AppManager.create().topActivity();
        if (aty != null) {
            // Returns the dialog already showing, with indeterminate progress and a maximum of 0
            // because no amount of work is tracked; the caller keeps it in order to dismiss it
            // when the work ends.
            return new MaterialDialog.Builder(aty)
                    .backgroundColor(aty.getResources().getColor(R.color.white))
                    .contentColor(aty.getResources().getColor(R.color.lt_setting_text_bk_color))
                    .widgetColor(aty.getResources().getColor(R.color.loading_progress_color))
                    .content(content)
                    .progress(true, 0, true)
                    .progressIndeterminateStyle(false)
                    .show();
        }
        return null;
    }

}
