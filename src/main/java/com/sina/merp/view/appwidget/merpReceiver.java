/*
 * Starts merpAppWidgetService on each broadcast received; if the service is already running, this
 * reruns onStartCommand, which replaces its thread.
 */
package com.sina.merp.view.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class merpReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, merpAppWidgetService.class));
    }
}
