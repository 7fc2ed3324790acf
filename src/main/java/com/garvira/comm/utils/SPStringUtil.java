/*
 * Null-tolerant helpers for strings, numbers and org.json objects that return defaults rather than
 * throw. Also provides MD5 hex digests, hex decoding of a ticket into 32 bytes, URL encoding and a
 * UTF-8 byte-pattern check. md5 hands the digest to byte2hex, which turns each byte into two
 * lowercase hex characters.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.PLog;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPStringUtil {

    /**
     * Repeats until search no longer occurs, so text that forms it anew is replaced too; if search
     * is empty or replace contains it, replaces in a single pass instead. "aaa"
     * with "aa" -> "a" becomes "aa", then "a".
     */
    public static String  replaceAll (String subject, String search, String replace){
        // Either case would make the loop below run forever: an empty search always matches, and a
        // replacement containing search brings it back.
        if (search.isEmpty() || replace.contains(search)) {
            return subject.replace (search, replace);
        }
        while (subject.indexOf (search) != -1) {
            subject = subject.replace (search, replace);
        }
        return subject;
    }

    public static JSONObject parseJsonObject (String source) {
        JSONObject data = null;
        if (!TextUtils.isEmpty(source)) {
            try { data = new JSONObject (source); } catch (Exception ex) {}
        }
        return data;
    }

    public static boolean equals (String a, String b) {
        if (a == null) { return (b == null); }
        if (b == null) { return false; }
        return a.equals (b);
    }

    public static int parseInt (String source) {
        int val = 0;
        // Returns 0 on null or invalid input, so a failure cannot be told apart from a parsed "0".
        try { val = Integer.parseInt (source); } catch (Exception ex) {}
        return val;
    }

    public static long parseLong (String source) {
        long val = 0;
        try { val = Long.parseLong (source); } catch (Exception ex) {}
        return val;
    }

    public static void  jsonPut ( JSONObject object, String key, Object value) {
        try {
            if (value != null) {
                if (value instanceof Integer) {
                    object.put(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    object.put(key, ((Long) value).longValue());
                } else if (value instanceof Number) {
                    object.put(key,((Number)value).intValue());
                } else if (value instanceof Boolean) {
                    object.put(key, ((Boolean)value).booleanValue());
                } else {
                    object.put(key, value);
                }
            } else {
                object.put(key,"");
            }
        } catch (Exception ex) {
        }
    }

    public static void   jsonPut (JSONObject object, String key, int value) {
        try {
            object.put(key, value);
        } catch (Exception ex) {
        }
    }

    public static void jsonPutStr (JSONObject object, String key, int value) {
        try {
            // Stores the int as its decimal text, so 5 is stored as "5".
            object.put(key, String.valueOf (value));
        } catch (Exception ex) {
        }
    }

    public static int   jsonOptInt (JSONObject object, String key, int defValue, int minVal, int maxVal) {
        int value = object.optInt(key, defValue);
        // Only a value that differs from defValue is clamped, so a defValue outside the range is
        // returned as is. With defValue 10 and range 1 to 5, a missing key gives 10 and a stored 8
        // gives 5.
        if (value != defValue) {
            value = Math.max(minVal, Math.min(value, maxVal));
        }
        return value;
    }

    public static String jsonToString (JSONObject object) {
        String text = null;
        try {
            // Indents by four spaces, falling back to the compact form if that throws.
            text = object.toString(4);
        } catch (Exception e) {
            text = object.toString();
        }
        return text;
    }

    public static String jsonToString (JSONArray array) {
        String text = null;
        try {
            text = array.toString(4);
        } catch (Exception e) {
            text = array.toString();
        }
        return text;
    }

    public static int propOptInt (Properties props, String key, int defValue) {
        try {
            defValue = Integer.parseInt(props.get (key).toString());
        } catch (Exception ex) {
        }
        return defValue;
    }

    public static byte[] ticketToBytes (String ticket) {
        // Reads two hex characters per byte, so 64 characters fill all 32 bytes; "0aff" starts
        // with 0x0A, 0xFF. A pair that is missing or not hex leaves that byte 0.
        byte[] sessionKey = new byte[32];
        for (int i = 0; i<sessionKey.length; ++i) {
            int start = i * 2;
            int end = start + 2;
            try {
                Integer val = Integer.parseInt (ticket.substring (start, end), 16) & 0xFF;
                sessionKey[i] = val.byteValue ();
            } catch (Exception ex) {
            }
        }
        return sessionKey;
    }

    public static String md5 (String text) {
        String ret = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. The result is 32 lowercase hex
            // characters, or empty on failure.
            m.update(text.getBytes());
            ret = byte2hex(m.digest ()).toLowerCase(Locale.ENGLISH);
        } catch (Exception ex) { PLog.v(ex); }
        return ret;
    }

    public static String md5 (byte[] data) {
        String ret = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(data);
            ret = byte2hex(m.digest ()).toLowerCase(Locale.ENGLISH);
        } catch (Exception ex) { PLog.v(ex); }
        return ret;
    }

    public static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        String tmp = null;
        for (int n = 0; n < b.length; n++) {
            // Single-digit values get a leading zero, so 0x0A becomes "0a", keeping two characters
            // per byte.
            tmp = (Integer.toHexString(b[n] & 0XFF));
            if (tmp.length() == 1)
            { sb.append("0"); }
            sb.append(tmp);
            }
        return sb.toString();
    }

    public static JSONObject mapToJSON (Map<String, String> map) {
        JSONObject json = new JSONObject ();
        // String values are stored as is; null values become empty strings through jsonPut.
        for (String key: map.keySet ()) {
            // dont u-encode the string data.
            jsonPut (json, key, map.get (key));
        }
        return json;
    }

    //返回编码后的字符串
    public static Object urlEncode(String str) {
        try {
            // Encodes spaces as '+' and other reserved characters as %XX of their UTF-8 bytes, so
            // "a b&c" becomes "a+b%26c". On failure the input is returned.
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception ex) {
        }
        return str;
    }

    /**
     * Checks only lead and continuation bit patterns, accepting lead bytes for sequences of up to
     * six bytes; an empty array is true. E4 B8 AD passes as one three-byte sequence, while a lone
     * C3 at the end fails because its continuation is missing.
     */
    public static boolean isUTF8(byte[] pText) {
        int i = 0;
        while (i < pText.length) {
            int nBytes = 0;
            if ((pText[i] & 0x80) == 0x00) {
                nBytes = 1;
            } else if ((pText[i] & 0xE0) == 0xC0) {
                nBytes = 2;
            } else if ((pText[i] & 0xF0) ==  0xE0) {
                nBytes = 3;
            } else if ((pText[i] & 0xF8) == 0xF0) {
                nBytes = 4;
            } else if ((pText[i] & 0xFC) == 0xF8) {
                nBytes = 5;
            } else if ((pText[i] & 0xFE) == 0xFC) {
                nBytes = 6;
            } else {
                return false;
            }
            // Starts at the byte after the lead and checks nBytes - 1 continuation bytes of the
            // form 10xxxxxx, leaving i on the next lead byte.
            for (i = i + 1; --nBytes > 0; ++i) {
                if ((i >= pText.length) || ((pText[i] & 0xC0) != 0x80)) {
                    return false;
                }
            }
        }
        return true;
    }
}
