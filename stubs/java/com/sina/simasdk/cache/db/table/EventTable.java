// Stand-in for the Sina SIMA analytics SDK's event cache tables: the saved events, kept in memory to be read back.
package com.sina.simasdk.cache.db.table;

import com.sina.simasdk.event.SIMACommonEvent;

import java.util.ArrayList;
import java.util.List;

abstract class EventTable {

    private final List<SIMACommonEvent> mEvents = new ArrayList<SIMACommonEvent>();

    public synchronized void save(SIMACommonEvent event) {
        if (event != null) {
            mEvents.add(event);
        }
    }

    /** A copy of the saved events, oldest first. */
    public synchronized List<SIMACommonEvent> getAll() {
        return new ArrayList<SIMACommonEvent>(mEvents);
    }
}
