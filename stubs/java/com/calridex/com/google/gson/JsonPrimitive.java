// Stand-in for the agent's relocated Gson (com.calridex.com.google.gson.JsonPrimitive): wraps the served Gson's JsonPrimitive.
package com.calridex.com.google.gson;

public final class JsonPrimitive {

    final com.google.gson.JsonPrimitive served;

    public JsonPrimitive(String value) {
        served = new com.google.gson.JsonPrimitive(value);
    }

    public JsonPrimitive(Number value) {
        served = new com.google.gson.JsonPrimitive(value);
    }

    @Override
    public String toString() {
        return served.toString();
    }
}
