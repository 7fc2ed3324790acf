/*
 * Runs a camera scan screen built on ScannerView. A decoded code that looks like a comma-separated
 * invoice string is posted to the server's scan_invoice path; any other code goes back to the
 * caller under the SCAN_RESULT extra, and the screen closes. The server reply is passed to the
 * main-thread handler, which builds a dialog with one or two buttons whose handlerType decides
 * whether they resume scanning, open a URL in BrowserActivity or close the screen. A second path
 * decodes a gallery image on a single-thread executor and reports through WeakHandler. Lifecycle
 * callbacks keep ScannerView, the flashlight, the beep player and the inactivity timer in step
 * with the screen.
 */
package com.alletro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alletro.decode.CaptureActivityHandler;
import com.alletro.decode.DecodeImageCallback;
import com.alletro.decode.DecodeImageThread;
import com.alletro.decode.DecodeManager;
import com.alletro.decode.InactivityTimer;
import com.alletro.view.QrCodeFinderView;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class QrCodeActivity extends TitleBarActivity implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * 扫描成功出现的msg int
     */
    public static final int MSG_DECODE_SUCCEED = 1;
    /**
     * 扫描失败出现的msg int
     */
    public static final int MSG_DECODE_FAIL = 2;
    /**
     * 照片识别判断弱光的handler信号int
     */
    public static final int MSG_WEAK_LIGHT_SHOW = 3;
    /**
     * 选择系统图片并解析的请求码
     */
    private static final int REQUEST_SYSTEM_PICTURE = 0;
    /**
     * 图片选择器的请求码
     */
    private static final int REQUEST_PICTURE = 1;
    /**
     * 震动时间的长度，单位毫秒
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * 扫描区域drawable
     */
    private QrCodeFinderView mQrCodeFinderView;
    /**
     * 预览view
     */
    private SurfaceView mSurfaceView;

    /**
     * 状态标志view
     */
    private View mLlFlashLight;
    /**
     * 状态标志view
     */
    private ImageView mIvFlashLight;
    /**
     * 状态标志view
     */
    private TextView mTvFlashLightText;
    /**
     * 是否已获得相机权限
     */
    private boolean mPermissionOk;
    /**
     * True between surfaceCreated and surfaceDestroyed; initView resets it to false before any
     * surface callback can arrive.
     */
    private boolean mHasSurface;
    /**
     * The WeakHandler built in initData; it receives image-decode outcomes and the weak-light
     * signal on the main thread.
     */
    private Handler mHandler;
    /**
     * Camera decode handler; every use checks it for null first, and onPause quits it and clears
     * it, so restartPreview does nothing while it is null.
     */
    private CaptureActivityHandler mCaptureActivityHandler;
    private InactivityTimer mInactivityTimer;
    /**
     * Recomputed on each onResume from the ringer mode; initBeepSound and playBeepSoundAndVibrate
     * both check it.
     */
    private boolean mPlayBeep;
    private boolean mVibrate;
    private MediaPlayer mMediaPlayer;
    /**
     * Single-thread executor, so picked images are decoded one at a time in the order they were
     * submitted, off the main thread.
     */
    private Executor mQrCodeExecutor;

    /**
     * Shows the could-not-read dialogs for camera decodes; WeakHandler keeps its own instance for
     * the picture path.
     */
    private final DecodeManager mDecodeManager = new DecodeManager();

    /**
     * 扫描view
     */
    private ScannerView scanner_view;

    /**
     * QR Code 弱光提示
     */
    private TextView weakLight;

    @BindView(id = R.id.titlebar_img_back, click = true)
    private ImageView imgBack;

    @BindView(id = R.id.titlebar_img_menu, click = false)
    private ImageView imgMenu;

    @BindView(id = R.id.titlebar_text_title, click = true)
    private TextView textTitle;

    /**
     * The views from here to btn_ok_update_dlg_forcel belong to the result dialog and are looked
     * up again from a freshly inflated layout on each server reply.
     */
    private TextView title;
    private TextView content;
    private RelativeLayout rl_force;
    private LinearLayout rl_unforce;
    private TextView btn_cancel_update_dlg;
    private TextView btn_ok_update_dlg;
    private TextView btn_ok_update_dlg_forcel;
    /**
     * The result dialog; each of its buttons dismisses it, as does a failed request.
     */
    private MaterialDialog materialDialog;
    /**
     * Static, so one progress dialog reference is shared across instances of this screen; the
     * reply handler, the failure path and the dialog buttons all dismiss it.
     */
    private static MaterialDialog processingDialog;
    private ImageView light;
    private static String backUrl;
    /**
     * Builds an explicit intent for this screen.
     */
    private static Intent createIntent(Context context) {
        return new Intent(context, com.alletro.QrCodeActivity.class);
    }

    /**
     * Uses plain startActivity, so SCAN_RESULT set through setResult reaches only callers that
     * start this screen for a result themselves.
     */
    public static void launch(Context context) {
        Intent i = createIntent(context);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        initView();
        initData();
    }

    /**
     * 检查相机硬件和权限
     */
    private void checkPermission() {
        // With no camera hardware the screen finishes at once; with hardware, mPermissionOk
        // records whether the CAMERA permission is granted to this package.
        boolean hasCameraHardWare = checkCameraHardWare(this);
        if (hasCameraHardWare) {
            if (!hasCameraPermission()) {
                mPermissionOk = false;
            } else {
                mPermissionOk = true;
            }
        } else {
            // 设备没有硬件摄像头, 直接退出
            mPermissionOk = false;
            finish();
        }
    }

    private void initView(){
        scanner_view = (ScannerView) findViewById(R.id.scanner_view);
        light = (ImageView) findViewById(R.id.light) ;
        //并设置扫描的一些样色
        mTvFlashLightText = (TextView) findViewById(R.id.mTvFlashLightText);
        // mNeedFlashLightOpen is true while the light is off, so each tap flips the light and the
        // flag: the first tap turns it on, the next turns it off.
        mTvFlashLightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNeedFlashLightOpen) {
                    turnFlashlightOn();
                } else {
                    turnFlashLightOff();
                }
            }
        });
        // Frame corners are 22 long and 2 wide, drawn inside the frame, which stays visible; the
        // laser is drawn as a moving grid from the given mipmap.
        ScannerOptions scannerOptions = new ScannerOptions.Builder().setFrameCornerLength(22).setFrameCornerWidth(2)
                .setFrameCornerColor(0xFF06C1AE).setFrameHide(false).setFrameCornerInside(true)
              .setLaserStyle(ScannerOptions.LaserStyle.RES_GRID,R.mipmap.zfb_grid_scan_line).build();
        scanner_view.setScannerOptions(scannerOptions);
        scanner_view.setOnScannerCompletionListener(new OnScannerCompletionListener() {
            @Override
            public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
                // Vibrates on every completion, before the null check, so a completion with no
                // result still gives feedback.
                vibrate();
                if (rawResult != null) {
                    // Codes that pass the invoice check go to the server and keep the screen open;
                    // anything else is returned to the caller immediately.
                    if (isValidateInvince(rawResult.toString())) {
                        // 上传发票获取发票详情
                        processingDialog = new MaterialDialog.Builder(QrCodeActivity.this)
                                .backgroundColor(getResources().getColor(R.color.white))
                                .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                                .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                                .content("处理中...")
                                .cancelable(true)
                                .progress(true, 0, true)
                                .progressIndeterminateStyle(false).show();
                        // TreeMap keeps the request parameters ordered by key; the user's email,
                        // the share number, the app version, the raw code and the platform name
                        // are sent.
                        TreeMap<String, String> params = new TreeMap<String, String>();
                        params.put("username", VDunController.getEmail(MerpApplication.getContext()));
                        params.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
                        params.put("version", DataController.getCurrentVersionCode());
                        params.put("qrcode", rawResult.toString());
                        params.put("mobile_type", "android");
                        String url = "/merp/scan_invoice";
                        new VDunNetController(MerpApplication.getContext()).sendRequest(url, params, new VDunNetController.Callback() {
                            @Override
                            public void call(String data) {
                                // Posts the raw reply string as msg.obj to handler, whose callback
                                // was created with this activity on the main thread, so the dialog
                                // is built on the UI thread.
                                handler.obtainMessage(0, 0, 0, data).sendToTarget();
                            }

                            @Override
                            public void callFailed(int nStatus, String msg) {
                                // Failure callbacks are switched to the UI thread, because
                                // dismissing dialogs, restarting the preview and showing a toast
                                // are all view operations.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (materialDialog != null) {
                                            materialDialog.dismiss();
                                        }
                                        if (processingDialog != null) {
                                            processingDialog.dismiss();
                                        }
                                        // A zero delay resumes scanning at once, so the user can
                                        // try another code after the error toast.
                                        scanner_view.restartPreviewAfterDelay(0l);
                                        ToastUtils.show(MerpApplication.getContext(), "系统繁忙");
                                    }
                                });
                            }

                            @Override
                            public void calFinally() {

                            }
                        });
                    } else {
                        // Non-invoice codes go back to the caller as plain text with RESULT_OK,
                        // and the screen finishes.
                        Intent data = new Intent();
                        data.putExtra("SCAN_RESULT", rawResult.toString());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        });

        mSurfaceView = (SurfaceView) findViewById(R.id.qr_code_preview_view);
        mHasSurface = false;

        findViewById(R.id.titlebar_img_menu).setVisibility(View.GONE);
        textTitle = (TextView) findViewById(R.id.titlebar_text_title);
        textTitle.setText("扫一扫");
        // The on-screen back arrow plays the same slide-out animation as the hardware back key in
        // onKeyDown.
        findViewById(R.id.scan_img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                finish();
            }
        });

        // QR Code 弱光提示
        weakLight = (TextView) findViewById(R.id.tv_weak_light);
    }
    /**
     * Treats a code as an invoice when it splits on commas into 7, 8 or 9 fields and the sixth
     * field passes CommonUtils.isValidDate. split drops trailing empty fields, so "a,b,c,d,e,f,g,"
     * yields 7 fields, not 8. A null code or any exception from the date check is swallowed and
     * gives false.
     */
    private static boolean isValidateInvince(String qrCode) {
        boolean result = false;
        try {
            String spString = ",";
            String[] arr = qrCode.split(spString);
            int length = arr.length;
            if (length == 7 || length == 8 || length == 9) {
                String invinceDate = arr[5];
                // 判断日期格式是否对
                result = CommonUtils.isValidDate(invinceDate);
            }
        } catch (Exception e) {

        }
        return result;
    }
    /**
     * Turns the server's JSON reply into the result dialog. It reads title, content and a Handlers
     * array: one entry fills the single wide button in rl_force, and two entries fill the cancel
     * and ok buttons in rl_unforce. Each entry's handlerType picks the click action: 0 restarts
     * the preview, 1 opens its clickUrl in the browser, and 2 finishes this screen. Returning
     * false marks the message as not consumed, which has no further effect with this callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The progress dialog is closed first, so it does not stay on screen behind the result
            // dialog, even when the JSON fails to parse.
            if (processingDialog != null) {
                processingDialog.dismiss();
            }
            String info = (String) msg.obj;
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.bill_success, (ViewGroup) findViewById(R.id.bill_ll));
            rl_force = (RelativeLayout) view.findViewById(R.id.rl_force);
            rl_unforce = (LinearLayout) view.findViewById(R.id.rl_unforce);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.txt_update_info);
            btn_cancel_update_dlg = (TextView) view.findViewById(R.id.btn_cancel_update_dlg);
            btn_ok_update_dlg = (TextView) view.findViewById(R.id.btn_ok_update_dlg);
            btn_ok_update_dlg_forcel = (TextView) view.findViewById(R.id.btn_ok_update_dlg_force);
            try {
                // A malformed reply throws JSONException, which is only logged; the dialog is
                // still shown with whatever text had been set before the failure.
                JSONObject jsonObject = new JSONObject(info);
                String title_tv = jsonObject.optString("title");
                final String content_tv = jsonObject.optString("content");
                title.setText(title_tv);
                content.setText(content_tv);
                JSONArray jsonArray = jsonObject.optJSONArray("Handlers");
                // A missing Handlers array counts as zero entries; sizes other than 1 or 2 leave
                // both button rows as the layout defines them and attach no listeners.
                int size = jsonArray == null ? 0 : jsonArray.length();
                if (size == 1) {
                    rl_unforce.setVisibility(View.GONE);
                    rl_force.setVisibility(View.VISIBLE);
                    // getJSONObject throws JSONException when the entry is not an object, which
                    // the catch below handles.
                    JSONObject obj = jsonArray.getJSONObject(0);
                    btn_ok_update_dlg_forcel.setText(obj.optString("title"));
                    final String directUrl1 = obj.optString("clickUrl");
                    // A handlerType outside 0 to 2, or missing (optInt then gives 0), follows the
                    // same rules: missing means restart, and other values attach no listener.
                    if (obj.optInt("handlerType") == 0) {
                        rl_force.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                scanner_view.restartPreviewAfterDelay(0l);
                            }
                        });
                    } else if (obj.optInt("handlerType") == 1) {
                        rl_force.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                startActivity(directUrl1);

                            }


                        });
                    } else if (obj.optInt("handlerType") == 2) {
                        rl_force.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                finish();
                            }


                        });
                    }
                } else if (size == 2) {
                    // With two entries, the first fills the cancel button and the second fills the
                    // ok button, each with its own handlerType and clickUrl.
                    rl_unforce.setVisibility(View.VISIBLE);
                    rl_force.setVisibility(View.GONE);
                    JSONObject obj1 = jsonArray.optJSONObject(0);
                    JSONObject obj2 = jsonArray.optJSONObject(1);
                    btn_cancel_update_dlg.setText(obj1.optString("title"));
                    btn_ok_update_dlg.setText(obj2.optString("title"));
                    final String directUrl1 = obj1.optString("clickUrl");
                    final String directUrl2 = obj2.optString("clickUrl");

                    if (obj1.optInt("handlerType") == 0) {
                        btn_cancel_update_dlg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                scanner_view.restartPreviewAfterDelay(0l);
                            }
                        });
                    } else if (obj1.optInt("handlerType") == 1) {
                        btn_cancel_update_dlg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                startActivity(directUrl1);

                            }


                        });
                    } else if (obj1.optInt("handlerType") == 2) {
                        btn_cancel_update_dlg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                finish();
                            }


                        });
                    }
                    if (obj2.optInt("handlerType") == 0) {

                        btn_ok_update_dlg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                scanner_view.restartPreviewAfterDelay(0l);
                            }
                        });
                    } else if (obj2.optInt("handlerType") == 1) {
                        btn_ok_update_dlg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                startActivity(directUrl2);

                            }


                        });
                    } else if (obj2.optInt("handlerType") == 2) {
                        btn_ok_update_dlg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (materialDialog != null) {
                                    materialDialog.dismiss();
                                }
                                if (processingDialog != null) {
                                    processingDialog.dismiss();
                                }
                                finish();
                            }


                        });
                    }
                    rl_force.setVisibility(View.GONE);
                    rl_unforce.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A reply that comes after the user left this screen has no window to show in.
            if (isFinishing()) {
                return false;
            }
            // Not cancelable while a handler button is wired, so the dialog closes through it; every
            // button dismisses both dialogs. With none wired (no "Handlers", or JSON that failed to
            // parse) back closes it.
            materialDialog = new MaterialDialog.Builder(QrCodeActivity.this)
                    .backgroundColor(getResources().getColor(R.color.white))
                    .titleColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                    .cancelable(!rl_force.hasOnClickListeners() && !btn_cancel_update_dlg.hasOnClickListeners()
                            && !btn_ok_update_dlg.hasOnClickListeners())
                    .customView(view, false)
                    .show();
            return false;
        }
    });


    /**
     * Opens clickUrl in BrowserActivity, started from the Entrance activity that AppManager tracks
     * rather than from this screen. The orientation is passed through the static
     * BrowserActivity.activityOrient before launch. A URL ending in landscape=true, or containing
     * buildingGuides, gives landscape. Otherwise a URL ending in portrait=true gives portrait, and
     * anything else leaves orientation unspecified. For example, ".../page?portrait=true" opens in
     * portrait.
     */
    private void startActivity(String clickUrl) {
        final Activity aty = AppManager.create().findActivity(Entrance.class);

        Intent intent = new Intent(aty, BrowserActivity.class);
        intent.putExtra("url", clickUrl);
        if ( !clickUrl.endsWith("landscape=true") && !clickUrl.contains("buildingGuides")) {
            if (clickUrl.endsWith("portrait=true")) {
                BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } else {
            BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        aty.startActivity(intent);
        // The slide transition is applied to the activity that started the browser, because that
        // activity owns this transition.
        aty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
    }

    @Override
    public void initData() {
        mInactivityTimer = new InactivityTimer(this);
        mQrCodeExecutor = Executors.newSingleThreadExecutor();
        mHandler = new WeakHandler(this);
    }

    /**
     * Asks PackageManager whether this package holds the CAMERA permission; it returns true only
     * for PERMISSION_GRANTED.
     */
    private boolean hasCameraPermission() {
        final PackageManager packageManager = getPackageManager();
        return packageManager.checkPermission(
                Manifest.permission.CAMERA, getPackageName()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        // ScannerView is resumed before the activity's own onResume and paused before its onPause,
        // so the camera follows the screen's visibility.
        scanner_view.onResume();
        super.onResume();

        mPlayBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep is off in silent or vibrate ringer modes; only the normal mode allows it.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mPlayBeep = false;
        }
        initBeepSound();
        mVibrate = true;
    }

    @Override
    protected void onPause() {
        scanner_view.onPause();
        super.onPause();
        // Stopping the decode handler synchronously before dropping it means no decode result
        // arrives after the screen has paused.
        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.quitSynchronously();
            mCaptureActivityHandler = null;
        }

        try {
            // Drops any pending weak-light message, so the hint cannot appear while the screen is
            // paused.
            mHandler.removeMessages(MSG_WEAK_LIGHT_SHOW);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        // The inactivity timer is shut down before super.onDestroy.
        if (mInactivityTimer != null) {
            mInactivityTimer.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Handles a camera decode result: it marks user activity on the timer, plays the beep and
     * vibration, then returns non-empty text to the caller. A null result shows the could-not-read
     * dialog, whose refresh action restarts the preview.
     */
    public void handleDecode(Result result) {
        mInactivityTimer.onActivity();
        playBeepSoundAndVibrate();

        if (result == null) {
            mDecodeManager.showCouldNotReadQrCodeFromScanner(this, new DecodeManager.OnRefreshCameraListener() {
                @Override
                public void refresh() {
                    restartPreview();
                }
            });
        } else {
            String resultString = result.getText();
            handleResult(resultString);
        }
    }

    /**
     * Restarts camera decoding through the capture handler; nothing happens while that handler is
     * null, for example after onPause.
     */
    private void restartPreview() {
        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.restartPreviewAndDecode();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * FEATURE_CAMERA reports whether the device has a back-facing camera.
     */
    private boolean checkCameraHardWare(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the flag is tracked; the camera itself is driven by ScannerView.
        if (!mHasSurface) {
            mHasSurface = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /**
     * May return null, since the field is cleared in onPause.
     */
    public Handler getCaptureActivityHandler() {
        return mCaptureActivityHandler;
    }

    /**
     * 初始化播放器
     */
    private void initBeepSound() {
        // The player is built once and reused across resumes; it is skipped while beeping is off,
        // and a later resume in normal ringer mode creates it.
        if (mPlayBeep && mMediaPlayer == null) {
            // 在音乐流上播放提示音
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(mBeepListener);

            // The beep is read from a raw resource through a file descriptor with an offset and
            // length, because the resource sits inside the package file.
            AssetFileDescriptor file = getResources()
                    .openRawResourceFd(R.raw.beep);
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so the asset descriptor can be
                // closed right after setDataSource.
                file.close();
                mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                // When loading fails the player is left null, so playBeepSoundAndVibrate plays no
                // sound but can still vibrate.
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Left and right volume are each set to 0.10 of full scale, a quiet beep.
     */
    private static final float BEEP_VOLUME = 0.10f;

    /**
     * 播放声音和震动
     */
    private void playBeepSoundAndVibrate() {
        // The beep needs both the ringer-mode flag and a prepared player; vibration depends only
        // on mVibrate, which onResume sets to true.
        if (mPlayBeep && mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if (mVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * 完成播放的监听器
     */
    private final MediaPlayer.OnCompletionListener mBeepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void onClick(View v) {
        // Only reads the clicked view's id; no click is acted on here.
        v.getId();
    }

    /**
     * True while the flashlight is off, meaning the next toggle should turn it on.
     */
    private boolean mNeedFlashLightOpen = true;

    /**
     * 开灯
     */
    private void turnFlashlightOn() {
        // Clears the flag, switches the label to the close text, turns on the torch through
        // ScannerView and shows the lit icon.
        mNeedFlashLightOpen = false;
        mTvFlashLightText.setText(getString(R.string.qr_code_close_flash_light));
        scanner_view.toggleLight(true);
        light.setImageResource(R.drawable.lightdown);
    }

    /**
     * 关灯
     */
    private void turnFlashLightOff() {
        // The reverse of turnFlashlightOn: it restores the flag, the open-light label, the torch
        // state and the unlit icon.
        mNeedFlashLightOpen = true;
        mTvFlashLightText.setText(getString(R.string.qr_code_open_flash_light));
        scanner_view.toggleLight(false);
        light.setImageResource(R.drawable.light);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // A torch left on is switched off when the screen stops, so it does not stay lit in the
        // background.
        if (!mNeedFlashLightOpen) {
            turnFlashLightOff();
        }
    }
    /**
     * 返回扫描结果
     *
     * @param resultString
     */
    private void handleResult(String resultString) {
        // Empty or null text shows the could-not-read dialog and keeps scanning instead of
        // returning an empty result.
        if (TextUtils.isEmpty(resultString)) {
            mDecodeManager.showCouldNotReadQrCodeFromScanner(this, new DecodeManager.OnRefreshCameraListener() {
                @Override
                public void refresh() {
                    restartPreview();
                }
            });
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT",resultString);
        // -1 is the value of RESULT_OK, so callers see a successful result carrying SCAN_RESULT.
        setResult(-1,intent);
        finish();
    }

    /**
     * 选择图片返回值的处理
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        Intent数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picks are handled; a cancelled or failed pick leaves the screen as it
        // is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SYSTEM_PICTURE:
                    Uri uri = data.getData();
                    ContentResolver contentResolver = getContentResolver();
                    // The image path is read from column index 1 of the first row of the query on
                    // the returned URI, which depends on the provider's column order. A null
                    // cursor or an empty path skips decoding.
                    Cursor cursor = contentResolver.query(uri, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        String imgPath = cursor.getString(1);
                        cursor.close();
                        if (mQrCodeExecutor != null && !TextUtils.isEmpty(imgPath)) {
                            // Decoding runs on the single-thread executor; the result comes back
                            // through mDecodeImageCallback.
                            mQrCodeExecutor.execute(new DecodeImageThread(imgPath, mDecodeImageCallback));
                        }
                    }
                    break;
                case REQUEST_PICTURE:
                    // A result from the picture picker simply closes this screen.
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Called from the decode thread; each outcome is forwarded to mHandler, so dialogs and
     * finishing happen on the main thread.
     */
    private DecodeImageCallback mDecodeImageCallback = new DecodeImageCallback() {
        @Override
        public void decodeSucceed(Result result) {
            mHandler.obtainMessage(MSG_DECODE_SUCCEED, result).sendToTarget();
        }

        @Override
        public void decodeFail(int type, String reason) {
            mHandler.sendEmptyMessage(MSG_DECODE_FAIL);
        }
    };

    /**
     * Main-thread handler for image-decode outcomes and the weak-light hint. It reaches the
     * activity through a weak reference, and its get() returns null once the activity has been
     * collected. Being an inner class, its setResult and finish calls go to the enclosing
     * activity. A null or failed decode shows the could-not-read-from-picture dialog, and
     * successful text is returned to the caller.
     */
    private class WeakHandler extends Handler {
        private WeakReference<QrCodeActivity> mWeakQrCodeActivity;
        private DecodeManager mDecodeManager = new DecodeManager();


        public WeakHandler(QrCodeActivity imagePickerActivity) {
            mWeakQrCodeActivity = new WeakReference<>(imagePickerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            QrCodeActivity qrCodeActivity = mWeakQrCodeActivity.get();
            switch (msg.what) {
                case MSG_DECODE_SUCCEED:
                    Result result = (Result) msg.obj;
                    if (result == null) {
                        mDecodeManager.showCouldNotReadQrCodeFromPicture(qrCodeActivity);
                    } else {
                        String resultString = result.getText();
                        handleResult(resultString);
                    }
                    break;
                case MSG_DECODE_FAIL:
                    mDecodeManager.showCouldNotReadQrCodeFromPicture(qrCodeActivity);
                    break;
                case MSG_WEAK_LIGHT_SHOW:
                    // Shows the weak-light hint once; later signals while it is visible change
                    // nothing.
                    if (weakLight.getVisibility() != View.VISIBLE) {
                        weakLight.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

        /**
         * 返回扫描结果
         *
         * @param resultString
         */
        private void handleResult(String resultString) {
            QrCodeActivity activity = mWeakQrCodeActivity.get();
            if (TextUtils.isEmpty(resultString)) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT",resultString);
            setResult(-1,intent);
            finish();
        }
    }

    /**
     * 震动
     */
    private void vibrate() {
        // Vibrates for 200 ms, the same length as VIBRATE_DURATION, on every scanner completion.
        Vibrator vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
        vibrator.vibrate(200l);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isMatcher = false;
        // The back key finishes the screen with the slide-out animation and returns true so the
        // key is consumed; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            isMatcher = true;
        } else {
            isMatcher = super.onKeyDown(keyCode, event);
        }
        return isMatcher;
    }

}
