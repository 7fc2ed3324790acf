/*
 * needTip decides whether to show a page's tip by comparing the current version code with the one
 * stored for that page type. It returns true whenever they differ, including when nothing has been
 * stored yet. The keys must match those written by UseTipWidget.finishTipView, which stores the
 * version on dismissal and so turns the result false until the version changes.
 */
package com.sina.merp.view.widget.tip;

import android.app.Activity;
import android.content.SharedPreferences;

import com.sina.merp.data.DataController;

public class UseTipWidgetController {

    public static boolean needTip(Activity aty,int nPageType) {

        boolean bResult = true;
        SharedPreferences sp = DataController.getSharedPreferences(aty);
        String lastVersionCode = "";
        String curVersionCode = DataController.getCurrentVersionCode();
        
        if(nPageType == UseTipWidget.TYPE_HOME){
        	 lastVersionCode = sp.getString("passed_tip_version", null);
        	 // On a fresh install the stored value is null, so equals returns false and the tip is
        	 // shown.
        	 bResult = !curVersionCode.equals(lastVersionCode);//仅在版本升级后，展示使用说明
        }else if(nPageType == UseTipWidget.TYPE_SEARCH_USUAL){
        	 lastVersionCode = sp.getString("passed_tip_version_usual", null);
        	 bResult = !curVersionCode.equals(lastVersionCode);//仅在版本升级后，展示使用说明
        } else if(nPageType == UseTipWidget.TYPE_SEARCH_RECENT){
        	 lastVersionCode = sp.getString("passed_tip_version_recent", null);
        	 bResult = !curVersionCode.equals(lastVersionCode);//仅在版本升级后，展示使用说明
        } else if(nPageType == UseTipWidget.TYPE_MESSAGE){
        	 lastVersionCode = sp.getString("passed_tip_version_message", null);
        	 bResult = !curVersionCode.equals(lastVersionCode);//仅在版本升级后，展示使用说明
        }else{
       	 		// An unknown page type never shows a tip.
       	 		bResult = false;
        }
       
        return bResult;
    }

}
