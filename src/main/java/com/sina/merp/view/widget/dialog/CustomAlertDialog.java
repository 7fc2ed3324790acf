package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;

/** The app's plain alert dialog. */
public class CustomAlertDialog extends Dialog {

    public CustomAlertDialog(Context context) {
        super(context);
    }
}
