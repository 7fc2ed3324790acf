/*
 * Sends the web view to bundled error pages when the network is down or a page fails to load, and
 * remembers the failed page. lastErrorOriginPageUrl is static state shared across calls:
 * checkNetwork and showReceivedError set it, and retry reads it. retry posts a REDIRECT_URL
 * message carrying that url to ViewHandler.
 */
package com.sina.merp.view.widget.web.logical;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;

import com.sina.merp.MerpApplication;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.WebController;

public class NetworkChecker {
    public static String lastErrorOriginPageUrl = null;

    /**
     * 检测网络
     */
    public static boolean checkNetwork(String url){
        boolean result = true;
        // The check skips the error page itself, so loading it while offline passes and keeps the
        // saved origin url.
        if(!isNetworkAvaliable() && !url.equals("file:///android_asset/html/network_error.html")){
            lastErrorOriginPageUrl = url;
            WebController.redirect("file:///android_asset/html/network_error.html");
            result=false;
        }
        return result;
    }


    public static void showReceivedError(String url){
        lastErrorOriginPageUrl = url;
        WebController.redirect("file:///android_asset/html/network_received_error.html");
    }

    public static void retry(){
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("url", lastErrorOriginPageUrl);
        msg.setData(data);
        // 重新加载出错前的页面
        msg.what= ViewHandler.REDIRECT_URL;
        ViewHandler.getInstance().sendMessage(msg);
    }

    public static boolean isNetworkAvaliable() {
        ConnectivityManager connManager = (ConnectivityManager) MerpApplication.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports itself available.
        if(connManager.getActiveNetworkInfo()!=null && connManager.getActiveNetworkInfo().isAvailable()){
            return true;
        }else{
            return false;
        }
    }
}
