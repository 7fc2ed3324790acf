package com.calridex.agent.android.harvest.type;

import com.google.gson.JsonArray;

/**
 * A record serialised as a JSON array, its fields by position.
 */
public abstract class HarvestableArray {

    public abstract JsonArray asJsonArray();

    public String toJsonString() {
        return asJsonArray().toString();
    }
}
