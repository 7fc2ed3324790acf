/*
 * Base class for JSON-backed responses; subclasses override onParsed to read typed values from
 * data.
 */
package com.garvira.sportal.entry;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * JSON 应答数据的基类：parse 把各键以字符串形式存入 data，然后调用 onParsed 供子类取值。
 */
public class SPRESTRsp implements Serializable {
    private static final long serialVersionUID = 1L;

    protected SPLiteBundle data = new SPLiteBundle();

    public void parse(JSONObject json) {
        if (json != null) {
            data.fromJSON(json);
        } else {
            // Null input empties data so values from an earlier parse do not linger, and onParsed
            // still runs.
            data.clear();
        }
        onParsed();
    }

    protected void onParsed() {
    }
}
