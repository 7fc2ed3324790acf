/*
 * Holds the type and action codes for notification intents. setIntent stores them as the "type"
 * and "action" extras, then merges in the bundle, so a bundle key with either name overwrites
 * them.
 */
package com.sina.merp.intent;

import android.content.Intent;
import android.os.Bundle;

public class IntentHelper {
    public static void setIntent(Intent intent, int type, int action, Bundle bundle) {
        intent.putExtra("type", type);
        intent.putExtra("action", action);
        intent.putExtras(bundle);
    }


    public static final class INTENT_TYPE {
        public static final int NOTIFICATION = 1;
    }

    public static final class INTENT_ACTION {
        public static final class NOTIFICATION {
            public static final int REDIRECT = 1;
            public static final int LOGIN = 2;
        }
    }
}
