/*
 * Routes navigation requests either to native screens or into BrowserActivity's web view, and
 * handles JavaScript bridges, VPN gateway login and the back button. A redirect matches three URL
 * suffixes that only post ViewHandler messages. Any other URL is logged, gated by the network
 * check and auto-login, and given headers from one shared static map, including a hashed request
 * id. It is then filtered and loaded into BrowserActivity when that activity, or a search screen
 * above it, is on top. loginVpn either navigates at once or logs in to the gateway through the SDK
 * and navigates from its callback, with landScape carrying the orientation across. back sets
 * orientation from history, returns wallet pages to the stored wallet home, and otherwise
 * redirects, finishes or goes back.
 */
package com.sina.merp.view.widget.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebBackForwardList;
import android.widget.Toast;

import com.garvira.sportal.sdk.SPSDKClient;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.helper.AccessLogHelper;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.SearchAllActivity;
import com.sina.merp.sub_activity.SearchingActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.AutoLoginController;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.interfaces.forward.AI_CLIPBOARD;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;
import com.sina.merp.view.widget.web.interfaces.forward.AI_ERROR;
import com.sina.merp.view.widget.web.interfaces.forward.AI_LOGIN;
import com.sina.merp.view.widget.web.interfaces.forward.AI_STAT;
import com.sina.merp.view.widget.web.interfaces.forward.AI_THEME;
import com.sina.merp.view.widget.web.interfaces.forward.AI_UPDATE;
import com.sina.merp.view.widget.web.interfaces.forward.BaseInterface;
import com.sina.merp.view.widget.web.logical.NetworkChecker;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.utils.encry.MD5;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 处理WEB跳转逻辑部分
 */
public class WebController {

    /**
     * Never assigned within this class; any value it holds is set by other code.
     */
    public static String USER_AGENT;
    // 记录最近一次跳转的url
    public static String lastRedirectUrl = null;
    /**
     * One map is reused by every redirect and passed to loadUrl by reference. It is created
     * lazily, nulled by clearHeader, and its Authorization entry always follows the host of the
     * most recent redirect.
     */
    private static Map<String, String> additionalHttpHeaders;

    /**
     * Same as doRedirect(url, false).
     */
    public static void redirect(String url) {
        doRedirect(url, false);
    }

    /**
     * Passes ignoreBackUrl as true; every public redirect entry point ends in execRedirect.
     */
    public static void doRedirectByHome(final String url) {
        execRedirect(url, false, true);
    }

    public static void doRedirect(final String url, final boolean ignoreProxy) {
        execRedirect(url, ignoreProxy, false);
    }

    /**
     * url must be non-null, because endsWith runs before the later null check and a null url
     * throws immediately.
     */
    private static void execRedirect(String url, final boolean ignoreProxy, final boolean ignoreBackUrl) {
        // Exact suffix match: a URL ending in index.php/msg shows the native message view after
        // clearing the upload URI, while the same URL with a query string appended is loaded as a
        // web page.
        if (url.endsWith("index.php/msg")) {
            FileManager.get().setUploadUri(null);
            ViewHandler.getInstance().obtainMessage(ViewHandler.MESSAGE_VIEW_SHOW).sendToTarget();
        } else if (url.endsWith("index.php/se")) {
            ViewHandler.getInstance().obtainMessage(ViewHandler.CONTACT_VIEW_SHOW).sendToTarget();
        } else if (url.endsWith("index.php/audit")) {
            ViewHandler.getInstance().obtainMessage(ViewHandler.APPROVE_VIEW_SHOW).sendToTarget();
        } else {

            // Only web-bound URLs reach the access log; the native suffixes above are not
            // recorded.
            AccessLogHelper.doRecord("redirect:" + url, "/log.txt");
            Log.e("url", "url=" + url);

            // 是否网络问题判断
            if (NetworkChecker.checkNetwork(url)) {

                // 自动登录
                if (AutoLoginController.autoLogin(url)) {

                    // A true result means auto-login has handled this URL, so no headers are built
                    // and nothing is loaded here.
                    Log.i("info", "antoLogin");
                } else {
                    // Remains empty for an unparsable URL such as a relative path. An empty host
                    // never matches the gateway host, so Authorization is dropped for it.
                    String host = "";
                    try {
                        host = new URL(url).getHost();
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    // 是否代理处理
                    if (TextUtils.equals(host, "gateway.example") && !ignoreProxy) {
                    }

                    // Created once per clearHeader cycle; entries added later persist into
                    // following redirects.
                    if (additionalHttpHeaders == null) {
                        additionalHttpHeaders = new HashMap<String, String>();
                        additionalHttpHeaders.put("Accept-Encoding", "gzip");// 类型gzip为压缩格式
                    }
                    // The Basic credential is fetched again from ProxyController on each redirect
                    // to the gateway host. For other hosts it is removed so it is not sent
                    // elsewhere, and Accept-Encoding is restored.
                    if (TextUtils.equals(host, "gateway.example")) {
                        // 若为代理域名 则注入Basic Authorization认证
                        additionalHttpHeaders.put("Authorization", "Basic " + ProxyController.getAuthBasic());

                    } else {
                        // 若为非代理域名 则取消Basic Authorization认证
                        additionalHttpHeaders.remove("Authorization");
                        additionalHttpHeaders.put("Accept-Encoding", "gzip");// 类型gzip为压缩格式
                    }

                    // RequestId is the MD5 hex digest of the request id stored in shared
                    // preferences. It is recomputed on every redirect and sent to all hosts, not
                    // just the gateway.
                    String request_id= CommonUtils.getShareRequestIdInfo(MerpApplication.getContext());
                    String md5hex256=MD5.hexdigest(request_id);
                    additionalHttpHeaders.put("RequestId", md5hex256);

                    if (url != null) {
                        // 过滤网址
                        url = Url.filter(url);
                        // Logs the filtered URL, which can differ from the one recorded in the
                        // access log.
                        Log.e("WebControllerUrl", "url:" + url);
                        // Set before the target activity is checked, so it changes even when
                        // nothing ends up loading.
                        lastRedirectUrl = url;
                        // The target depends on the top activity. A BrowserActivity on top loads
                        // directly, and a search screen on top hands the load to the
                        // BrowserActivity beneath it. With any other activity on top, nothing is
                        // loaded.
                        Activity aty = AppManager.create().topActivity();
                        if (aty != null) {
                            if (aty instanceof BrowserActivity) {
                                // 处理跳转url最终逻辑
                                ((BrowserActivity) aty).setBackUrl(null);
                                ((BrowserActivity) aty).loadUrl(url, additionalHttpHeaders);

                            } else if (aty instanceof SearchAllActivity || aty instanceof SearchingActivity) {
                                // Looks the browser up by class because the search screen on top
                                // cannot load pages itself.
                                aty = AppManager.create().findActivity(BrowserActivity.class);
                                if (aty != null) {
                                    ((BrowserActivity) aty).setBackUrl(null);
                                    ((BrowserActivity) aty).loadUrl(url, additionalHttpHeaders);

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forces the next web redirect to rebuild headers from Accept-Encoding alone.
     */
    public static void clearHeader() {
        additionalHttpHeaders = null;
    }

    /**
     * Does nothing unless a BrowserActivity is open; otherwise it sets the static needRefresh flag
     * before reload is called.
     */
    public static void refresh() {
        Activity aty = AppManager.create().findActivity(BrowserActivity.class);
        if (aty != null) {
            BrowserActivity.needRefresh = true;
            new BrowserActivity().reload();

        }
    }

    // 初始化js交互接口
    public static void addJavaScriptInterface() {
        // Registers seven bridge objects through their no-argument insetInterface(), in the order
        // listed.
        new AI_LOGIN().insetInterface();
        new AI_STAT().insetInterface();
        new AI_ERROR().insetInterface();
        new AI_COMMON().insetInterface();
        new AI_UPDATE().insetInterface();
        new AI_THEME().insetInterface();
        new AI_CLIPBOARD().insetInterface();

    }

    /**
     * Inserts the same seven bridges into the given WebView. Each call creates new bridge
     * instances, so WebViews do not share bridge objects.
     */
    public static void addJavaScriptInterface(android.webkit.WebView webView) {
        for (BaseInterface bridge : new BaseInterface[]{new AI_LOGIN(), new AI_STAT(), new AI_ERROR(), new AI_COMMON(),
                new AI_UPDATE(), new AI_THEME(), new AI_CLIPBOARD()}) {
            bridge.insetInterface(webView);
        }
    }

    /**
     * The load is posted to ViewHandler, so the BrowserActivity lookup happens when the runnable
     * runs, not when this is called. If no BrowserActivity exists at that moment, the script is
     * dropped.
     */
    public static void execJavaScript(final String script) {
        ViewHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:" + script;

                Activity aty = AppManager.create().findActivity(BrowserActivity.class);
                if (aty != null) {
                    ((BrowserActivity) aty).loadUrl(js);
                }
            }
        });
    }

    /**
     * Written by loginVpn just before the SDK login and read in its callback. Being static, a
     * second login started before the first callback arrives overwrites it.
     */
    private static boolean landScape = false;

    public static void loginVpn(final String url) {

        String passCode = CommonUtils.getPassCode(MerpApplication.getContext());
        String passCodeNC = CommonUtils.getNCPassCode(MerpApplication.getContext());
        int ncstate = SPNCServiceManagement.getNCState();
        // Login is skipped when the current passcode equals either stored passcode, when the email
        // lacks @staff, or when the NC state is 1. Example: a non-staff email with any passcodes
        // navigates at once.
        if (PasscodeRefresher.getPasscode().equals(passCode) || PasscodeRefresher.getPasscode().equals(passCodeNC)
                || (!VDunController.getEmail(MerpApplication.getContext()).contains("@staff")) || ncstate == 1) {
            // Within the skip branch, a staff user whose current passcode equals the NC passcode
            // while the NC state is 0 sees the expired-code error instead.
            if (PasscodeRefresher.getPasscode().equals(passCodeNC)
                    && VDunController.getEmail(MerpApplication.getContext()).contains("@staff") && ncstate == 0) {
                BrowserActivity.LoadError("动态码失效,请一分钟后再试");
            } else if (!url.equals("")) {// 判断是否有需要刷新界面地址
                redirect(url);
            } else {
                Activity aty = AppManager.create().findActivity(BrowserActivity.class);
                if (aty != null) {
                    ((BrowserActivity) aty).reload();
                }
            }
        } else {
            // Gateway login is attempted only while a BrowserActivity exists; otherwise the call
            // has no effect.
            final Activity aty = AppManager.create().findActivity(BrowserActivity.class);
            if (aty != null) {
                // In landscape no overlay is shown, and landScape stops the callback from hiding
                // one.
                if (aty.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //横屏处理
                    landScape = true;
                } else {
                    landScape = false;
                    //竖屏处理
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, MerpApplication.getContext().getResources().getString(R.string.str_block_pageloading)).sendToTarget();
                }


                // The host, port and auth server are fixed. The username is the email's part
                // before @ and is left out when the email is empty, and the password is the PIN
                // immediately followed by the current passcode.
                Properties param = new Properties();
                param.put("vpn_host", "vpn.corp.example");
                param.put("vpn_port", "443");
                param.put("auth_server", "10.212.0.24:1812");
                if (!VDunController.getEmail(MerpApplication.getContext()).equals("")) {
                    // With no @ in the email, split("@")[0] is the whole email.
                    param.put("auth_username", VDunController.getEmail(MerpApplication.getContext()).split("@")[0]);
                    Log.e("authusername", VDunController.getEmail(MerpApplication.getContext()).split("@")[0]);
                }
                param.put("auth_password", BindInfo.getPin(MerpApplication.getContext()) + PasscodeRefresher.getPasscode());

                // The callback reports 0 for success and 1 for failure; other codes only affect
                // the overlay.
                SPSDKClient.login(MerpApplication.getContext(), param,
                        new SPSDKClient.OnSPortalListener() {

                            @Override
                            public void onSPortalMessage(final int msgid, String msgtxt) {
                                // 0:登录成功 1:登录失败
                                if (msgid == 0) {
                                    // Storing the passcode makes the next call with the same
                                    // passcode skip the gateway login.
                                    CommonUtils.setPassCode(MerpApplication.getContext(), PasscodeRefresher.getPasscode());
                                    Toast.makeText(MerpApplication.getContext(), "登录网关成功", Toast.LENGTH_SHORT).show();
                                    if (!url.equals(""))// 判断是否有需要刷新界面地址
                                        redirect(url);
                                    else {
                                        Activity aty = AppManager.create().findActivity(BrowserActivity.class);
                                        if (aty != null) {
                                            ((BrowserActivity) aty).reload();
                                        }
                                    }
                                } else if (msgid == 1) {
                                    BrowserActivity.LoadError("动态码失效,请一分钟后再试");
                                }

                                // Runs for every msgid, so in portrait the overlay is hidden after
                                // success, failure or any other code.
                                if (!landScape) {
                                    //竖屏处理
                                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                                }
                            }

                        });
            }
        }
    }


    /**
     * Back handling for BrowserActivity. Orientation is adjusted from history first, then the
     * wallet rules, then the host, bridge and default rules, in that order.
     */
    public static void back() {
        Activity aty = AppManager.create().findActivity(BrowserActivity.class);
        //取出最新回退历史
        WebBackForwardList mWebBackForwardList = null;
        if (aty != null) {
            mWebBackForwardList = ((BrowserActivity) aty).copyBackForwardList();
        }
        // 通过系统历史堆栈判断是否屏幕旋转 若是横屏则点击回退竖屏
        String item_url = "";
        String cur_url = "";
        if (mWebBackForwardList != null) {
            //判断是否需要横竖屏切换
            int mindex = mWebBackForwardList.getCurrentIndex() + 1;
            // The entry just before the current index is read; with current index 3, index 2 is
            // read. With no earlier entry the orientation is left as it is.
            if (mindex >= 2) {
                item_url = mWebBackForwardList.getItemAtIndex(mindex - 2).getUrl();
                // A previous entry ending in landscape=true or containing buildingGuides forces
                // landscape. One ending in portrait=true forces portrait.
                if (item_url.endsWith("landscape=true") || item_url.contains("buildingGuides")) {
                    //如果需要变成横向模式,进行修改
                    aty.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (item_url.endsWith("portrait=true")) {
                    //如果需要变成竖向模式,进行修改
                    aty.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    //如果非必须进行横向或竖向进行更改,则由系统自动进行修改
                    BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
            }
            //当前的url地址
            cur_url = mWebBackForwardList.getCurrentItem().getUrl();
        }


        // 钱包页面点击返回按钮时,清空历史并用loadUrl重新加载钱包首页
        try {
            // The wallet rules run inside a catch-all, so any exception here, such as a missing
            // web view, falls through to the default rules below.
            String w_title = BrowserActivity.getWebView().getTitle();
            // The stored wallet home URL, read from shared preferences; it is empty when nothing
            // has been saved.
            String Period_ui = DataController.getSharedPreferences(MerpApplication.getContext()).getString("have_wallet_url", "");
            String cur_url2=BrowserActivity.getWebView().getUrl();
            // Tested against the live web view URL rather than the copied history. A dining page
            // whose URL contains recharge, withdraw, qrcode or trading clears history, loads the
            // wallet home and returns. Any orientation change made above still applies.
            if (!TextUtils.isEmpty(cur_url2)&&cur_url2.contains("dining.corp.example")&&(cur_url2.contains("recharge")||cur_url2.contains("withdraw")||cur_url2.contains("qrcode")||cur_url2.contains("trading"))){
                BrowserActivity.getWebView().clearHistory();
                ((BrowserActivity) aty).loadUrl(Period_ui);
                return;
            }

            // A page titled as the wallet home jumps back to the stored home only when its URL
            // differs from it. On the home page itself, the default rules below handle back.
            if (TextUtils.equals(w_title, "钱包")) {
                if (!TextUtils.equals(Period_ui, BrowserActivity.getWebView().getUrl())) {
                    // 钱包内非首页的页面,直接调回钱包首页
                    BrowserActivity.getWebView().clearHistory();
                    ((BrowserActivity) aty).loadUrl(Period_ui);
                    return;
                }
            } else if (TextUtils.equals("提现", w_title) || TextUtils.equals("向商家付款", w_title)
                    || TextUtils.equals("交易明细", w_title) || TextUtils.equals("开发票", w_title)) {
                //钱包-任意切换页面(例如提现,向商家付款,交易明细,开发票) 直接调回钱包首页,
                BrowserActivity.getWebView().clearHistory();
                ((BrowserActivity) aty).loadUrl(Period_ui);
                return;
            }
        } catch (Exception e) {
        }

        // The current URL is tested first, so a page on that host always goes to the fixed index
        // URL, whatever the previous entry is.
        if (cur_url.indexOf("hr.corp.example") != -1) {
            redirect("https://gateway.corp.example/portal.corp.example/my_m2/index.php/hr/index");
        } else if (item_url.contains("https://gateway.corp.example/portal.corp.example/my_m6/app/index.php/r/biz/json/app-bridge")) {
            // When the previous history entry is the app-bridge URL, the browser closes with a
            // slide-out animation.
            aty.finish();
            aty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
        } else {
            // Default case: one step back in the web view's own history.
            if (aty != null) {
                ((BrowserActivity) aty).goBack();
            }
        }
    }

}
