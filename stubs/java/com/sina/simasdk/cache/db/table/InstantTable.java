// Stand-in for the Sina SIMA analytics SDK's cache.db.table.InstantTable: the events to report at once (see EventTable).
package com.sina.simasdk.cache.db.table;

public class InstantTable extends EventTable {

    private static final InstantTable INSTANCE = new InstantTable();

    private InstantTable() {
    }

    public static InstantTable getInstance() {
        return INSTANCE;
    }
}
