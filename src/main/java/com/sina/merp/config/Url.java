/*
 * Central table of addresses: absolute service endpoints, local asset pages for error screens, and
 * relative branch paths. Final constants are fixed. The many non-final static fields can be
 * reassigned at runtime, and several start as null. filter is the pass-through hook for a URL and
 * returns its input unchanged whatever bRequestToken holds.
 */
package com.sina.merp.config;

public class Url {
    /**
     * Two base addresses grouped in a nested class.
     */
    public static final class COOKIE {
        public static final String MERPPROXY = "https://gateway";
        public static final String MERP = "https://app.example/";
    }
    /**
     * Non-final, so the debug page can be pointed elsewhere; the two error pages are fixed assets.
     */
    public static String DEBUG = "file:///android_asset/html/demo.html";
    public static final String NETWORK_ERROR = "file:///android_asset/html/network_error.html";
    public static final String NETWORK_RECEIVED_ERROR = "file:///android_asset/html/network_received_error.html";
    /**
     * get请求版本更新json
     */
    public static final String GET_VERSION = "https://gateway.example/portal.example/my_m2/index.php/api/api4unlogin/needUpdate?version=";
    /**
     * merp&流程审批自动登录代理
     */
    public static final String PROXY_CRSF_TOKEN = "https://gateway.example/api/auth/";
    /**
     * Holds the same value as PROXY_CRSF_TOKEN.
     */
    public static final String PROXY_TOKEN = "https://gateway.example/api/auth/";
    /**
     * Ends with an empty query parameter, so its value is appended by string concatenation.
     */
    public static final String IM_FILE = "https://gateway.example/portal.example/my_m6/app/index.php/b/home-cloudShare?stype=";
    /**
     * Fields without an initializer start as null until assigned.
     */
    public static String CHECK_UPDATE;
    public static String CHANGE_THEME;
    /**
     * 默认下载地址
     */
    public static String DEFAULT_DOWNLOAD_ADDRESS;
    /**
     * Same address as INFORM_SETTING.
     */
    public static final String NOTICE = "https://gateway.example/portal.example/my_m6/app/index.php/b/home-setNotice";
    public static final String KOUDAI_SECRETARY = "https://gateway.example/portal.example/my_m6/app/index.php/b/home-pocketSecretary";
    public static String APPR_NUM;
    public static String NOTIFICATION;
    /**
     * Defaults to MERP and is non-final.
     */
    public static String MODE = "MERP";
    public static boolean bRequestToken = false;

    /**
     * Both branches return src as given, so the result equals the input for either flag value,
     * null included.
     */
    public static String filter(String src) {
        if (bRequestToken) {
            return src;

        } else {
            return src;
        }
    }

    public static String IM = "https://gateway.example/portal.example/my_m2/index.php/msg";
    /**
     * Ends with an open ssn parameter that is completed by appending.
     */
    public static String ADDR = "https://gateway.example/portal.example/my_m6/app/index.php/r/biz/json/se-detail?ssn=";
    public static String APPR = "https://gateway.example/portal.example/my_m2/index.php/audit";
    /**
     * LOGIN and HOME_INFO start as null.
     */
    public static String LOGIN;
    /** home页面url */
    public static String HOME_INFO;
    /** 个人档页面url */
    public static String PERSON_INFO = "https://gateway.example/portal.example/my_m6/app/index.php/b/se-detail?type=1";
    public static String FEEDBACK = "https://gateway.example/portal.example/my_m2/index.php/feedback";
    public static String HELP = "https://gateway.example/portal.example/my_m2/index.php/set/help";
    public static String INFORM_SETTING = "https://gateway.example/portal.example/my_m6/app/index.php/b/home-setNotice";
    public static String SELECT_IM = "https://gateway.example/portal.example/my_m2/index.php/cloudShare/selectGroupIndex";
    public static String HEART_CHECK = "https://gateway.example/portal.example/my_m2/api/heart.php";
    /**
     * Branch constants are relative paths with no scheme or host, to be joined to a base address.
     */
    public static final String BRANCH_SET_GDID = "merp/set_aid";
    public static final String BRANCH_SHYCHO_CLOCK = "message/set_offset";
    public static final String BRANCH_GET_BUS = "merp/get_bus";
    public static final String BRANCH_CK_USER = "app/ck_user";
    public static final String BRANCH_APP_RECOMMEND = "exten/get_recommend";
    public static final String BRANCH_QRFITER = "app/get_msg";
    /**
     * 获取home接口
     */
    public static final String BRANCH_HOMEVIEW = "merp/get_base";
    /**
     * Second home branch path, kept alongside BRANCH_HOMEVIEW.
     */
    public static final String BRANCH_HOMEVIEW_V2 = "merp/getHomeApp";
    public static final String BRANCH_MOD_MAIL_PWD = "person/reset_pwd";
    public static final String BRANCH_GET_NOTICE = "merp/get_notice";
    public static final String BRANCH_UNREAD_NOTICE = "merp/unread_notice";
    /**
     * 编辑我的应用
     */
    public static final String BRANCH_EDITMYAPP = "merp/editMyApp";
    public static final String BRANCH_APPMOREVIEW = "merp/getAppMore";

    public static final String BRANCH_MOD_PIN = "phvdun/mod_pin";
}
