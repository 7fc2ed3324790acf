/*
 * Scans a QR code with a ScannerView, posts the decoded text to a server path taken from stored
 * scan settings, and shows the server's JSON reply in a dialog. Its buttons restart scanning, open
 * a URL in BrowserActivity, or open the back URL and finish. A scan shows a progress dialog
 * (materialDialog1) and sends the request. A reply goes to the field handler, which builds the
 * result dialog on the main thread; a failure is dismissed on the UI thread with a toast. A second
 * path returns decoded text as SCAN_RESULT and finishes: CameraManager, the SurfaceView,
 * handleDecode and handleResult for the camera, or onActivityResult, DecodeImageThread and
 * WeakHandler for a picked image. The settings read in initView are shared by the back button, the
 * back key and the dialog buttons.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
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
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alletro.camera.CameraManager;
import com.alletro.decode.InvinceCaptureActivityHandler;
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

public class InvinceQrCodeActivity extends TitleBarActivity implements SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * Vibration length in milliseconds, used by both vibrate() and playBeepSoundAndVibrate().
	 */
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Applied to both the left and right channels of the beep player in initBeepSound().
	 */
	private static final float BEEP_VOLUME = 0.10f;

	/**
	 * onActivityResult finishes this activity when a result with this code comes back OK.
	 */
	private static final int REQUEST_PICTURE = 1;

	/**
	 * onActivityResult decodes the picked image when a result with this code comes back OK.
	 */
	private static final int REQUEST_SYSTEM_PICTURE = 0;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to open the camera
	 * at once or wait for the surface callback.
	 */
	private boolean mHasSurface;

	/**
	 * Recomputed on every onResume: false whenever the ringer is not in normal mode, which also
	 * stops the beep player from being built.
	 */
	private boolean mPlayBeep;

	/**
	 * Set true on every onResume; gates vibration only in playBeepSoundAndVibrate, not in
	 * vibrate().
	 */
	private boolean mVibrate;

	// 标题
	@BindView(id = R.id.titlebar_text_title, click = true)
	private TextView textTitle;

	@BindView(id = R.id.titlebar_img_menu, click = false)
	private ImageView imgMenu;

	/**
	 * Opened by a tap on other_tv. Its suffix also picks the BrowserActivity orientation whenever
	 * back navigation or closeActivity opens a page.
	 */
	private String clickUrl;

	/**
	 * Static, so it keeps the last parsed value across instances. Null makes back just finish, the
	 * empty string finishes as well, and any other value is opened in BrowserActivity before
	 * finishing.
	 */
	private static String backUrl;

	/**
	 * Text of other_tv; highLightTitle is the part CommonUtils.highlight marks within it.
	 */
	private String clickTitle;

	/**
	 * Appended to "/merp/" to form the request path each scan is posted to.
	 */
	private String requestUrl;

	/**
	 * Flash icon, swapped between lightdown when the light is on and light when it is off.
	 */
	private ImageView light;

	private String highLightTitle;

	/**
	 * The view that scans; its completion listener starts the server request.
	 */
	private ScannerView scanner_view;

	private View mLlFlashLight;

	private ImageView mIvFlashLight;

	private TextView mTvFlashLightText;

	/**
	 * Preview surface for the CameraManager path; its holder callbacks drive initCamera.
	 */
	private SurfaceView mSurfaceView;

	/**
	 * Shows the could-not-read dialog whose refresh callback restarts the CameraManager preview.
	 */
	private final DecodeManager mDecodeManager = new DecodeManager();

	// 扫描框
	private QrCodeFinderView mQrCodeFinderView;

	/**
	 * Single worker thread, so decodes of picked images run one at a time and off the main thread.
	 */
	private Executor mQrCodeExecutor;

	/**
	 * WeakHandler created in initData on the main thread, so image decode results are handled
	 * there.
	 */
	private Handler mHandler;

	/**
	 * Created by initCamera only after the camera driver opens, then quit and dropped in onPause.
	 */
	private InvinceCaptureActivityHandler mCaptureActivityHandler;

	/**
	 * Notified on each handleDecode and shut down in onDestroy.
	 */
	private InactivityTimer mInactivityTimer;

	// 是否需要打开闪光灯
	private boolean mNeedFlashLightOpen = true;

	private TextView other_tv;

	/**
	 * Built lazily by initBeepSound and released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * These dialog views are reassigned from a fresh inflation of bill_success on every server
	 * reply, so they always refer to the latest dialog.
	 */
	private RelativeLayout rl_force;

	private LinearLayout rl_unforce;

	private TextView title;

	private TextView content;

	private TextView btn_ok_update_dlg_forcel;

	private TextView btn_cancel_update_dlg;

	private TextView btn_ok_update_dlg;

	/**
	 * Receives each server reply string on the main thread, dismisses the progress dialog and
	 * builds the result dialog from the reply's JSON. It returns false in every path.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (materialDialog1 != null) {
				materialDialog1.dismiss();
			}

			// Expected to be a JSON object with title, content and a Handlers array of button
			// descriptions.
			String info = (String) msg.obj;
			LayoutInflater inflater = getLayoutInflater();
			final View dialog = inflater.inflate(R.layout.bill_success,
					(ViewGroup) findViewById(R.id.bill_ll));
			rl_force = (RelativeLayout) dialog.findViewById(R.id.rl_force);
			rl_unforce = (LinearLayout) dialog.findViewById(R.id.rl_unforce);

			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.txt_update_info);
			btn_cancel_update_dlg = (TextView) dialog
					.findViewById(R.id.btn_cancel_update_dlg);
			btn_ok_update_dlg = (TextView) dialog
					.findViewById(R.id.btn_ok_update_dlg);
			btn_ok_update_dlg_forcel = (TextView) dialog
					.findViewById(R.id.btn_ok_update_dlg_force);
			try {
				JSONObject jsonObject = new JSONObject(info);
				String title_tv = jsonObject.optString("title");
				String content_tv = jsonObject.optString("content");

				title.setText(title_tv);
				content.setText(content_tv);

				// The number of Handlers entries decides the layout: one shows the single rl_force
				// button, two show the paired buttons, and any other count wires no button.
				JSONArray jsonArray = jsonObject.optJSONArray("Handlers");

				// A missing or non-array Handlers value counts as zero entries.
				final int size = jsonArray == null ? 0 : jsonArray.length();
				if (size == 1) {
					rl_unforce.setVisibility(View.GONE);
					rl_force.setVisibility(View.VISIBLE);

					// getJSONObject throws if the entry is not an object; the catch below still
					// lets the dialog be shown.
					JSONObject jsonObject1 = jsonArray.getJSONObject(0);
					btn_ok_update_dlg_forcel.setText(jsonObject1
							.optString("title"));
					final String directUrl1 = jsonObject1.optString("clickUrl");

					// handlerType 0 dismisses both dialogs and restarts the scanner, 1 opens the
					// entry's clickUrl through startActivity(String), and 2 calls closeActivity
					// with backUrl. Any other value leaves the button without a listener.
					if (jsonObject1.optInt("handlerType") == 0) {
						rl_force.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}
								scanner_view.restartPreviewAfterDelay(0L);
							}
						});
					} else if (jsonObject1.optInt("handlerType") == 1) {
						rl_force.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}

								startActivity(directUrl1);
							}
						});
					} else if (jsonObject1.optInt("handlerType") == 2) {
						rl_force.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}

								closeActivity(backUrl);

							}
						});
					}
				} else if (size == 2) {
					rl_unforce.setVisibility(View.VISIBLE);
					rl_force.setVisibility(View.GONE);
					// Example: Handlers
					// [{"title":"A","handlerType":0},{"title":"B","handlerType":2}] labels the
					// left button A, which resumes scanning, and the right button B, which opens
					// backUrl and finishes.
					JSONObject jsonObject1 = jsonArray.optJSONObject(0);
					JSONObject jsonObject2 = jsonArray.optJSONObject(1);

					btn_cancel_update_dlg.setText(jsonObject1
							.optString("title"));
					btn_ok_update_dlg.setText(jsonObject2.optString("title"));
					final String directUrl1 = jsonObject1.optString("clickUrl");
					final String directUrl2 = jsonObject2.optString("clickUrl");

					if (jsonObject1.optInt("handlerType") == 0) {
						btn_cancel_update_dlg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}
								scanner_view.restartPreviewAfterDelay(0L);
							}
						});
					} else if (jsonObject1.optInt("handlerType") == 1) {
						btn_cancel_update_dlg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}
								startActivity(directUrl1);
							}
						});
					} else if (jsonObject1.optInt("handlerType") == 2) {
						btn_cancel_update_dlg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}

								closeActivity(backUrl);

							}
						});
					}
					if (jsonObject2.optInt("handlerType") == 0) {
						btn_ok_update_dlg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}
								scanner_view.restartPreviewAfterDelay(0L);
							}
						});
					} else if (jsonObject2.optInt("handlerType") == 1) {
						btn_ok_update_dlg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}

								startActivity(directUrl2);

							}
						});
					} else if (jsonObject2.optInt("handlerType") == 2) {
						btn_ok_update_dlg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (materialDialog != null) {
									materialDialog.dismiss();
								}
								if (materialDialog1 != null) {
									materialDialog1.dismiss();
								}

								closeActivity(backUrl);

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
			// Shown even when parsing failed, with whatever text was set before the exception.
			// While a button is wired only the wired buttons can close it; with none, back does.
			materialDialog = new MaterialDialog.Builder(InvinceQrCodeActivity.this)
					.backgroundColor(getResources().getColor(R.color.white))
					.titleColor(
							getResources().getColor(
									R.color.lt_homeview_paint_bk_color))
					.cancelable(!rl_force.hasOnClickListeners() && !btn_cancel_update_dlg.hasOnClickListeners()
							&& !btn_ok_update_dlg.hasOnClickListeners()).customView(dialog, false).show();
			return false;
		}
	});

	/**
	 * Static, so these references are shared by every instance of this activity; onDestroy clears them.
	 */
	private MaterialDialog materialDialog;

	/**
	 * Static, so the progress dialog shown by one instance is reachable from any other. It is
	 * dismissed when the reply arrives, on failure, and in onDestroy.
	 */
	private static MaterialDialog materialDialog1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);
		// initView must run first: it assigns scanner_view and mSurfaceView, which onResume uses
		// right after onCreate.
		initView();
		initData();
	}

	/**
	 * Sets mPermissionOk from the camera feature and permission checks, and finishes the activity
	 * when the device has no camera.
	 */
	private void checkPermission() {
		boolean hasHardware = checkCameraHardWare(this);
		if (hasHardware) {
            if (!hasCameraPermission()) {
                mPermissionOk = false;
            } else {
                mPermissionOk = true;
            }
        } else {
            mPermissionOk = false;
            finish();
        }
	}

	private void initView() {

		// 获取扫一扫配置
		String info = CommonUtils.getShareInvinceInfo(MerpApplication.getContext());
		try {
			JSONObject jsonObject = new JSONObject(info);
			clickTitle = jsonObject.optString("clickTitle");
			highLightTitle = jsonObject.optString("highLightTitle");
			requestUrl = jsonObject.optString("requestUrl");
			clickUrl = jsonObject.optString("clickUrl");
			backUrl = jsonObject.optString("backUrl");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// 闪光灯
		light = (ImageView) findViewById(R.id.light);
		mTvFlashLightText = (TextView) findViewById(R.id.mTvFlashLightText);
		// mNeedFlashLightOpen records the state the next tap should produce, so one tap toggles
		// the light.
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

		scanner_view = (ScannerView) findViewById(R.id.scanner_view);

		other_tv = (TextView) findViewById(R.id.tv_other);
		other_tv.setVisibility(View.VISIBLE);
		other_tv.setText(CommonUtils.highlight(clickTitle, highLightTitle));
		other_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(clickUrl);
			}
		});

		// Corner color is opaque ARGB. The empty tip text hides the scanner's hint, and the grid
		// image is drawn as the moving scan line.
		ScannerOptions.Builder builder = new ScannerOptions.Builder();
		builder.setFrameCornerLength(22)
				.setFrameCornerWidth(2)
				.setFrameCornerColor(0xFF06C1AE)
				.setFrameCornerInside(true)
				.setFrameTopMargin(150)
				.setTipText("")
				.setLaserStyle(ScannerOptions.LaserStyle.RES_GRID, R.mipmap.zfb_grid_scan_line);

		scanner_view.setScannerOptions(builder.build());

		// 扫描监听
        scanner_view.setOnScannerCompletionListener(new OnScannerCompletionListener() {
            @Override
            public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {

				// Vibrates on every completion, including one with a null result, which is then
				// ignored without restarting the scanner.
				vibrate();
                if (rawResult != null) {
                    // 获取扫描结果，弹出消息处理

					materialDialog1 = new MaterialDialog.Builder(InvinceQrCodeActivity
							.this).backgroundColor(
							getResources().getColor(R.color.white)).contentColor(
							getResources().getColor(
									R.color.lt_setting_text_bk_color)).widgetColor(
							getResources().getColor(
									R.color.lt_homeview_paint_bk_color)).content(
							"处理中...").cancelable(true).progress(
							true, 0, true).progressIndeterminateStyle(false).show();

					// TreeMap keeps the parameters sorted by key: mobile_type, qrcode, ssn,
					// username, version.
					TreeMap<String, String> map = new TreeMap<String, String>();
					map.put("username", VDunController.getEmail(MerpApplication.getContext()));
					map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
					map.put("version", DataController.getCurrentVersionCode());
					// ZXing Result.toString() returns the decoded text, so the raw QR content is
					// sent.
					map.put("qrcode",rawResult.toString());
					map.put("mobile_type", "android");
					String url = "/merp/" + requestUrl;
					new VDunNetController(MerpApplication.getContext()).sendRequest(url, map, new VDunNetController.Callback() {

						@Override
						public void call(String data) {

							String info = data.toString();
							// Handing the reply to handler moves dialog building onto the main
							// thread, whichever thread this callback runs on.
							handler.obtainMessage(0, 0, 0, info).sendToTarget();

						}

						@Override
						public void callFailed(int nStatus, String msg) {

							// 失败处理
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (materialDialog != null) {
										materialDialog.dismiss();
									}
									if (materialDialog1 != null) {
										materialDialog1.dismiss();
									}
									// Restarting the preview lets the user scan again after a
									// failed request.
									scanner_view.restartPreviewAfterDelay(0L);
									ToastUtils.show(MerpApplication.getContext(), "系统繁忙");
								}
							});
						}

						@Override
						public void calFinally() {

						}
					});
                }
            }
        });

		mSurfaceView = (SurfaceView) findViewById(R.id.qr_code_preview_view);
		// Starting false makes the first onResume install the surface callback and wait for
		// surfaceCreated.
		mHasSurface = false;

		findViewById(R.id.titlebar_img_menu).setVisibility(View.GONE);
		textTitle = (TextView) findViewById(R.id.titlebar_text_title);
		textTitle.setText("扫一扫");
		findViewById(R.id.scan_img_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Same rules as the back key in onKeyDown.
				if (backUrl != null) {
					if (backUrl.equals("")) {
						finish();
						overridePendingTransition(R.anim.in_from_left_normal,
								R.anim.out_to_right_normal);
						return;
					}
			 		Intent intent = new Intent(InvinceQrCodeActivity.this,
							BrowserActivity.class);
					intent.putExtra("url", backUrl);
					// Orientation is taken from clickUrl, not backUrl: a clickUrl ending
					// "landscape=true" or containing "buildingGuides" gives landscape, one ending
					// "portrait=true" gives portrait, and anything else gives unspecified.
					if (clickUrl.endsWith("landscape=true") || clickUrl.contains("buildingGuides")) {
						BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					} else if (clickUrl.endsWith("portrait=true")) {
						BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					} else {
						BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
					}
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.in_from_left_no_translate,
							R.anim.out_to_right_no_translate);
				} else {
					overridePendingTransition(R.anim.in_from_left_normal,
							R.anim.out_to_right_normal);
					finish();
				}
			}
		});

	}

	/**
	 * 打开闪光灯
	 */
	private void turnFlashlightOn() {
		// False here means the light is on, so the next tap on the text turns it off.
		mNeedFlashLightOpen = false;
		mTvFlashLightText.setText(getString(R.string.qr_code_close_flash_light));
		// 打开闪光灯
		scanner_view.toggleLight(true);
		light.setImageResource(R.drawable.lightdown);
	}

	/**
	 * 关闭闪光灯
	 */
	private void turnFlashLightOff() {
		mNeedFlashLightOpen = true;
		mTvFlashLightText.setText(getString(R.string.qr_code_open_flash_light));
		scanner_view.toggleLight(false);
		light.setImageResource(R.drawable.light);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Switches the light off when the screen stops, so it is not left burning in the
		// background.
		if (!mNeedFlashLightOpen) {
			turnFlashLightOff();
		}
	}

	/**
	 * Accepts a comma-separated code of 7, 8 or 9 fields whose sixth field passes
	 * CommonUtils.isValidDate. For example, "a,b,c,d,e,D,g" has 7 fields and checks D. Any
	 * exception, such as a null input, gives false.
	 */
	private static boolean isValidateInvince(String qrCode) {

		try {
			String[] arr = qrCode.split(",");

			int length = arr.length;

			if (length == 7 || length == 8 || length == 9) {
				// 有效期必须不能过期
				String valid_date = arr[5];
				return CommonUtils.isValidDate(valid_date);

			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * This overload takes a URL, not an Intent. It starts BrowserActivity from the Entrance
	 * activity found by AppManager, so this scanner is not finished. The orientation comes from
	 * the given URL's own suffix.
	 */
	private void startActivity(String clickUrl) {

		Activity aty = AppManager.create().findActivity(Entrance.class);

		Intent intent = new Intent(aty, BrowserActivity.class);
		intent.putExtra("url", clickUrl);
		if (clickUrl.endsWith("landscape=true") || clickUrl.contains("buildingGuides")) {
			BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (clickUrl.endsWith("portrait=true")) {
			BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		aty.startActivity(intent);

		aty.overridePendingTransition(R.anim.in_from_right_normal,
				R.anim.out_to_left_normal);

	}

	/**
	 * Opens the given URL in BrowserActivity from this activity, then finishes it. The orientation
	 * is chosen from the field clickUrl, not from the parameter.
	 */
	private void closeActivity(String recharge_bk_url) {

		Intent intent = new Intent(InvinceQrCodeActivity.this, BrowserActivity.class);
		intent.putExtra("url", recharge_bk_url);
		if (clickUrl.endsWith("landscape=true") || clickUrl.contains("buildingGuides")) {
			BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (clickUrl.endsWith("portrait=true")) {
			BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		startActivity(intent);

		finish();

		overridePendingTransition(R.anim.in_from_left_no_translate,
				R.anim.out_to_right_no_translate);

	}

	public static void launch(Context context) {
		Intent i = createIntent(context);
		context.startActivity(i);
	}

	private static Intent createIntent(Context context) {
		return new Intent(context, InvinceQrCodeActivity.class);
	}

	/**
	 * Runs from onCreate, so CameraManager is initialised before onResume and onPause call
	 * CameraManager.get().
	 */
	@Override
	public void initData() {

		// 初始化 CameraManager
		CameraManager.init(this);
		mInactivityTimer = new InactivityTimer(this);
		mQrCodeExecutor = Executors.newSingleThreadExecutor();
		mHandler = new WeakHandler(this);
	}

	private boolean mPermissionOk;

	/**
	 * Asks PackageManager whether this package holds the camera permission; it does not request
	 * it.
	 */
	private boolean hasCameraPermission() {

		PackageManager pm = this.getPackageManager();

		boolean hasPermission = (pm.checkPermission("android.permission.CAMERA",
				this.getPackageName()) == PackageManager.PERMISSION_GRANTED);

		return hasPermission;
	}

	@Override
	protected void onResume() {

        // The scanner view resumes and restarts its preview before the superclass resume and the
        // surface setup.
        scanner_view.onResume();
        scanner_view.restartPreviewAfterDelay(0L);
		super.onResume();
		SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
		if (mHasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists.
			// Therefore surfaceCreated() won't be called, so init the camera
			// here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		mPlayBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn the beep off for this resume.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			mPlayBeep = false;
		}
		// Builds the player only once; later resumes reuse it.
		initBeepSound();
		mVibrate = true;
	}

	@Override
	protected void onPause() {
        scanner_view.onPause();
		super.onPause();
		// The capture handler is quit before closeDriver releases the camera, and initCamera
		// creates a new one on the next resume.
		if (mCaptureActivityHandler != null) {
			mCaptureActivityHandler.quitSynchronously();
			mCaptureActivityHandler = null;
		}

		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		if (mInactivityTimer != null) {
			mInactivityTimer.shutdown();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (materialDialog != null) {
			materialDialog.dismiss();
			materialDialog = null;
		}
		// Clearing the static reference keeps a later instance from dismissing a dialog tied to
		// this one.
		if (materialDialog1 != null) {
			materialDialog1.dismiss();
			materialDialog1 = null;
		}
		super.onDestroy();
	}

	/**
	 * 处理扫描结果
	 * 
	 * @param result
	 */

	public void handleDecode(Result result) {
		// Each decode resets the inactivity timer and gives beep and vibration feedback before the
		// result is handled.
		mInactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		if (result == null) {
			// On a null decode result, the dialog's refresh restarts preview and decoding through
			// the capture handler.
			mDecodeManager.showCouldNotReadQrCodeFromScanner( this, new DecodeManager.OnRefreshCameraListener() {
						@Override
						public void refresh() {
							restartPreview();
						}
					});
		} else {
			// 解析返回结果
			String resultString = result.getText();

			handleResult(resultString);
		}
	}

	/**
	 * An IOException means no camera was found: it toasts and finishes. A RuntimeException is only
	 * logged and returns before the capture handler is created, so no decoding starts.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Toast.makeText(this, "未找到相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} catch (RuntimeException re) {
			re.printStackTrace();
			return;
		}
		mSurfaceView.setVisibility(View.VISIBLE);
		// Keeps one capture handler for each resume cycle, even if the surface is created again.
		if (mCaptureActivityHandler == null) {
			mCaptureActivityHandler = new InvinceCaptureActivityHandler(this);
		}
	}

	private void restartPreview() {
		if (mCaptureActivityHandler != null) {
			mCaptureActivityHandler.restartPreviewAndDecode();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	private boolean checkCameraHardWare(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice when onResume has already done so for an
		// existing surface.
		if (!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	public Handler getCaptureActivityHandler() {
		return mCaptureActivityHandler;
	}

	private void initBeepSound() {
		// The player is built only when beeps are allowed and none exists yet.
		if (mPlayBeep && mMediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnCompletionListener(mBeepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mMediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mMediaPlayer.prepare();
			} catch (IOException e) {
				// A failed load leaves no player, so playBeepSoundAndVibrate skips the beep.
				mMediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (mPlayBeep && mMediaPlayer != null) {
			mMediaPlayer.start();
		}
		if (mVibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	private final MediaPlayer.OnCompletionListener mBeepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding after each play lets the next start() replay the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void onClick(View v) {
		// No clicked id leads to any action.
		switch (v.getId()) {
		case R.id.titlebar_img_menu:
			break;
		case R.id.titlebar_text_title:

			break;
		default:
			break;
		}
	}

	/**
	 * 打开系统相册
	 */
	private void openSystemAlbum() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, REQUEST_SYSTEM_PICTURE);
	}

	/**
	 * 解析结果
	 * 
	 * @param resultString
	 */
	private void handleResult(String resultString) {
		// An empty result shows the could-not-read dialog with a retry; any text is returned to
		// the caller as SCAN_RESULT with RESULT_OK.
		if (TextUtils.isEmpty(resultString)) {
			mDecodeManager.showCouldNotReadQrCodeFromScanner( this,
					new DecodeManager.OnRefreshCameraListener() {
						@Override
						public void refresh() {
							restartPreview();
						}
					});
		} else {
			Intent dataIntent = new Intent();
			dataIntent.putExtra("SCAN_RESULT", resultString);
			setResult(RESULT_OK, dataIntent);
			finish();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                /* 系统相册 */
                case REQUEST_SYSTEM_PICTURE:
                    Uri uri = data.getData();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        // Takes the string in column 1 of the first row as the image path.
                        String imgPath = cursor.getString(1);
                        cursor.close();
                        if (null != mQrCodeExecutor && !TextUtils.isEmpty(imgPath)) {
                            // Decoding runs on the executor; the callback below posts the outcome
                            // back to mHandler.
                            mQrCodeExecutor.execute(new DecodeImageThread(imgPath,
                                    mDecodeImageCallback));
                        }
                    }
                    break;
                case REQUEST_PICTURE:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

	/**
	 * Runs on the executor thread; each outcome is sent as a message so that WeakHandler handles
	 * it on the main thread.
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

	public static final int MSG_DECODE_SUCCEED = 1;

	public static final int MSG_DECODE_FAIL = 2;

	/**
	 * Turns image decode outcomes into UI actions: a failure or null result shows the
	 * could-not-read-from-picture dialog, and text goes to handleResult.
	 */
	private class WeakHandler extends Handler {

		private DecodeManager mDecodeManager = new DecodeManager();

		private WeakReference<InvinceQrCodeActivity> mWeakQrCodeActivity;

		public WeakHandler(InvinceQrCodeActivity imagePickerActivity) {
			mWeakQrCodeActivity = new WeakReference<InvinceQrCodeActivity>(
					imagePickerActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			InvinceQrCodeActivity qrCodeActivity = mWeakQrCodeActivity.get();
			switch (msg.what) {
			case MSG_DECODE_SUCCEED:
				Result result = (Result) msg.obj;
				if (result == null) {
					mDecodeManager.showCouldNotReadQrCodeFromPicture(qrCodeActivity);
				} else {
					// 解析返回结果
					String resultString = result.getText();
					handleResult(resultString);
				}
				break;
			case MSG_DECODE_FAIL:
				mDecodeManager.showCouldNotReadQrCodeFromPicture(qrCodeActivity);
				break;
			}
			super.handleMessage(msg);
		}

		/**
		 * 处理解析结果
		 * 
		 * @param resultString
		 */
		private void handleResult(String resultString) {
			// Unlike the outer handleResult, an empty string returns without any dialog. Text
			// calls the outer activity's setResult and finish directly.
			InvinceQrCodeActivity activity = mWeakQrCodeActivity.get();

			if (TextUtils.isEmpty(resultString)) {
				return;

			} else {
				Intent dataIntent = new Intent();
				dataIntent.putExtra("SCAN_RESULT", resultString);
				setResult(RESULT_OK, dataIntent);
				finish();
			}
		}

	}

	/**
	 * 震动
	 */
	private void vibrate() {
		// Vibrates unconditionally, without checking mVibrate.
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same backUrl rules as the on-screen back button. If the result
		// dialog is showing, the scanner preview is restarted first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (materialDialog != null) {
				if (materialDialog.isShowing()) {
					scanner_view.restartPreviewAfterDelay(0L);
				}
			}

			if (backUrl != null) {
				if (backUrl.equals("")) {
					finish();
					overridePendingTransition(R.anim.in_from_left_normal,
							R.anim.out_to_right_normal);
					return true;
				}
				Intent intent = new Intent(InvinceQrCodeActivity.this,
						BrowserActivity.class);
				intent.putExtra("url", backUrl);
				if (clickUrl.endsWith("landscape=true") || clickUrl.contains("buildingGuides")) {
					BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else if (clickUrl.endsWith("portrait=true")) {
					BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				}
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_left_no_translate,
						R.anim.out_to_right_no_translate);
			} else {
				finish();
				overridePendingTransition(R.anim.in_from_left_normal,
						R.anim.out_to_right_normal);
			}

			return true;
		} else {
			// Any other key restarts the scanner preview and is then passed on to the superclass.
			scanner_view.restartPreviewAfterDelay(0l);
		}
		return super.onKeyDown(keyCode, event);
	}
}
