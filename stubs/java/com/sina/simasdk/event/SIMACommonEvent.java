// Stand-in for the Sina SIMA analytics SDK's SIMACommonEvent: an event that, when sent, is kept in Instant/NonInstantTable.
package com.sina.simasdk.event;

import com.sina.simasdk.cache.db.table.InstantTable;
import com.sina.simasdk.cache.db.table.NonInstantTable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SIMACommonEvent {

    private final String mEventName;
    private final String mEventType;
    private final long mTime = System.currentTimeMillis();
    private String mEventMethod;
    private final Map<String, Object> mCustomAttributes = new LinkedHashMap<String, Object>();

    public SIMACommonEvent(String eventName, String eventType) {
        mEventName = eventName;
        mEventType = eventType;
    }

    public void setEventMethod(String eventMethod) {
        mEventMethod = eventMethod;
    }

    public synchronized void setCustomAttribute(String key, Object value) {
        mCustomAttributes.put(key, value);
    }

    public void sendtoAll() {
        InstantTable.getInstance().save(this);
    }

    public void sendtoAllNonInstant() {
        NonInstantTable.getInstance().save(this);
    }

    public String getEventName() {
        return mEventName;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getEventMethod() {
        return mEventMethod;
    }

    public long getTime() {
        return mTime;
    }

    public synchronized Map<String, Object> getCustomAttributes() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(mCustomAttributes));
    }
}
