// Stand-in for the Sina SIMA analytics SDK's cache.db.table.NonInstantTable: the events reported in batches (see EventTable).
package com.sina.simasdk.cache.db.table;

public class NonInstantTable extends EventTable {

    private static final NonInstantTable INSTANCE = new NonInstantTable();

    private NonInstantTable() {
    }

    public static NonInstantTable getInstance() {
        return INSTANCE;
    }
}
