/*
 * Builds a dialog whose only content is an indeterminate ProgressBar. Callers get it from
 * Builder.create and show and dismiss it themselves.
 */
package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A dialog that shows a spinner while a request runs. */
public class NetLoadingDialog extends Dialog {

    public NetLoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public NetLoadingDialog create() {
            NetLoadingDialog dialog = new NetLoadingDialog(context);
            // Not cancelable, so the back key and taps outside don't dismiss the spinner.
            dialog.setCancelable(false);
            dialog.setContentView(new ProgressBar(context));
            return dialog;
        }
    }
}
