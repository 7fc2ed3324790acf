/*
 * Shows the two failure dialogs for scanning. The camera dialog can only be closed with OK, which
 * calls the listener's refresh() so scanning can resume. The picture dialog only dismisses itself.
 * A null context shows nothing.
 */
package com.alletro.decode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 二维码识别失败时的提示框
 */
public class DecodeManager {

    public interface OnRefreshCameraListener {
        void refresh();
    }

    /**
     * 相机扫描未识别：确定后重新开始预览扫描
     */
    public void showCouldNotReadQrCodeFromScanner(Context context, final OnRefreshCameraListener listener) {
        if (context == null) {
            return;
        }
        // Not cancelable, so the OK button is the one way out and refresh() is not skipped by a
        // back press.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("未能识别二维码，请重新扫描")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The listener is optional; without it the dialog just closes.
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                })
                .show();
    }

    /**
     * 相册图片未识别
     */
    public void showCouldNotReadQrCodeFromPicture(Context context) {
        if (context == null) {
            return;
        }
        // This dialog keeps the default cancelable setting, so a back press also closes it, with
        // no other effect.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("图片中未识别到二维码")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
