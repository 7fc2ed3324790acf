/*
 * Settings screen for the signed-in user. It first shows the cached profile name, avatar and
 * wallet entry, then on every resume refreshes them from the server, asks the server whether a
 * newer app version exists and recomputes the cache size. Network callbacks never touch views
 * themselves: they post messages to a static, weakly referencing handler, which applies the
 * results on the thread that created it. Clicks on rows open a web page through the shared view
 * handler, open a page inside the single host activity chosen by a page value, start the mail or
 * gesture activity, or confirm cache clearing and logout in dialogs.
 */
package com.sina.merp.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.data.SettingListBean;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.okhttp.OkHttpUtils;
import com.sina.merp.sub_activity.ModifyGestureActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CacheUtils;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.dialog.CacheProgerssDialog;
import com.sina.merp.view.widget.dialog.CustomAlertDialog;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.web.logical.NetworkChecker;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Views marked click = true are bound by the annotation framework and have their clicks routed to
 * widgetClick, so any new clickable row needs both the flag and a case there.
 */
public class SettingFragment extends TitleBarFragment {

    /**
     * The wallet row and its header are hidden unless a wallet URL is known, either from
     * preferences or from the server response.
     */
    @BindView(click = true, id = R.id.wallet_layout)
    LinearLayout mWalletLayout;

    @BindView(id = R.id.wallet_head)
    TextView mWalletHead;

    @BindView(id = R.id.wallet_txt)
    TextView mWalletText;

    @BindView(click = true, id = R.id.personinfo_layout)
    LinearLayout m_layoutPersonInfo;

    @BindView(click = true, id = R.id.forget_static_layout)
    LinearLayout m_layoutForgetStatic;

    @BindView(click = true, id = R.id.static_code_mod_layout)
    LinearLayout m_layoutModStaticCode;

    @BindView(click = true, id = R.id.mail_pwd_mod_layout)
    LinearLayout m_layoutMailMod;

    @BindView(click = true, id = R.id.syncho_clock_layout)
    LinearLayout m_layoutSynchroclock;

    @BindView(click = true, id = R.id.gesture_mod_layout)
    LinearLayout m_layoutGestureMod;

    @BindView(click = true, id = R.id.vdun_layout)
    LinearLayout m_layoutVdun;

    @BindView(click = true, id = R.id.help_layout)
    LinearLayout m_layoutHelp;

    @BindView(click = true, id = R.id.clear_cache_layout)
    LinearLayout m_layoutClearcache;

    @BindView(click = true, id = R.id.feedback_layout)
    LinearLayout m_layoutFeedback;

    @BindView(click = true, id = R.id.about_layout)
    LinearLayout m_layoutAbout;

    @BindView(click = true, id = R.id.device_layout)
    LinearLayout m_layoutMachine;

    @BindView(click = true, id = R.id.inform_set_layout)
    LinearLayout m_layoutInformSetting;

    @BindView(click = true, id = R.id.tv_exit)
    TextView txtexit;

    @BindView(id = R.id.cache_size_txt)
    TextView txtcachesize;

    /**
     * Static so that the static handler can reach it; onPause sets it to null and onResume looks
     * it up again, so version-tip messages that arrive while the screen is paused change nothing.
     */
    @BindView(id = R.id.check_last_version_arrow_txt)
    static TextView txtchecklv;

    @BindView(id = R.id.personinfo_img)
    ImageView m_imgPersonHead;
    @BindView(id = R.id.personinfo_txt)
    TextView m_txtPeronName;
    /**
     * Starts as "0K", the same text the cache row click compares against to decide that nothing
     * needs clearing.
     */
    private String cacheSize = "0K";
    private MyHandler mHandler;

    /**
     * Message codes for MyHandler. The version-tip pair shows or hides the update marker, and a
     * success message carries the raw response string in obj.
     */
    private static final int MSG_SHOW_VERSION_TIP = 1;
    private static final int MSG_SHID_VERSION_TIP = 2;
    private static final int MSG_LOAD_INFO_SUCCESS = 3;
    private static final int MSG_LOAD_INFO_FAILED = 4;

    private CustomAlertDialog dialog;
    private CacheProgerssDialog cacheDialog;
    private MaterialDialog materialDialog;
    private String mWalletUrl;
    /**
     * The title bar and status bar are static so that the static changeBg can recolor them; they
     * hold whatever the last initWidget call found.
     */
    private static RelativeLayout tilebar;
    private static View mStatusBar;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters are not applied against
        // the container.
        return View.inflate(getActivity(), R.layout.layout_setting_view, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        // The title starts as the resource string, and outside the formal environment it is
        // replaced by a development or test label, chosen the same way as in initWidget.
        actionBarRes.title = getString(R.string.title_setting);
        if (!ConfigHelper.isFormalEnvi()) {
            if (ConfigHelper.isSimulateEnvi()) {
                actionBarRes.title = "开发环境";
            } else {
                actionBarRes.title = "测试环境";
            }
        }
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // The two static views must be assigned before changeBg runs, because changeBg uses them
        // directly.
        mStatusBar = parentView.findViewById(R.id.fillStatusBarView);
        tilebar = (RelativeLayout) parentView.findViewById(R.id.titlebar);
        changeBg();
        TextView tv = (TextView) parentView.findViewById(R.id.titlebar_text_title);
        tv.setText("我");
        // Outside the formal environment, the fixed title text is replaced by the development or
        // test label, so it is clear at a glance which server the app uses.
        if (!ConfigHelper.isFormalEnvi()) {
            if (ConfigHelper.isSimulateEnvi()) {
                tv.setText("开发环境");
            } else {
                tv.setText("测试环境");
            }
        }
        // The handler has to exist before any request is sent, because the callbacks in onResume
        // post to it.
        mHandler = new MyHandler(this);
        // Fills the views from preferences at once, so the screen has content before the network
        // reply arrives in onResume.
        loadListInfoCache();
    }

    /**
     * Sets the theme color from the code returned by CommonUtils.ThemeChange(): "1" gives red, "2"
     * gives green and any other value gives the default title color. A null code leaves the colors
     * unchanged. Because the method is public and static, it can be called from elsewhere, but
     * only after initWidget has stored both views.
     */
    public static void changeBg() {
        String flag = CommonUtils.ThemeChange();
        if (flag != null) {
            try {
                CommonUtils.getShareThemeCode(MerpApplication.getContext());
                if (flag != null) {
                    if (flag.equals("1")) {
                        mStatusBar.setBackgroundResource(R.color.theme_red);
                        tilebar.setBackgroundResource(R.color.theme_red);
                    } else if (flag.equals("2")) {
                        mStatusBar.setBackgroundResource(R.color.theme_green);
                        tilebar.setBackgroundResource(R.color.theme_green);
                    } else {
                        mStatusBar.setBackgroundResource(R.color.lt_title_bg);
                        tilebar.setBackgroundResource(R.color.lt_title_bg);
                    }
                } else {
                    mStatusBar.setBackgroundResource(R.color.lt_title_bg);
                    tilebar.setBackgroundResource(R.color.lt_title_bg);
                }
            } catch (Exception e) {
                mStatusBar.setBackgroundResource(R.color.lt_title_bg);
                tilebar.setBackgroundResource(R.color.lt_title_bg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on every resume because onPause cleared the static reference.
        txtchecklv = (TextView) getView().findViewById(R.id.check_last_version_arrow_txt);
        // All three refreshes run again on every resume: profile and wallet from the server, the
        // update check, and the cache size text.
        GetSettingInfoData();
        checkUpdate();
        getCacheSize();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.help_layout:
                String url = "https://proxy.example/portal/my_m6/app/index.php/b/home-pocketSecretary";
                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();
                break;
            case R.id.clear_cache_layout:
                // The cache size text is compared with the literal "0K" that getCacheSize and
                // dismissProgressBar write, so a changed format in CacheUtils would make this
                // check always show the dialog.
                if (txtcachesize.getText().toString().trim().equals("0K")) {
                    ToastUtils.show(outsideAty, "已经很干净咯！");
                } else {
                    alertDialog();
                }
                break;
            case R.id.gesture_mod_layout:
                Intent intent = new Intent();
                intent.setClass(outsideAty, ModifyGestureActivity.class);
                outsideAty.startActivity(intent);
                outsideAty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                break;
            case R.id.personinfo_layout:
                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,
                        ConfigHelper.convertUrl(Url.PERSON_INFO)).sendToTarget();
                break;
            case R.id.wallet_layout:
                // The wallet URL is set only by the cache load or the server reply; if it is
                // empty, the click does nothing.
                if (!TextUtils.isEmpty(mWalletUrl)) {
                    ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, mWalletUrl).sendToTarget();
                }
                break;
            case R.id.forget_static_layout:
                // These rows all open a page in SimpleBackActivity; changeAnim maps the clicked id
                // to the page value.
                changeAnim(v.getId());
                break;
            case R.id.static_code_mod_layout:
                changeAnim(v.getId());
                break;
            case R.id.mail_pwd_mod_layout:
                changeAnim(v.getId());
                break;
            case R.id.syncho_clock_layout:
                changeAnim(v.getId());
                break;
            case R.id.vdun_layout:
                changeAnim(v.getId());
                break;
            case R.id.device_layout:
                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,
                        "https://proxy.example/vpn/staffvdun/device/index").sendToTarget();
                break;
            case R.id.inform_set_layout:
                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,
                        Url.INFORM_SETTING).sendToTarget();
                break;
            // 反馈
            case R.id.feedback_layout:
                sendMail();
                break;
            case R.id.about_layout:
                changeAnim(v.getId());
                break;
            case R.id.tv_exit:
                // Asks for confirmation before logout. The positive button logs the event and
                // clears the user's data only when a network is available; otherwise it shows a
                // toast and leaves the account signed in.
                MaterialDialog dialog = new MaterialDialog.Builder(outsideAty)
                        .backgroundColor(getResources().getColor(R.color.white))
                        .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                        .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                        .content("确定要退出账号吗？")
                        .positiveText("确定")
                        .negativeText("取消").onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                CommonUtils.simaEvent("logOut");
                                if (NetworkChecker.isNetworkAvaliable()){
                                    CommonUtils.clearUserInfo();
                                } else {
                                    ToastUtils.show(MerpApplication.getContext(), "操作失败,请检查网络连接");
                                }
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                        .show();
                break;
            default:
                break;
        }
    }

    // 页面跳转
    private void changeAnim(int id) {
        // Stays -1 if the id matches no branch, and that value is still passed to
        // SimpleBackActivity as the page key.
        int sba_content_key_value = -1;
        // Some branches record a usage event before the page opens; the clock, forget-PIN and help
        // branches do not.
        if (id == R.id.mail_pwd_mod_layout) {
            CommonUtils.simaEvent("modifyEmail");
            sba_content_key_value = SimpleBackPage.MODMAIL.getValue();
        } else if (id == R.id.static_code_mod_layout) {
            CommonUtils.simaEvent("modifyStatic");
            sba_content_key_value = SimpleBackPage.MODSTATIC.getValue();
        } else if (id == R.id.syncho_clock_layout) {
            sba_content_key_value = SimpleBackPage.SYNCCLOCK.getValue();
        } else if (id == R.id.gesture_mod_layout) {
            CommonUtils.simaEvent("modifyGesture");
            sba_content_key_value = SimpleBackPage.MODGESTURE.getValue();
        } else if (id == R.id.about_layout) {
            CommonUtils.simaEvent("about");
            sba_content_key_value = SimpleBackPage.ABOUT.getValue();
        } else if (id == R.id.forget_static_layout) {
            sba_content_key_value = SimpleBackPage.FORGETPIN.getValue();
        } else if (id == R.id.help_layout) {
            String str = "https://proxy.example/portal/my_m6/app/index.php/b/home-pocketSecretary";
            ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, str).sendToTarget();
        } else if (id == R.id.vdun_layout) {
            sba_content_key_value = SimpleBackPage.VDUNADMIN.getValue();
            CommonUtils.simaEvent("vdunAdminMe");
        }

        // Each branch opens the same host activity; only the page key differs, and the data extra
        // is always an empty string.
        Intent intent = new Intent(outsideAty, SimpleBackActivity.class);
        intent.putExtra("sba_content_key", sba_content_key_value);
        intent.putExtra("sba_datat_key", "");
        outsideAty.startActivity(intent);
        outsideAty.overridePendingTransition(
                R.anim.in_from_right_normal, R.anim.out_to_left_normal);
    }

    // 意见反馈
    private void sendMail() {
        CommonUtils.simaEvent("sendMail");
        String strVersion = DataController.getCurrentVersionCode(); // 获取版本号
        ConnectivityManager cm = (ConnectivityManager) MerpApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Feedback is dropped without any message when there is no connectivity service, no active
        // network or no bind information, because each of these is needed for the mail body.
        if (cm == null)
            return;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null)
            return;
        /** 网络类型 */
        String strNetInfo = netInfo.getTypeName();
        BindInfo info = BindInfo.getBindInfo(MerpApplication
                .getContext());
        if (info == null)
            return;
        /** 微盾序列号 */
        String strSerial = info.vsn;
        Intent email = new Intent(Intent.ACTION_SEND);
        // Sent as a send intent with this MIME type, so the system lets the user choose an app
        // that can handle it.
        email.setType("plain/text");
        /** 邮件接收者 */
        String[] emailReciver = new String[]{"feedback@mail.example"};
        /** 邮件主题 */
        String emailSubject = "示例应用" + strVersion + "版意见反馈";
        /** 邮件内容 */
        String emailBody = "\n\n\n\n\n\n版本号：" + strVersion + "\n设备：" + android.os.Build.MODEL
                + "\n系统：" + android.os.Build.VERSION.RELEASE + "\n网络：" + strNetInfo + "\n微盾序列号："
                + strSerial + "\n\n示例应用，为你而来，全心全力，只为你爱！！！";

        // 设置邮件地址
        email.putExtra(Intent.EXTRA_EMAIL, emailReciver);
        // 设置邮件标题
        email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        // 设置发送的内容
        email.putExtra(Intent.EXTRA_TEXT, emailBody);

        // Called just before control passes to the external mail app.
        LockController.forceForeground();
        outsideAty.startActivity(email);
    }

    /**
     * Sends the stored email as username and the stored number as ssn to the my-info endpoint.
     * Success posts the raw data to the handler, which calls loadListInfoSuccess; the failure
     * message is posted as well.
     */
    private void GetSettingInfoData() {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));

        VDunNetController mNetController = new VDunNetController(MerpApplication.getContext());
        mNetController.sendRequest("/merp/getMyInfo", map,
                new VDunNetController.Callback() {
                    @Override
                    public void call(String data) {
                        mHandler.obtainMessage(MSG_LOAD_INFO_SUCCESS, data).sendToTarget();
                    }

                    @Override
                    public void callFailed(int nStatus, String msg) {
                        mHandler.obtainMessage(MSG_LOAD_INFO_FAILED).sendToTarget();
                    }

                    // Nothing is needed after the request ends in either case.
                    @Override
                    public void calFinally() {

                    }
                });
    }

    /**
     * Parses the reply with Gson into a SettingListBean, saves the name to preferences and shows
     * it. It then updates the avatar, the static-code row and the wallet row. Any exception, such
     * as a missing person or list object, is swallowed, and the views keep whatever was already
     * applied.
     */
    protected void loadListInfoSuccess(String data) {
        try {
            SettingListBean bean = new Gson().fromJson(data, SettingListBean.class);
            SharedPreferences spData = DataController
                    .getSharedPreferences(MerpApplication.getContext());
            SharedPreferences.Editor editor = spData.edit();
            editor.putString("userName", bean.getPerson().getName());
            editor.commit();
            m_txtPeronName.setText(bean.getPerson().getName());
            // The avatar is reloaded only when the new URL differs from the tag set by
            // loadListInfoCache, so an unchanged picture is not fetched again.
            if (!TextUtils.equals((String) m_imgPersonHead.getTag(), bean.getPerson().getImg_url())) {
                // Loaded at 120 by 120, cropped to a circle, with the default avatar shown if
                // loading fails.
                Picasso.with(outsideAty).load(bean.getPerson().getImg_url())
                        .resize(120, 120)
                        .error(R.drawable.default_avatar)
                        .transform(new CircleTranformHelp())
                        .into(m_imgPersonHead);
            }
            // An is_vp value of 1 hides the static-code row, the same rule that loadListInfoCache
            // applies from the cached flag.
            if (bean.getPerson().getIs_vp() == 1) {
                m_layoutModStaticCode.setVisibility(View.GONE);
            }
            if (bean.getList().getWallet() != null) {
                mWalletUrl = bean.getList().getWallet().getUrl();
                mWalletHead.setVisibility(View.VISIBLE);
                mWalletLayout.setVisibility(View.VISIBLE);
                mWalletText.setText(bean.getList().getWallet().getName());

                // The wallet URL is saved so that the next cache load can show the row at once;
                // when there is no wallet, an empty string is saved, which hides the row next
                // time.
                editor.putString("have_wallet_url", mWalletUrl);
                editor.commit();
            } else {
                mWalletHead.setVisibility(View.GONE);
                mWalletLayout.setVisibility(View.GONE);
                editor.putString("have_wallet_url", "");
                editor.commit();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Fills the screen from preferences alone. Stored values are read with "default" used when one
     * is missing, and the stored avatar URL is also saved as the image tag so that
     * loadListInfoSuccess can skip reloading the same picture.
     */
    protected void loadListInfoCache() {
        if (CommonUtils.getIsVp(MerpApplication.getContext())
                .equals("1")) {
            m_layoutModStaticCode.setVisibility(View.GONE);
        }
        SharedPreferences data = DataController
                .getSharedPreferences(MerpApplication.getContext());
        String name = data.getString("userName", "default");

        m_txtPeronName.setText(name);
        String headAddr = data.getString("userImg", "default");
        Picasso.with(outsideAty).load(headAddr).resize(120, 120)
                .error(R.drawable.default_avatar)
                .transform(new CircleTranformHelp()).into(m_imgPersonHead);
        m_imgPersonHead.setTag(headAddr);
        mWalletUrl = data.getString("have_wallet_url", "");
        // An empty stored wallet URL, whether never saved or cleared by the last reply, hides both
        // wallet views.
        if (TextUtils.isEmpty(mWalletUrl)) {
            mWalletHead.setVisibility(View.GONE);
            mWalletLayout.setVisibility(View.GONE);
        } else {
            mWalletHead.setVisibility(View.VISIBLE);
            mWalletLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 检测是否有最新的版本
     */
    private void checkUpdate() {
        // 获取当前版本号
        String version = DataController.getCurrentVersionCode();
        Log.i("info", "version=" + version);
        // A TreeMap keeps the keys in sorted order, so the signed string is always built as
        // mobile_type, t, username, version.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("version", version);
        params.put("username", VDunController.getEmail(MerpApplication.getContext()));
        params.put("mobile_type", "android");
        TreeMap<String, String> params1 = new TreeMap<String, String>();

        String token = "";
        try {
            // Uses the token from the live auth session. If getting it throws, the token saved
            // under LAST_TOKEN in preferences is used instead, and an empty string if none was
            // saved.
            VDunAuthSession session = VDunAuthSession.getInstance(MerpApplication.getContext());
            token = session.getAccessToken().getAccessToken();
        } catch (Exception ex) {
            token = getTokenFromFile();
            ex.printStackTrace();
        }

        // The key sent with the request is the MD5 hex digest of the device id; it is added to the
        // signed JSON and also sent as a plain form field.
        String key = MD5.hexdigest(Utils.getDeviceId(MerpApplication.getContext()));
        // An expiry time in seconds, five minutes ahead: for example, 1,000,000,000,000 ms plus
        // 300,000 ms, divided by 1000, gives 1000000300.
        long lt = (System.currentTimeMillis() + 5 * 60 * 1000) / 1000;
        String time = String.valueOf(lt);
        // Replaces the version value put above with current version, a slash, then version code,
        // so the signature covers the combined value.
        params.put("version", DataController.getCurrentVersion() + "/" + version);
        params.put("mobile_type", "android");
        params.put("t", time);
        NetSeedEncrypt enc = new NetSeedEncrypt(token);
        String strPara = "";
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject();
            // Every key goes into the JSON and into a query-style string joined with "&", for
            // example "mobile_type=android&t=1000000300&username=u&version=V/C", which is then
            // signed with the token.
            for (String name : params.keySet()) {
                String value = params.get(name);
                jsonParams.put(name, value);
                strPara += (strPara.equals("") ? "" : "&") + name + "=" + value;
            }

            String sign = enc.getSign(strPara);
            jsonParams.put("sign", sign);
            jsonParams.put("k", key);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String jsonStr = jsonParams.toString();
        // The whole JSON, including sign and k, is encrypted with the same token-seeded encryptor;
        // only data and k are posted as form fields.
        String data = enc.getEncString(jsonStr);
        // The method path is passed through ConfigHelper.convertMethod, which picks the
        // environment-specific name before it is added to the base URL.
        String envMethod = ConfigHelper.convertMethod("merp/version_needUpdate");
        String url = "https://vpn.example/staffvdun/" + envMethod;
        Log.i("info", "url=" + url);
        params1.put("data", data);
        params1.put("k", key);

        Log.i("info", "okHttpUrl=" + url);
        OkHttpUtils.doPost(url, params1, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure hides the update marker.
                mHandler.sendEmptyMessage(MSG_SHID_VERSION_TIP);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = "";
                JSONObject objResult = null;
                // Runs on the HTTP client's thread, so the result only goes to the handler, which
                // changes the view on its own thread.
                String result = response.body().string();
                try {
                    objResult = new JSONObject(result);
                    res = objResult.optString("data");
                    boolean bUpdate = true;
                    JSONObject obj = TextUtils.isEmpty(res) ? null : new JSONObject(res);
                    // No update is shown when the data field is empty or update_status is "0"; any
                    // other status shows the marker. A parse error posts nothing, so the marker
                    // keeps its current state.
                    if (res == null || res.equals("") || obj.getString("update_status").equals("0")) {
                        bUpdate = false;
                    }
                    if (bUpdate) {
                        mHandler.sendEmptyMessage(MSG_SHOW_VERSION_TIP);
                    } else {
                        mHandler.sendEmptyMessage(MSG_SHID_VERSION_TIP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives the last saved token, or an empty string if there is none; checkUpdate uses it when
     * the live session gives no token.
     */
    protected static String getTokenFromFile() {
        SharedPreferences sharedPreferences = DataController.getSharedPreferences(MerpApplication.getContext());
        return sharedPreferences.getString("LAST_TOKEN", "");
    }

    /**
     * 获取缓存大小
     */
    public void getCacheSize() {
        try {
            // The size text comes from CacheUtils; if it throws, the text becomes "0K", so
            // clicking the row then only shows the "already clean" toast.
            cacheSize = CacheUtils.getTotalCacheSize(getActivity());
            if (cacheSize.equals("0K")) {
                cacheSize = "0K";
            }
        } catch (Exception e) {

            cacheSize = "0K";
        }
        txtcachesize.setText(cacheSize);
    }

    public void dismissProgressBar() {
        ToastUtils.show(outsideAty, "清除完成");
        // Sets the text to the "0K" value that the clear-cache click treats as empty.
        txtcachesize.setText("0K");
    }

    /**
     * Confirmation for clearing the cache; the positive button goes on to cacheDialog, and the
     * negative button only closes the dialog.
     */
    public void alertDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .backgroundColor(getResources().getColor(R.color.white))
                .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                .content("确定清除缓存吗？")
                .positiveText("确定")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cacheDialog();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows an indeterminate progress dialog and then, after 800 ms, clears the cache, closes the
     * dialog and resets the size text through dismissProgressBar.
     */
    public void cacheDialog() {
        materialDialog = new MaterialDialog.Builder(getActivity())
                .backgroundColor(getResources().getColor(R.color.white))
                .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                .content("正在清理...")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        // The Handler is bound to the calling thread, which is the UI thread when called from the
        // dialog click, so the clearing runs there after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CacheUtils.clearAllCache(outsideAty);
                materialDialog.dismiss();
                dismissProgressBar();
            }
        }, 800);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the static reference makes any version-tip message that arrives while paused a
        // no-op until onResume finds the view again.
        if (txtchecklv != null) {
            txtchecklv = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes all pending messages, so no handler callback runs against the fragment after it
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, and it holds the fragment only through a WeakReference, so messages that are still
     * queued do not keep a finished fragment alive.
     */
    private static class MyHandler extends Handler {
        WeakReference<SettingFragment> mFragmentReference;

        MyHandler(SettingFragment activity) {
            mFragmentReference = new WeakReference<SettingFragment>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Null once the fragment has been collected; each case then skips its work, and the
            // version cases log it.
            SettingFragment fragment = mFragmentReference.get();

            switch (msg.what) {
                case MSG_SHOW_VERSION_TIP:
                    if (fragment == null) {
                        Log.e("leakcanary showversion", "activity is null");
                    } else {
                        // The version marker is reached through the static field rather than
                        // through the fragment, so it also needs its own null check for the paused
                        // state.
                        if (txtchecklv != null)
                            txtchecklv.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_SHID_VERSION_TIP:
                    if (fragment == null) {
                        Log.e("leakcanary shidversion", "activity is null");
                    } else {
                        if (txtchecklv != null)
                            txtchecklv.setVisibility(View.GONE);
                    }
                    break;
                case MSG_LOAD_INFO_SUCCESS:
                    if (fragment != null) {
                        // msg.obj is the raw response string posted by GetSettingInfoData;
                        // String.valueOf turns a null object into the text "null", and Gson
                        // parsing then fails inside the swallowed try block.
                        fragment.loadListInfoSuccess(String.valueOf(msg.obj));
                    }
                    break;
            }
        }
    }
}
