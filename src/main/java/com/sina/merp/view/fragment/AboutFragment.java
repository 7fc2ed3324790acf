/*
 * Shows the About screen: the app version, an arrow that appears when a newer version exists, the
 * cache size, and a hidden tap sequence on the logo. Each resume sends a signed, encrypted
 * update-check request and resets the tap counter and cache label. The network callback never
 * touches views; it posts a message to mHandler, which shows or hides the arrow. The arrow's
 * visibility then decides what a tap on the check-version row does. Clearing the cache goes
 * through a confirmation dialog and then a short progress dialog.
 */
package com.sina.merp.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.DataController;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.okhttp.OkHttpUtils;
import com.sina.merp.request.request.UpdateCheckRequest;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CacheUtils;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * 关于
 */
public class AboutFragment extends TitleBarFragment {
    /**
     * Message codes handled by mHandler; the first shows the update arrow and the second hides it.
     */
    private final int MSG_SHOW_VERSION_TIP = 1;
    private final int MSG_SHID_VERSION_TIP = 2;
    private final float m_infoHeight = 0.27419356f;
    private final float m_logoHeight = 0.16129032f;
    private final float m_versionHeight = 0.032258064f;
    private final float m_marginHeight = 0.032258064f;

    @BindView(id = R.id.about_linealayout)
    LinearLayout aboutInfoLayout;
    @BindView(id = R.id.version_txt)
    TextView txtVersion;
    @BindView(id = R.id.check_last_version_arrow_txt)
    TextView txtchecklv;
    @BindView(id = R.id.cache_size_txt)
    TextView txtcachesize;
    @BindView(id = R.id.logo_img, click = true)
    ImageView imgLogo;
    @BindView(id = R.id.check_last_version_layout, click = true)
    LinearLayout m_layoutCheckVersion;
    @BindView(id = R.id.clear_cache_layout, click = true)
    LinearLayout m_layoutClearcache;

    /**
     * Time of the last logo tap and the number of quick taps so far; onResume resets both.
     */
    private long clickTime;
    private int clickCount = 0;
    private String cacheSize = "0K";

    private MaterialDialog materialDialog;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(outsideAty, R.layout.layout_about_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUpdate();
        // Starting the tap window here means a logo tap within 1000 ms of resuming already counts
        // as quick.
        clickTime = System.currentTimeMillis();
        clickCount = 0;
        getCacheSize();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.logo_img://连续快速点击三次打开安装包下载地址
                // A tap less than 1000 ms after the previous one increments clickCount; a slower
                // tap resets it to 0 and only restarts the timer. After a pause, taps at 0, 400,
                // 800 and 1200 ms give counts 0, 1, 2, 3, so the fourth tap opens the link.
                if (System.currentTimeMillis() - clickTime < 1000 && clickCount < 3) {
                    clickTime = System.currentTimeMillis();
                    clickCount++;
                } else {
                    clickTime = System.currentTimeMillis();
                    clickCount = 0;
                    break;
                }
                // At 3 the link opens from the top activity, and the count resets so the next
                // quick tap starts over.
                if (clickCount == 3) {
                    Uri uri;
                    // The debug build flag picks which of the two package links is opened.
                    if (ConfigHelper.isApkDebug()) {
                        uri = Uri.parse("http://203.0.113.15/mytest/merp-debug.apk");
                    } else {
                        uri = Uri.parse("http://203.0.113.15/mytest/merp.apk");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    AppManager.create().topActivity().startActivity(intent);
                    clickCount = 0;
                }
                break;
            case R.id.check_last_version_layout:
                CommonUtils.simaEvent("checkVersion");
                // The arrow is GONE when the last check found no newer version or failed, so the
                // toast is shown instead of a new check.
                if (txtchecklv.getVisibility() == View.GONE) {
                    Toast.makeText(outsideAty, outsideAty.getResources().getString(R.string.last_version), Toast.LENGTH_LONG).show();
                } else {
                    UpdateCheckRequest.checkUpdate(null, true);
                }
                break;
            case R.id.check_serial_layout:
                CommonUtils.simaEvent("checkVdunCode");
                SimpleBackActivity.postShowWith(outsideAty, SimpleBackPage.SERIAL);
                break;
            case R.id.clear_cache_layout://清理缓存
                CommonUtils.simaEvent("clearCache");
                // This compares the displayed label, so the "0K" spelling must stay the same as in
                // getCacheSize and dismissProgressBar.
                if (txtcachesize.getText().toString().trim().equals("0K")) {
                    ToastUtils.show(outsideAty, "已经很干净喽！");
                } else {
                    alertDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // The fields are looked up here even though they carry @BindView; the check-version layout
        // is not reassigned and keeps its annotation binding.
        aboutInfoLayout = (LinearLayout) parentView.findViewById(R.id.about_linealayout);
        imgLogo = (ImageView) parentView.findViewById(R.id.logo_img);
        txtVersion = (TextView) parentView.findViewById(R.id.version_txt);
        txtchecklv = (TextView) parentView.findViewById(R.id.check_last_version_arrow_txt);
        txtcachesize = (TextView) parentView.findViewById(R.id.cache_size_txt);
        m_layoutClearcache = (LinearLayout) parentView.findViewById(R.id.clear_cache_layout);
        // Produces a label such as "v2.1(35)" from the version name and code.
        txtVersion.setText("v" + DataController.getCurrentVersion() + "(" + DataController.getCurrentVersionCode() + ")");
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        outsideAty.finish();
        // The transition is applied right after finish so that this exit uses the left-to-right
        // animation.
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }


    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);
        actionBarRes.title = getString(R.string.title_about);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    /**
     * Builds sorted parameters, signs them with the access token, encrypts the resulting JSON and
     * posts it. The reply only sets the arrow's visibility, through mHandler.
     */
    private void checkUpdate() {

        String VERSION = DataController.getCurrentVersionCode();
        String USERNAME = VDunController.getEmail(MerpApplication.getContext());
        String MOBILE_TYPE = "android";
        Log.i("info", "version=" + VERSION);

        // A TreeMap yields its keys in ascending order, so the signing string is always
        // mobile_type, t, username, version, e.g.
        // "mobile_type=android&t=1300&username=a&version=2.1/35".
        TreeMap<String, String> paramDate = new TreeMap<String, String>();//定义一个带参数的map集合
        paramDate.put("version", VERSION);
        paramDate.put("username", USERNAME);
        paramDate.put("mobile_type", MOBILE_TYPE);

        TreeMap<String, String> params = new TreeMap<String, String>();
        String token = "";
        try {
            // Any failure while reading the session token, including a missing session, falls back
            // to LAST_TOKEN in shared preferences, which is "" when unset.
            token = VDunAuthSession.getInstance(MerpApplication.getContext()).getAccessToken().getAccessToken();
        } catch (Exception e) {
            token = getTokenFromFile();
            e.printStackTrace();
        }
        // The MD5 hex of the device id is sent twice: inside the signed JSON as "k" and as a plain
        // form field.
        String MD5Seed = MD5.hexdigest(Utils.getDeviceId(MerpApplication.getContext()));
        // The expiry is in seconds, five minutes ahead; at 1,000,000 ms it gives (1,000,000 +
        // 300,000) / 1000 = 1300.
        long overCanUseTime = (System.currentTimeMillis() + 5 * 60 * 1000) / 1000;
        String MEPR_TIME = String.valueOf(overCanUseTime);

        String version = DataController.getCurrentVersion() + "/" + DataController.getCurrentVersionCode();
        // put on an existing key replaces its value, so the signed and sent version is the
        // "name/code" form rather than the bare code.
        paramDate.put("version", version);
        paramDate.put("mobile_type", MOBILE_TYPE);
        paramDate.put("t", MEPR_TIME);

        NetSeedEncrypt netSeedEncrypt = new NetSeedEncrypt(token);//初始化加密类
        JSONObject jsonObject = null;
        String sBefore = "";
        try {
            jsonObject = new JSONObject();
            Iterator iterator = paramDate.keySet().iterator();
            while (iterator.hasNext()) {//循环
                String key = (String) iterator.next();//拿到集合的key
                String value = paramDate.get(key);//获取到每一个key对应的Value值
                jsonObject.put(key, value);//让json添加所有的集合
                // A "&" is put before every pair except the first.
                sBefore = sBefore + ((sBefore.equals("")) ? "" : "&") + key + "=" + value;//拼接签名所用的字符串

            }
            // sign and k are added after the loop, so neither is part of the signed string.
            String sign = netSeedEncrypt.getSign(sBefore);
            jsonObject.put("sign", sign);//封装相应的jsonObj
            jsonObject.put("k", MD5Seed);
        } catch (Exception e) {
            // jsonObject is assigned before anything in the try can fail, so after an exception it
            // is non-null but may lack sign or k.
            e.printStackTrace();
        }
        String data = jsonObject.toString();//把JsonObj转换成String
        // The whole JSON, sign included, is encrypted with the token-seeded encryptor and sent as
        // the "data" form field.
        String result = netSeedEncrypt.getEncString(data);//得到加密之后的String字符串
        String envMethod = ConfigHelper.convertMethod("merp/version_needUpdate");
        String newURL = "https://vpn.example/staffvdun/" + envMethod;
        Log.i("info", "url=" + newURL);

        params.put("data", result);
        params.put("k", MD5Seed);
        String okHttpUrl = newURL;
        Log.i("info", "okHttpUrl=" + okHttpUrl);
        OkHttpUtils.doPost(okHttpUrl, params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures hide the arrow, the same result as "no update".
                mHandler.sendEmptyMessage(MSG_SHID_VERSION_TIP);
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    // The reply is expected as {"data": "<json string>"}. An empty or unparsable
                    // data field, or a missing update_status, throws JSONException and hides the
                    // arrow. "0" hides the arrow, and any other status shows it.
                    String data = new JSONObject(result).optString("data");
                    String updateStatus = new JSONObject(data).getString("update_status");
                    boolean hasNewVersion = "0".equals(updateStatus) ? false : true;
                    if (hasNewVersion) {
                        AboutFragment.this.mHandler.obtainMessage(MSG_SHOW_VERSION_TIP, null).sendToTarget();
                    } else {
                        AboutFragment.this.mHandler.obtainMessage(MSG_SHID_VERSION_TIP, null).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_SHID_VERSION_TIP);
                }
            }
        });
    }

    /**
     * Returns the token saved under LAST_TOKEN, or "" if none was saved.
     */
    protected static String getTokenFromFile() {
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        String LAST_TOKEN = "LAST_TOKEN";
        return sp.getString(LAST_TOKEN, "");
    }

    /**
     * The handler is created with the fragment and bound to that thread's looper, so the
     * visibility changes run there rather than on the network callback's thread. Returning true
     * marks each message as handled.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_VERSION_TIP:
                    txtchecklv.setVisibility(View.VISIBLE);
                    break;
                case MSG_SHID_VERSION_TIP:
                    txtchecklv.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    });


    /**
     * Asks for confirmation first; only the positive button goes on to the clearing step.
     */
    public void alertDialog() {
        new MaterialDialog.Builder(getActivity())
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
     * Shows an indeterminate progress dialog and clears the cache 800 ms later on the same thread.
     * That keeps the dialog on screen for at least that long, and then it is dismissed and the
     * label reset.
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
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CacheUtils.clearAllCache(outsideAty);
                materialDialog.dismiss();
                dismissProgressBar();
            }
        }, 800);
    }

    public void getCacheSize(){
        //得到缓存的大小
        try {
            // Any failure while measuring the cache shows "0K", which makes the clear-cache row
            // show the already-clean toast.
            cacheSize = CacheUtils.getTotalCacheSize(getActivity());
            if(cacheSize.equals(0+"K")){
                cacheSize = "0K";
            }
        }catch (Exception e){
            cacheSize = "0K";
        }
        txtcachesize.setText(cacheSize);
    }
    public void dismissProgressBar() {
        ToastUtils.show(outsideAty, "清除完成");
        // The label is set directly rather than measured again, so a second tap on the clear-cache
        // row before the next resume gives the already-clean toast.
        txtcachesize.setText("0K");
    }
}
