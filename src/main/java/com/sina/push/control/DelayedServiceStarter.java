/*
 * Runnable that, when run, reads the stored service action from preferences and, if it is set,
 * starts that service through an explicit intent carrying actionCode under the "key.command"
 * extra; any exception is printed and swallowed, so a failed start never reaches the Handler that
 * posted it.
 */
package com.sina.push.control;

import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtils;

/**
 * DelayedServiceStarter
 *
 */
final class DelayedServiceStarter implements Runnable {
    final Context context;
    final int actionCode;

    DelayedServiceStarter(Context context, int actionCode) {
        this.context = context;
        this.actionCode = actionCode;
    }

    @Override
    public void run() {
        try {
            String serviceAction = PreferenceUtil.getInstance(context).getServiceAction();
            LogUtil.debug("startServiceDelayed" + serviceAction);
            // A null or empty action means the service was never configured, so nothing is started
            // and nothing is logged beyond the debug line.
            if (serviceAction != null && !serviceAction.equals("")) {
                Intent intent = new Intent(serviceAction);
                intent.putExtra("key.command", actionCode);
                context.startService(PushUtils.createExplicitIntent(context, intent));
                LogUtil.info("ServiceUtil启动service");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
