/*
 * Keeps the app's themed images in static Bitmapper holders, each pairing a bitmap with its
 * unprefixed resource name and drawing size. getBitmapper finds a drawable by joining
 * ThemeConfig.prefix to that name. switchTheme, run after the prefix changes, reloads every named
 * holder and every custom entry in customMap under the new theme. Reloaded holders keep their
 * width and height, and their old bitmaps wait in recycleList until recycleBitmap frees them.
 * Named holders are null until the first switchTheme, which reflectBitmapper and resizeBitmap
 * depend on.
 */
package com.sina.merp.config.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.helper.BitmapHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThemeBitmaps {

    /**
     * Mutable holder reused across theme switches; resName excludes the theme prefix, and width
     * and height are the size the next reload decodes at.
     */
    public static class Bitmapper {
        public String resName;
        public int width, height;
        public Bitmap bitmap;
    }

    /**
     * Prepended to custom names; under the lt_ prefix this gives resources named lt_custom_
     * followed by the name.
     */
    private static final String m_strCustomPrix = "custom_";
    /**
     * Each string constant equals the name of a holder field below, such as mail_mod_img. It
     * therefore works both as a resource name for getBitmapper and as a field name for
     * reflectBitmapper.
     */
    public static final String m_strModMailImg = "mail_mod_img";
    public static final String m_strQRDownLoadImg = "qr_download_img";
    public static final String m_strThemeStyleImg = "themestyleimg";
    public static final String m_strVersionUpdateImg = "versionupdateimg";
    public static final String m_strInformSettingImg = "informsettingimg";
    public static final String m_strRightArrowImg = "rightarrowimg";
    public static final String m_strTipImg = "versiontipimg";
    public static final String m_strModStaticCodeImg = "modstaticcodeimg";
    public static final String m_strSynchroclockImg = "synchroclockimg";
    public static final String m_strSerialNumImg = "serialnumimg";
    public static final String m_strFeedbackImg = "feedbackimg";
    public static final String m_strHelpImg = "helpimg";
    public static final String m_strIconLogoImg = "icon_logo";
    public static final String m_strGestureModImg = "gesturemodimg";
    public static final String m_strHeadImg = "headimg";
    public static Bitmapper mail_mod_img;
    public static Bitmapper qr_download_img;
    public static Bitmapper themestyleimg;
    public static Bitmapper icon_logo;
    public static Bitmapper versionupdateimg;
    public static Bitmapper informsettingimg;
    public static Bitmapper rightarrowimg;
    public static Bitmapper versiontipimg;
    public static Bitmapper modstaticcodeimg;
    public static Bitmapper synchroclockimg;
    public static Bitmapper serialnumimg;
    public static Bitmapper feedbackimg;
    public static Bitmapper helpimg;
    public static Bitmapper gesturemodimg;
    public static Bitmapper headimg;

    public static Bitmapper settingBtn;
    public static Bitmapper backBtn;
    public static Bitmapper moreBtn;
    public static Bitmapper chatBtn;
    public static Bitmapper scanBtn;
    public static Bitmapper refreshBtn;
    public static Bitmapper configBtn;

    public static Bitmapper appBtn;
    public static Bitmapper appActiveBtn;
    public static Bitmapper apprBtn;
    public static Bitmapper apprActiveBtn;
    public static Bitmapper imBtn;
    public static Bitmapper imActiveBtn;
    public static Bitmapper addrBtn;
    public static Bitmapper addrActiveBtn;

    public static Bitmapper homeBtn;
    public static Bitmapper lockLogo;
    public static Bitmapper lockBack;

    public static Bitmapper imMenuBtn;
    public static Bitmapper qrPicture;
    public static Bitmapper sidebarBtn2;
    public static Bitmapper sidebarBtn3;
    public static Bitmapper sidebarBtn4;
    public static Bitmapper sidebarBtn5;
    public static Bitmapper sidebarBtn6;
    public static Bitmapper sidebarBtn7;
    public static Bitmapper sidebarBtn;

    public static Bitmapper sidebarMenuCenter;

    public static Bitmapper updateLogo;
    public static Bitmapper welcomeLogo;
    public static Bitmapper infoLogo;

    /**
     * Custom holders stored under caller-chosen keys, which are independent of the resource name.
     */
    public static Map<String, Bitmapper> customMap = new HashMap<String, Bitmapper>();
    /**
     * Bitmaps replaced during a theme switch, waiting to be recycled.
     */
    protected static List<Bitmap> recycleList = new ArrayList<Bitmap>();

    /**
     * The key must be present, because a missing key makes get return null and the recycle call
     * throw NullPointerException. The bitmap is recycled before the entry is removed.
     */
    public static void recycleCustomBitmap(String key) {
        Bitmapper bitmapper = customMap.get(key);
        bitmapper.bitmap.recycle();
        customMap.remove(key);
    }

    /**
     * Reads a public static field of this class by name. An unknown name or any reflection failure
     * prints the trace and returns null, and a known field is still null before switchTheme sets
     * it.
     */
    public static Bitmapper reflectBitmapper(String resName) {
        Bitmapper bitmapper = null;
        try {
            Field field = ThemeBitmaps.class.getField(resName);
            bitmapper = (Bitmapper) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapper;
    }

    /**
     * Looks up the cache by key. On a miss it loads custom_ plus name at natural size and stores
     * it, so later calls with the same key ignore name.
     */
    public static Bitmapper getCustomBitmapper(String key, String name) {
        Bitmapper bitmapper = customMap.get(key);
        if (bitmapper == null) {
            bitmapper = getBitmapper(m_strCustomPrix + name, null);
            customMap.put(key, bitmapper);
        }
        return bitmapper;
    }

    /**
     * resName must name a holder that is already loaded. The new size is stored on the holder, so
     * later theme switches also decode at this size.
     */
    public static Bitmap resizeBitmap(String resName, int bmpWidth, int bmpHeight) {
        Bitmapper bitmapper = reflectBitmapper(resName);
        bitmapper.width = bmpWidth;
        bitmapper.height = bmpHeight;
        bitmapper.bitmap = BitmapHelper.resizeBitmap(bitmapper.bitmap, bmpWidth, bmpHeight);
        return bitmapper.bitmap;
    }

    /**
     * Like resizeBitmap but for a custom entry, which is loaded first when the key is new.
     */
    public static Bitmap resizeCustomBitmap(String key, String resName, int bmpWidth, int bmpHeight) {

        Bitmapper bitmapper = getCustomBitmapper(key, resName);
        bitmapper.width = bmpWidth;
        bitmapper.height = bmpHeight;
        bitmapper.bitmap = BitmapHelper.resizeBitmap(bitmapper.bitmap, bmpWidth, bmpHeight);
        return bitmapper.bitmap;
    }

    /**
     * Recycles everything queued by earlier reloads and empties the queue; ThemeConfig.refreshView
     * calls it.
     */
    protected static void recycleBitmap() {
        for (Bitmap bmp : recycleList) {
            bmp.recycle();
        }
        recycleList.clear();
    }

    /**
     * With prefix lt_ and name button_back, the field R.drawable.lt_button_back is looked up; if
     * that field is missing, reflectR returns -1.
     */
    protected static Bitmapper getBitmapper(String name, Bitmapper origin) {
        int resId = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix + name);
        Bitmap bmp;
        // Reload path: decodes at the holder's stored size and queues the old bitmap for
        // recycleBitmap instead of recycling it here.
        if (origin != null) {
            int width = origin.width;
            int height = origin.height;
            bmp = BitmapHelper.getBitmap(MerpApplication.getContext().getResources(),
                    resId, width, height);
            recycleList.add(origin.bitmap);

        } else {
            // First load: creates a holder and decodes at natural size, falling back to
            // R.mipmap.empty when decoding returns null; width and height come from the decoded
            // bitmap.
            origin = new Bitmapper();
            bmp = BitmapFactory.decodeResource(MerpApplication.getContext().getResources(), resId);
            if (bmp == null) {
                bmp = BitmapFactory.decodeResource(MerpApplication.getContext().getResources(),
                        R.mipmap.empty);
            }
            origin.width = bmp.getWidth();
            origin.height = bmp.getHeight();
        }
        // resName gets the unprefixed name, so a later switch looks it up again under the new
        // prefix.
        origin.bitmap = bmp;
        origin.resName = name;
        return origin;
    }

    /**
     * Must run after ThemeConfig.prefix is set. On the first call every holder is null and loads
     * at natural size, while later calls reuse each holder and its stored size.
     */
    public static void switchTheme() {
        backBtn = getBitmapper("button_back", backBtn);
        moreBtn = getBitmapper("button_more", moreBtn);
        scanBtn = getBitmapper("button_scan", scanBtn);
        chatBtn = getBitmapper("button_chat", chatBtn);
        refreshBtn = getBitmapper("button_refresh", refreshBtn);
        configBtn = getBitmapper("button_config", configBtn);
        imBtn = getBitmapper("bottom_button_im", imBtn);
        imActiveBtn = getBitmapper("bottom_button_im_active", imActiveBtn);
        addrBtn = getBitmapper("bottom_button_addr", addrBtn);
        addrActiveBtn = getBitmapper("bottom_button_addr_active", addrActiveBtn);
        apprBtn = getBitmapper("bottom_button_appr", apprBtn);
        apprActiveBtn = getBitmapper("bottom_button_appr_active", apprActiveBtn);
        appBtn = getBitmapper("bottom_button_app", appBtn);
        appActiveBtn = getBitmapper("bottom_button_app_active", appActiveBtn);
        homeBtn = getBitmapper("button_app", homeBtn);
        lockLogo = getBitmapper("lock_logo", lockLogo);
        lockBack = getBitmapper("lock_back", lockBack);
        qrPicture = getBitmapper("qr_picture", qrPicture);
        imMenuBtn = getBitmapper("button_immenubtn", imMenuBtn);
        // The six sidebar test holders load the same resource but stay separate objects, so each
        // can be resized on its own.
        sidebarBtn2 = getBitmapper("button_sidebar_test", sidebarBtn2);
        sidebarBtn3 = getBitmapper("button_sidebar_test", sidebarBtn3);
        sidebarBtn4 = getBitmapper("button_sidebar_test", sidebarBtn4);
        sidebarBtn5 = getBitmapper("button_sidebar_test", sidebarBtn5);
        sidebarBtn6 = getBitmapper("button_sidebar_test", sidebarBtn6);
        sidebarBtn7 = getBitmapper("button_sidebar_test", sidebarBtn7);
        sidebarBtn = getBitmapper("sidebar_icon", sidebarBtn);
        sidebarMenuCenter = getBitmapper("sidebar_menu_center", sidebarMenuCenter);

        updateLogo = getBitmapper("update_logo", updateLogo);
        welcomeLogo = getBitmapper("welcome_logo", welcomeLogo);
        infoLogo = getBitmapper("info_logo", infoLogo);
        headimg = getBitmapper(m_strHeadImg, headimg);
        gesturemodimg = getBitmapper(m_strGestureModImg, gesturemodimg);
        feedbackimg = getBitmapper(m_strFeedbackImg, feedbackimg);
        helpimg = getBitmapper(m_strHelpImg, helpimg);
        themestyleimg = getBitmapper(m_strThemeStyleImg, themestyleimg);
        versionupdateimg = getBitmapper(m_strVersionUpdateImg, versionupdateimg);
        informsettingimg = getBitmapper(m_strInformSettingImg, informsettingimg);
        rightarrowimg = getBitmapper(m_strRightArrowImg, rightarrowimg);
        versiontipimg = getBitmapper(m_strTipImg, versiontipimg);
        modstaticcodeimg = getBitmapper(m_strModStaticCodeImg, modstaticcodeimg);
        synchroclockimg = getBitmapper(m_strSynchroclockImg, synchroclockimg);
        serialnumimg = getBitmapper(m_strSerialNumImg, serialnumimg);
        settingBtn = getBitmapper("button_setting", settingBtn);
        qr_download_img = getBitmapper(m_strQRDownLoadImg, qr_download_img);
        mail_mod_img = getBitmapper(m_strModMailImg, mail_mod_img);
        icon_logo = getBitmapper(m_strIconLogoImg, icon_logo);
        // Custom entries reload through their stored resName, so custom_x becomes dk_custom_x
        // after a switch to the dark prefix. setValue only replaces values, so the iteration is
        // not disturbed.
        Set<Map.Entry<String, Bitmapper>> entrySet = customMap.entrySet();
        Iterator<Map.Entry<String, Bitmapper>> iterator = entrySet.iterator();
        Map.Entry<String, Bitmapper> each = null;
        while (iterator.hasNext()) {
            each = iterator.next();
            each.setValue(getBitmapper(each.getValue()));
        }
    }

    /**
     * Reload helper that reuses the holder's stored name and size.
     */
    private static Bitmapper getBitmapper(Bitmapper origin) {
        return getBitmapper(origin.resName, origin);
    }
}
