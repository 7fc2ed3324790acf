/*
 * Builds the shared static list of drop-down menu entries that PopUpMenu shows, each entry pairing
 * a label, an icon resource and a ClickHandler. The list is filled from one of two fixed sets
 * (browser actions or message-screen actions) or from a JSON array of custom entries. Every
 * builder clears the list first, so the most recent builder decides the contents. Entry handlers
 * post messages to ViewHandler or call WebController, and they set BrowserActivity.shareLink
 * before sending SHARE. Separately, changeUser shows a blocking progress dialog and loginIM signs
 * in to the Hyphenate IM client, reloads groups and conversations, then dismisses that dialog on
 * success or error.
 */
package com.sina.merp.view.widget.common.PopUpMenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.WebController;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpController {

    /**
     * Callback attached to each entry; PopUpMenu calls handle() when the entry's row is tapped,
     * after it has dismissed its window.
     */
    public abstract static class ClickHandler {
        public abstract void handle();
    }

    private static final int THUMB_SIZE = 150;
    private static IWXAPI api;

    /**
     * Shared by reference: PopUpMenu.refreshPopUpItem keeps this same list object, so any rebuild
     * here reaches the menu's adapter on its next notifyDataSetChanged.
     */
    public static ArrayList<PopUpItem> itemList = new ArrayList<PopUpItem>();
    private static int mTargetScene = 0;
    /**
     * Set by changeUser and dismissed from loginIM's callbacks. It is null-checked there because
     * loginIM can be called without changeUser having created a dialog.
     */
    private static MaterialDialog materialDialog;

    /**
     * 增加菜单项
     *
     * @param item 菜单项
     */
    public static void addItem(PopUpItem item) {
        itemList.add(item);
    }

    /**
     * 清空菜单项
     */
    public static void clearItem() {
        itemList.clear();
    }

    /**
     * Produces Refresh, Message and Share, plus a URL entry only when the stored share-pop-up
     * setting is exactly "1". A setting of "0" or null gives three entries; "1" gives four.
     */
    public static void addDefaultElements() {
        clearItem();

        // 刷新
        PopUpItem itemRefresh = new PopUpItem();
        itemRefresh.setTxt(MerpApplication.getContext().getResources().getString(R.string.dropdown_btn_refresh));
        itemRefresh.setImgId(R.mipmap.pop_refresh);
        itemRefresh.setHandler(new ClickHandler() {
            public void handle() {
                WebController.refresh();
                // Hides the BrowserActivity overlay after reloading the page, because this handler
                // does not go through PopUpMenu's dismiss listener path.
                BrowserActivity.rl_popup.setVisibility(View.GONE);

            }
        });
        addItem(itemRefresh);

        // IM
        final PopUpItem itemIM = new PopUpItem();
        itemIM.setTxt(MerpApplication.getContext().getResources().getString(R.string.dropdown_btn_message));
        itemIM.setImgId(R.mipmap.pop_msg);
        itemIM.setHandler(new ClickHandler() {
            @Override
            public void handle() {
                BrowserActivity.rl_popup.setVisibility(View.GONE);
                ViewHandler.getInstance().obtainMessage(ViewHandler.MESSAGE_VIEW_SHOW).sendToTarget();
            }
        });
        addItem(itemIM);

        PopUpItem itemShare = new PopUpItem();
        itemShare.setTxt("分享");
        itemShare.setImgId(R.mipmap.pop_share);
        itemShare.setHandler(new ClickHandler() {
            public void handle() {
                // The custom "sharelink" entries send the same SHARE message with this flag set to
                // true, so the flag is the only thing that tells the two kinds of share apart.
                BrowserActivity.shareLink = false;
                ViewHandler.getInstance().obtainMessage(ViewHandler.SHARE).sendToTarget();
            }
        });
        addItem(itemShare);

        String sharePopUrl = CommonUtils.getSharePopUpUrl(MerpApplication.getContext());
        // Compared as a string, so only the literal "1" enables the entry; other values such as
        // "true" do not.
        if (sharePopUrl != null && sharePopUrl.equals("1")) {
            PopUpItem itemUrl = new PopUpItem();
            itemUrl.setTxt("网址");
            itemUrl.setImgId(R.mipmap.share_link);
            itemUrl.setHandler(new ClickHandler() {
                public void handle() {
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BROWSER_URL).sendToTarget();
                }
            });
            addItem(itemUrl);
        }
    }

    /**
     * Message-screen set with two entries, Scan and Chat, in that order.
     */
    public static void addMessageElements() {
        clearItem();

        // 扫一扫
        PopUpItem itemScan = new PopUpItem();
        itemScan.setTxt(MerpApplication.getContext().getResources().getString(R.string.dropdown_btn_scan));
        itemScan.setImgId(R.mipmap.lt_custom_dropdown_scan);
        itemScan.setHandler(new ClickHandler() {
            public void handle() {
                doScan();
            }
        });
        addItem(itemScan);

        // 聊天
        PopUpItem itemChat = new PopUpItem();
        itemChat.setTxt(MerpApplication.getContext().getResources().getString(R.string.dropdown_btn_chat));
        itemChat.setImgId(R.mipmap.lt_custom_dropdown_chat);
        itemChat.setHandler(new ClickHandler() {
            public void handle() {
                ViewHandler.getInstance().obtainMessage(ViewHandler.ADD_CHAT_PEOPLE, null).sendToTarget();
            }
        });
        addItem(itemChat);
    }

    /**
     * Shows a non-cancelable indeterminate dialog on the current top activity and then starts the
     * IM login. The dialog stays up until a loginIM callback dismisses it, on success or on error.
     */
    public static void changeUser(String uname, String upwd) {
        final Activity aty = AppManager.create().topActivity();
        materialDialog = new MaterialDialog.Builder(aty)
                .backgroundColor(aty.getResources().getColor(R.color.white))
                .contentColor(aty.getResources().getColor(R.color.lt_setting_text_bk_color))
                .widgetColor(aty.getResources().getColor(R.color.lt_homeview_paint_bk_color))
                .cancelable(false)
                .content("账号切换中...")
                .progress(true, 0, true)
                .progressIndeterminateStyle(false)
                .show();
        loginIM(uname, upwd);
    }

    public static void loginIM(final String uname, final String upwd) {
        final Activity aty = AppManager.create().topActivity();
        // The IM password is uname joined to upwd; for example "alice" and "123" log in with
        // "alice123". The same joined string is stored as the app password on success.
        EMClient.getInstance().login(uname, uname + upwd, new EMCallBack() {
            @Override
            public void onSuccess() {
                MerpApplication.getInstance().setUserName(uname);
                MerpApplication.getInstance().setPassword(uname + upwd);

                // 更新群数据
                try {

                    // Runs the server fetch of joined groups on its own thread and does not wait
                    // for it. Because of that, loadAllGroups below can run before the fetch
                    // completes.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();


                    EMClient.getInstance().groupManager().loadAllGroups();

                    EMClient.getInstance().chatManager().loadAllConversations();

                    // The refresh and the dismissal are posted to the UI thread because they touch
                    // views. aty is the activity captured when loginIM was called, while the
                    // Runnable is posted to whichever activity is on top when the callback runs.
                    AppManager.create().topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (aty instanceof Entrance) {
                                ((Entrance) aty).refreshUI();

                            }

                            if (materialDialog != null) {
                                materialDialog.dismiss();
                            }
                        }
                    });
                } catch (Exception e) {
                    // If any step throws, the dialog is still dismissed, so the user is not left
                    // behind a non-cancelable dialog.
                    e.printStackTrace();

                    if (materialDialog != null) {
                        materialDialog.dismiss();
                    }
                }
            }

            @Override
            public void onProgress(int i, String s) {

            }

            @Override
            public void onError(int i, final String s) {
                // The error code and message are ignored; the only action is dismissing the
                // dialog.
                if (materialDialog != null) {
                    materialDialog.dismiss();
                }
            }
        });
    }

    private static void doScan() {
    }

    /**
     * Maps an icon keyword from the custom JSON to a drawable. Any unknown keyword falls back to
     * pop_share, so "foo" shows the share icon.
     */
    private static int getImgId(String str) {
        int nResult = R.mipmap.pop_share;
        if (str.equals("refresh")) {
            nResult = R.mipmap.pop_refresh;
        } else if (str.equals("more")) {
            nResult = R.mipmap.lt_custom_dropdown_more;
        } else if (str.equals("im")) {
            nResult = R.mipmap.pop_msg;
        } else if (str.equals("chat")) {
            nResult = R.mipmap.lt_custom_dropdown_chat;
        } else if (str.equals("scan")) {
            nResult = R.mipmap.lt_custom_dropdown_scan;
        } else if (str.equals("addr")) {
            nResult = R.mipmap.lt_custom_dropdown_addr;
        } else if (str.equals("app")) {
            nResult = R.mipmap.lt_custom_dropdown_app;
        } else if (str.equals("appr")) {
            nResult = R.mipmap.lt_custom_dropdown_appr;
        } else if (str.equals("back")) {
            nResult = R.mipmap.lt_custom_dropdown_back;
        } else if (str.equals("config")) {
            nResult = R.mipmap.lt_custom_dropdown_config;
        } else if (str.equals("share")) {
            nResult = R.mipmap.pop_share;
        } else if (str.equals("sharelink")) {
            nResult = R.mipmap.share_link;
        }

        return nResult;
    }

    /**
     * Expects a JSON array of objects that may carry "icon" and "title" and must carry "type", and
     * adds entries in array order. A JSONException stops the loop, keeping the entries already
     * added and skipping the URL entry below.
     */
    public static void addCustomElements(String strParam, Context context) {
        clearItem();

        try {
            JSONArray ja = new JSONArray(strParam);
            for (int i = 0; i < ja.length(); i++) {

                final JSONObject item = (JSONObject) ja.get(i);

                PopUpItem popUpItem = new PopUpItem();
                // optString returns an empty string for a missing key, so a missing icon falls
                // back to the default image and a missing title gives a blank label.
                final String iconName = item.optString("icon");
                final String title = item.optString("title");
                popUpItem.setTxt(title);
                popUpItem.setImgId(getImgId(iconName));

                // getString throws when "type" is absent, which ends the parse at this element.
                final String type = item.getString("type");
                popUpItem.setHandler(new ClickHandler() {
                    public void handle() {
                        try {
                            // The "url" and "js" values are read only at tap time; if one is
                            // missing, the JSONException is logged there and no action is taken.
                            if (type.equals("url")) {
                                String url = item.getString("url");
                                WebController.redirect(url);
                            } else if (type.equals("javascript")) {
                                String js = item.getString("js");
                                WebController.execJavaScript(js);
                            }

                            // The icon checks are separate from type, so an entry with type "url"
                            // and icon "share" both redirects and posts SHARE.
                            if (iconName.equals("share")) {
                                BrowserActivity.shareLink = false;
                                ViewHandler.getInstance().obtainMessage(ViewHandler.SHARE).sendToTarget();
                            }
                            if (iconName.equals("sharelink")) {
                                BrowserActivity.shareLink = true;
                                ViewHandler.getInstance().obtainMessage(ViewHandler.SHARE).sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                addItem(popUpItem);
            }


            // Uses the same setting test as addDefaultElements, so the URL entry always comes
            // after the custom entries.
            String sharePopUrl = CommonUtils.getSharePopUpUrl(MerpApplication.getContext());
            if (sharePopUrl != null && sharePopUrl.equals("1")) {
                PopUpItem itemUrl = new PopUpItem();
                itemUrl.setTxt("网址");
                itemUrl.setImgId(R.mipmap.share_link);
                itemUrl.setHandler(new ClickHandler() {
                    public void handle() {
                        ViewHandler.getInstance().obtainMessage(ViewHandler.BROWSER_URL).sendToTarget();
                    }
                });
                addItem(itemUrl);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the current millisecond time after the type, so "img" at time 1000 gives "img1000"; a
     * null type gives just "1000".
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static void changeDropDownByString(String strParam, Context context) {
        // Only the exact word "default" selects the built-in set; any other string is parsed as a
        // JSON array.
        if (strParam.equals("default")) {
            // 初始化
            addDefaultElements();
        } else {
            addCustomElements(strParam, context);
        }
    }


    /**
     * Plain holder whose fields are package-private and read back through the getters by
     * PopUpMenu's adapter.
     */
    public static class PopUpItem {

        ClickHandler handler;

        int imgId;
        String txt;

        public ClickHandler getHandler() {
            return handler;
        }

        public void setHandler(ClickHandler handler) {
            this.handler = handler;
        }

        public int getImgId() {
            return imgId;
        }

        public void setImgId(int imgId) {
            this.imgId = imgId;
        }

        public String getTxt() {
            return txt;
        }

        public void setTxt(String txt) {
            this.txt = txt;
        }
    }

}
