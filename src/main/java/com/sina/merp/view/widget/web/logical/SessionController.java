/*
 * Keeps WebView cookies by name for the native HTTP clients. init must run first: it creates the
 * maps and registers each static field of Url.COOKIE as a name mapped to its server address.
 * catchCookie copies the cookie of a visited url from the WebView's CookieManager under the
 * matching name. getCookie returns it, for example the MERPPROXY cookie that ProxyController
 * sends.
 */
package com.sina.merp.view.widget.web.logical;

import android.util.Log;
import android.webkit.CookieManager;

import com.sina.merp.config.Url;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SessionController {
    
    private static Map<String,String> cookies;
    private static Map<String,String> urlMapper;
    
    public static void init() {
        cookies = new HashMap<String, String>();
        urlMapper = new HashMap<String, String>();
        Class<?> cls = Url.COOKIE.class;
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            try {
                // field.get(null) reads static fields; a field that can't be read or isn't a
                // String is printed and skipped.
                urlMapper.put(field.getName(), (String)field.get(null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static String getCookie(String name) {
        return cookies.get(name);
    }
    
    /**
     * Stores the WebView cookie of a url under the name of the first registered
     * server address the url starts with.
     * @param url a url to extract
     */
    public static void catchCookie(String url) {
    	Log.e("ZX","cookie:" + (CookieManager.getInstance().getCookie(url) == null ? "none" : "present"));
        Set<Map.Entry<String, String>> urls = urlMapper.entrySet();
        for (Iterator<Map.Entry<String, String>> iter = urls.iterator(); iter.hasNext();) {
            Map.Entry<String, String> eachUrlEntry = iter.next();
            String eachName = eachUrlEntry.getKey();
            String eachUrl = eachUrlEntry.getValue();
            // A url matches only when it begins with a registered address. HashMap order decides
            // which name is found first when several prefixes match, and only that one is stored.
            if (url.indexOf(eachUrl) == 0) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                Log.e("ZX","addCookie:"+eachName+"_"+(cookie == null ? "none" : "present"));
                cookies.put(eachName, cookie);
                break;
            }
        }
    }
}
