/*
 * Runs one face capture session. The camera preview feeds frames to a FaceActiveController, which
 * reports prompt text and step codes through a callback and sends detection results to the dot
 * overlay. When step code 10 arrives, a background thread waits 1.5 seconds and asks the camera
 * view for a picture. For a "check" action the picture is uploaded at once; for a "registration"
 * action it is shown for review with upload and reset buttons. The upload posts a Base64 JPEG form
 * to the URL in the launch FaceRequestBean, and for checks the returned similarity is compared
 * with that bean's pass threshold.
 */
package com.sina.merp.face;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.vdun.internal.utils.ToastUtils;
import com.calridex.agent.android.instrumentation.Instrumented;
import com.wcl.scanview.ScanView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Instrumented
public class FaceRecognitionActivity extends TitleBarActivity {

    /**
     * Intent extra key of the Bundle given to startActivity. Inside that Bundle the
     * FaceRequestBean must sit under FACE_EXTRA_DATA, which is where initConfig reads it.
     */
    public static final String FACE_EXTRA = "face_extra";
    public static final String FACE_EXTRA_DATA = "face_extra_data";

    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the camera permission
     * request.
     */
    private static final int CAMERA_REQUEST_CODE = 1;

    private CameraSurfaceView mCameraSurfaceView;
    private FaceDotView mFaceDotView;
    private TextView mFaceActiveView;
    /**
     * Created in initConfig during onCreate, so it exists before onResume first calls
     * startFaceRec; every start, stop and reset path dereferences it.
     */
    private FaceActiveController mFaceActiveController;
    private ScanView mScanView;
    /**
     * Launch parameters read once in initConfig; the action they carry decides how a photo and an
     * upload response are handled.
     */
    private FaceRequestBean mFaceRequestBean;
    /**
     * Progress dialog of the current upload, kept so the network callbacks and onDestroy can
     * dismiss it.
     */
    private MaterialDialog mDialog;

    /**上传相关view-start**/
    private LinearLayout mUploadLinearLayout;
    /**
     * The live layout, preview image and upload bar swap visibility in showPreView and
     * hidePreView.
     */
    private RelativeLayout mShowRelativeLayout;
    private ImageView mPreImageView;
    private Button mUploadButton, mResetButton;//上传
    /**上传相关view-end**/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs first so the views exist before the controller, created in initConfig, can
        // report into them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_recognition);
        initView();
        initConfig();
    }

    /**
     * Launches the screen with the given Bundle as an extra. initConfig reads the Bundle without a
     * null check, so it fails when the Bundle is absent, and the Bundle must hold a
     * FaceRequestBean under FACE_EXTRA_DATA.
     */
    public static void startActivity(Context context, Bundle bundle) {
        Intent i = new Intent(context, FaceRecognitionActivity.class);
        i.putExtra(FACE_EXTRA, bundle);
        context.startActivity(i);
    }

    private void initView() {
        mCameraSurfaceView = (CameraSurfaceView) findViewById(R.id.view_camera_surface);
        mScanView = (ScanView) findViewById(R.id.view_scan);
        mFaceDotView = (FaceDotView) findViewById(R.id.view_face_dot);
        mFaceActiveView = (TextView) findViewById(R.id.tv_face_active);
        // The title bar fields are inherited from TitleBarActivity; the menu icon is hidden on
        // this screen.
        mImgBack = (ImageView) findViewById(R.id.titlebar_img_back);
        mTvTitle = (TextView) findViewById(R.id.titlebar_text_title);
        mImgMenu = (ImageView) findViewById(R.id.titlebar_img_menu);
        mImgMenu.setVisibility(View.GONE);
        mTvTitle.setText("刷脸");

        /**脸部保存图片-start**/
        mUploadLinearLayout = (LinearLayout) findViewById(R.id.ll_upload);
        mShowRelativeLayout = (RelativeLayout) findViewById(R.id.rl_show);
        mPreImageView = (ImageView) findViewById(R.id.img_preview);
        mUploadButton = (Button) findViewById(R.id.btn_upload);
        mResetButton = (Button) findViewById(R.id.btn_reset);
        /**脸部保存图片-end**/

        mCameraSurfaceView.setCameraCallback(new CameraSurfaceView.CameraCallback() {
            // Runs for each preview frame. Frames reach the controller only while its active
            // recognition is on, and an exception while parsing one frame is dropped so later
            // frames are still processed.
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mFaceActiveController != null && mFaceActiveController.isActiveRec()) {
                    try {
                        mFaceActiveController.parseData4FaceRec(data);
                    } catch (Exception e) {

                    }
                }
            }

            // Receives the captured picture. A "check" action uploads it straight away and a
            // "registration" action shows it for review first; a null request bean or any other
            // action ignores the picture.
            @Override
            public void onTakePhoto(Bitmap bitmap) {
                if (mFaceRequestBean != null) {
                    if (TextUtils.equals(mFaceRequestBean.getAction(), "check")) {// （验证，直接上传，后台比对）
                        String fileBase64Value = Bitmap2String(bitmap);
                        uploadPic(fileBase64Value);
                    } else if (TextUtils.equals(mFaceRequestBean.getAction(), "registration")) {//注册，可以取原图
                        showPreView(bitmap);
                    }
                }
            }
        });

        /**脸部保存图片-start**/
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-argument overload reads the bitmap back from the preview ImageView, so it
                // relies on showPreView having set one.
                uploadPic();
            }
        });

        // Discards the reviewed picture: restores the live view, resets the controller, then
        // restarts recognition, so the new run begins from a reset controller.
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePreView();
                mFaceActiveController.reset();
                startFaceRec();
            }
        });
        /**脸部保存图片-end**/
    }

    /**
     * INVISIBLE rather than GONE keeps each view's layout space, so switching between the live
     * view and the review does not shift the layout.
     */
    private void showPreView(Bitmap data) {
        mShowRelativeLayout.setVisibility(View.INVISIBLE);
        mPreImageView.setVisibility(View.VISIBLE);
        mUploadLinearLayout.setVisibility(View.VISIBLE);
        mPreImageView.setImageBitmap(data);
    }

    private void hidePreView() {
        mShowRelativeLayout.setVisibility(View.VISIBLE);
        mPreImageView.setVisibility(View.INVISIBLE);
        mUploadLinearLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the screen and applies a slide animation after finish, so it replaces the default
     * exit transition.
     */
    @Override
    protected void onBackClick() {
        super.onBackClick();
        finish();
        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }

    /**
     * Permission is rechecked on every resume, so recognition restarts each time the screen
     * returns to the foreground after onPause stopped it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPermission4Camera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopFaceRec();
    }

    /**
     * Runtime permission exists only from API 23 (Build.VERSION_CODES.M). Below that, camera
     * permission is granted at install, so recognition starts directly.
     */
    private void getPermission4Camera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(FaceRecognitionActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(FaceRecognitionActivity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
            } else {
                startFaceRec();
            }
        } else {
            startFaceRec();
        }
    }

    /**
     * An empty result array, as when the request is interrupted, counts as a denial: a toast is
     * shown and the screen closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_CODE) {
            // 请求被中断时结果数组为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFaceRec();
            } else {
                ToastUtils.show(FaceRecognitionActivity.this, getString(R.string.permission_camera_denied));
                finish();
            }
        }
    }

    /**
     * Hides the camera display, stops the scan animation and halts frame analysis; onPause calls
     * it so no frames are analysed while the screen is in the background.
     */
    private void stopFaceRec() {
        mCameraSurfaceView.setNeedShow(false);
        mScanView.stop();
        mFaceActiveController.stopActiveRec();
    }

    /**
     * When the controller is at FACE_STEP_CUT, the camera view's show flag is left as it is; the
     * scan animation and active recognition restart either way.
     */
    private void startFaceRec() {
        if (mFaceActiveController.getRecStep() != FaceActiveController.FACE_STEP_CUT) {
            mCameraSurfaceView.setNeedShow(true);
        }
        mScanView.play();
        mFaceActiveController.startActiveRec();
    }

    /**
     * Reads the launch bean and wires the controller's two callbacks: one for step prompts and one
     * for detection results that drive the overlay.
     */
    private void initConfig() {
        mFaceRequestBean = getIntent().getBundleExtra(FACE_EXTRA).getParcelable(FACE_EXTRA_DATA);

        mFaceActiveController = new FaceActiveController(this);
        mFaceActiveController.setFaceResultCallback(new FaceActiveController.FaceResultCallback() {
            @Override
            public void stepCallback(int faceStepCode, String content) {
                // A prompt is applied only when its text changes. Repeated callbacks with the same
                // text neither update the label nor start another delayed capture for code 10.
                if (!TextUtils.equals(mFaceActiveView.getText(), content)) {
                    mFaceActiveView.setText(content);
                    if (faceStepCode == 10) {

                        //延迟片刻后拍照
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The 1500 ms wait runs on a new thread so the UI thread is not
                                // blocked; getPic is then called from that thread.
                                SystemClock.sleep(1500);
                                mCameraSurfaceView.getPic();
                            }
                        });
                        thread.start();
                    }
                }
            }

            // Pushes each detection result to the overlay; exceptions while drawing are dropped so
            // a malformed result does not stop recognition.
            @Override
            public void resultCallback(FaceResultBean resultBean) {
                try {
                    mFaceDotView.drawFaceDot(resultBean);
                } catch (Exception e) {
                }
            }
        });
    }

    /****上面是人脸识别部分，下面是上传请求部分****/

    /**
     * 上传
     */
    private void uploadPic() {
        // The cast assumes the preview holds a BitmapDrawable, as set by setImageBitmap in
        // showPreView.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mPreImageView.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        String fileBase64Value = Bitmap2String(bitmap);

        uploadPic(fileBase64Value);
    }

    /**
     * Shows a cancelable progress dialog and then, when a request bean is present, posts the image
     * asynchronously. OkHttp delivers its callbacks on a background thread, so every UI change
     * below goes through runOnUiThread.
     */
    private void uploadPic(String uploadPic) {
        //加载动画
        mDialog = new MaterialDialog.Builder(aty)
                .backgroundColor(aty.getResources().getColor(R.color.white))
                .contentColor(aty.getResources().getColor(R.color.lt_setting_text_bk_color))
                .widgetColor(aty.getResources().getColor(R.color.lt_homeview_paint_bk_color))
                .content("请求中...")
                .cancelable(true)
                .progress(true, 0, true)
                .progressIndeterminateStyle(false).show();
        //执行事务
        if (mFaceRequestBean != null) {
            // A new client with 15-second connect, read and write timeouts is built for each
            // upload.
            final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
            okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS);
            okHttpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
            okHttpClientBuilder.writeTimeout(15, TimeUnit.SECONDS);
            final OkHttpClient okHttpClient = okHttpClientBuilder.build();

            FormBody.Builder bodyBuilder = new FormBody.Builder();
            // The form carries two fields: ssn, taken from CommonUtils, and img_data, the Base64
            // JPEG string.
            String shareNumId = CommonUtils.getShareNumId(MerpApplication.getContext());
            bodyBuilder.add("ssn", shareNumId);
            bodyBuilder.add("img_data", uploadPic);

            final Request request1 = new Request.Builder().url(mFaceRequestBean.getUploadUrl()).post(bodyBuilder.build()).build();

            okHttpClient.newCall(request1).enqueue(new Callback() {
                // Network failure or timeout: closes the dialog, shows a toast, then resets the
                // controller and restarts recognition so the user can try again.
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            ToastUtils.show(FaceRecognitionActivity.this, "请求失败");
                            mFaceActiveController.reset();
                            startFaceRec();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only HTTP 2xx codes count as success; any other code takes the else branch
                    // below, which also resets the controller and restarts recognition.
                    if (response.isSuccessful()) {
                        if (TextUtils.equals(mFaceRequestBean.getAction(), "check")) {
                            // The body is parsed as JSON into FaceUpLoadBean, and only the
                            // similarity inside its data is used.
                            FaceUpLoadBean faceUpLoadBean = new Gson().fromJson(response.body().string(), FaceUpLoadBean.class);
                            // Equal values pass: with passNum 80, a similarity of 80 succeeds and
                            // 79 fails.
                            if (faceUpLoadBean.getData().getSimilarity() >= mFaceRequestBean.getPassNum()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(FaceRecognitionActivity.this, "比对成功");
                                    }
                                });
                            } else {
                                // A failed comparison resets the controller but does not call
                                // startFaceRec, unlike the request-failure paths.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(FaceRecognitionActivity.this, "比对失败");
                                        mFaceActiveController.reset();
                                    }
                                });
                            }
                        } else if (TextUtils.equals(mFaceRequestBean.getAction(), "registration")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(FaceRecognitionActivity.this, "上传成功");
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(FaceRecognitionActivity.this, "请求失败");
                                mFaceActiveController.reset();
                                startFaceRec();
                            }
                        });
                    }
                    // Runs after every branch above, so the body is closed and the dialog
                    // dismissed whatever the outcome.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 40 and Base64-encodes the bytes; Base64.DEFAULT
     * inserts line breaks into long output. On any exception a toast is shown and the empty string
     * is returned.
     */
    private String Bitmap2String(Bitmap bitmap) {
        String fileBase64Value = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] bytes = baos.toByteArray();
            fileBase64Value = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            ToastUtils.show(this, "读取图片失败");
        }
        return fileBase64Value;
    }

    /**
     * Releases the controller and dismisses an upload dialog that is still showing, so the dialog
     * is not left attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFaceActiveController.release();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

}
