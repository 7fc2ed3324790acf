/*
 * Empty default handlers, one per dialog button kind; subclasses override only the ones they need.
 */
package com.garvira.comm.view;

import android.content.DialogInterface;

/**
 * 对话框按钮关闭的回调，按需覆盖。
 */
public abstract class SPPopupClosedListener {
    public void onDismissPositive(DialogInterface dialog) {
    }

    public void onDismissNegative(DialogInterface dialog) {
    }

    public void onDismissNeutral(DialogInterface dialog) {
    }
}
