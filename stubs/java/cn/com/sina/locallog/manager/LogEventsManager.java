// Stand-in for the Sina local-log SDK's LogEventsManager: records an event and its key/value pairs through LogManager.
package cn.com.sina.locallog.manager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEventsManager {

    /** keyValues alternate key, value; a key without a value is left out. */
    public static void addEvents(Context context, String eventId, String... keyValues) {
        LogManager manager = LogManager.getInstance();
        if (manager == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
                if (keyValues[i] != null) {
                    params.put(keyValues[i], keyValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            // Keys are non-null strings, so this does not happen.
        }
        manager.record(eventId, params);
    }
}
