// Stand-in for the agent's relocated Gson (com.calridex.com.google.gson.JsonArray): wraps the served Gson's JsonArray.
package com.calridex.com.google.gson;

public final class JsonArray {

    private final com.google.gson.JsonArray served = new com.google.gson.JsonArray();

    /** A null element is kept as JSON null. */
    public void add(JsonPrimitive element) {
        served.add(element == null ? null : element.served);
    }

    @Override
    public String toString() {
        return served.toString();
    }
}
