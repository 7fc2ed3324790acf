/*
 * Runs a face liveness check on the camera preview. A worker thread copies each preview frame,
 * passes it to the FaceDetector together with the accelerometer direction, and parses the returned
 * JSON for the first face's landmarks. Frames move the check through three stages in order: open
 * mouth, shake head, nod. Each stage compares current mouth and nose coordinates with baseline
 * values, and mHandler applies each stage change on the main thread, mostly after a delay. Once
 * the nod is seen the loop stops and safeToTakePicture turns true shortly after. Lifecycle
 * callbacks, the back key and the buttons stop the loop, release camera, sensor and detector, and
 * restart detection through setFaceDetection.
 */
package com.sina.merp.face;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.util.Accelerometer;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.sub_activity.FaceResetPwdActivity;
import com.sina.merp.view.widget.lock.LockWidget;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

@Deprecated
@SuppressWarnings("deprecation")
public class RecordVideoActivity extends TitleBarActivity implements View.OnClickListener {

	private Button btn_other;
	@BindView(id = R.id.titlebar_img_back, click = true)
	private ImageView titlebar_img_back;
	@BindView(id = R.id.titlebar_img_menu)
	private ImageView titlebar_img_menu;
	@BindView(id = R.id.titlebar_text_title)
	private TextView titlebar_text_title;
	/**
	 * Static, and written from the tracking thread only through runOnUiThread; each stage prompt
	 * is skipped once the text reads "验证成功".
	 */
	@BindView(id = R.id.tv_title)
	private static TextView tv_title;

	/**
	 * Landmark coordinates from the most recent frame that had a face, overwritten by the tracking
	 * loop on every such frame.
	 */
	private int Xmouth_left_corner, Ymouth_left_corner, Xmouth_right_corner, Ymouth_right_corner, Xmouth_middle,
			Ymouth_middle, Xmouth_upper_lip_top, Ymouth_upper_lip_top, Xmouth_lower_lip_bottom,
			Ymouth_lower_lip_bottom, Xnose_bottom, Ynose_bottom;

	/**
	 * Baseline coordinates captured during the mouth stage; the head and nod checks measure
	 * movement against them.
	 */
	private int LXmouth_left_corner, LYmouth_left_corner, LXmouth_right_corner, LYmouth_right_corner, LXmouth_middle,
			LYmouth_middle, LXmouth_upper_lip_top, LYmouth_upper_lip_top, LXmouth_lower_lip_bottom,
			LYmouth_lower_lip_bottom, LXnose_bottom, LYnose_bottom;

	/**
	 * Reference mouth size, width taken along y and height along x, refreshed every 20 frames
	 * after the baseline is locked.
	 */
	private int Lmouth_width, Lmouth_height;

	private int top, left, right, bottom, mouth_left_corner, mouth_right_corner, mouth_middle, mouth_upper_lip_top,
			mouth_lower_lip_bottom, nose_bottom;

	private int mouthLength;
	/**
	 * Holds the value of CAMERA_FACING_FRONT, so the tracking loop treats the camera as
	 * front-facing and mirrors the direction.
	 */
	private static int mCameraId = 1;
	private static boolean isClickHome = false;
	/**
	 * Static, so it outlives the activity until onDestroy or ivBack resets it. It is 1 after
	 * startRecord and -1 after a frame with no face, and onResume reopens the camera for either
	 * value.
	 */
	private static int clickPowerStatus = 0;
	private static int clickHomeKeyStatus = 0;
	/**
	 * Set true 1.2 s after a nod is detected, on the main thread.
	 */
	public static boolean safeToTakePicture = false;
	private Accelerometer mAcceler;
	private FrameLayout face_fragment;
	private RecordVideoSurfaceView surFaceViewPreview;
	private ImageView ivBack;
	private int width, height;
	public static FaceDetector mFaceDetector;
	private Context mContext;
	private TextView tvTips;
	public Chronometer chronometer;
	private Button btnSubmit, btnTakeAgain;
	/**
	 * Frame size passed to trackNV21 and to the box rotation, and the ratio used by
	 * setSurfaceSize.
	 */
	private int PREVIEW_WIDTH = 640;
	private int PREVIEW_HEIGHT = 480;
	private int isAlign = 1;
	private boolean isRecord = false;
	private int mRecordMaxTime = 7;
	private int mTimeCount = 0;
	private String TAG = RecordVideoActivity.class.getSimpleName();
	private Timer mTimer;
	/**
	 * Stage flags: mouse means the mouth stage passed, head the shake, nose the nod; end locks the
	 * mouth baseline.
	 */
	private boolean mouse = false, head = false, nose = false, faceDector = false, delay = false, end = false;
	private byte[] buffer;
	/**
	 * Identity of the current tracking loop; a loop keeps running only while it is the thread
	 * stored here.
	 */
	private volatile Thread mThread;
	/**
	 * Checked at the top of each loop iteration; true stops the loop after the current frame.
	 */
	private boolean mStopTrack;
	private String shoot_tips_1, shoot_tips_2, shoot_tips_3, shoot_tips_4;
	private byte[] nv21;
	private DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_video_layout);
		mContext = this;
		try {
			init();
		} catch (SpeechError e1) {
			e1.printStackTrace();
		}

		// Leaves for FaceResetPwdActivity and finishes this activity, so going back from there
		// does not return here.
		btn_other = (Button) findViewById(R.id.btn_other);
		btn_other.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RecordVideoActivity.this, FaceResetPwdActivity.class);
				RecordVideoActivity.this.startActivity(intent);
				RecordVideoActivity.this.finish();
				overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
			}
		});

		titlebar_text_title = (TextView) findViewById(R.id.titlebar_text_title);
		titlebar_text_title.setText("刷脸");
		titlebar_img_back = (ImageView) findViewById(R.id.titlebar_img_back);
		titlebar_img_back.setOnClickListener(this);
		titlebar_img_menu = (ImageView) findViewById(R.id.titlebar_img_menu);
		titlebar_img_menu.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	/**
	 * 初始化
	 *
	 * @throws SpeechError
	 */
	private void init() throws SpeechError {
		// 获取界面控件
		initModule();

		// 监听Home键和电源键
		monitorClickHomeOrPower();

		// Hides the submit and retake buttons and resets the chronometer before any click listener
		// is attached.
		prepareRecord();

		addListener();
	}

	private void monitorClickHomeOrPower() {

	}

	/**
	 * 初始化控件
	 *
	 * @throws SpeechError
	 */
	private void initModule() throws SpeechError {
		ivBack = (ImageView) findViewById(R.id.ivBack);
		tvTips = (TextView) findViewById(R.id.tvTips);
		surFaceViewPreview = (RecordVideoSurfaceView) findViewById(R.id.movieRecordSurfaceView);
		shoot_tips_1 = getResources().getString(R.string.shoot_tips_1);
		shoot_tips_2 = getResources().getString(R.string.shoot_tips_2);
		shoot_tips_3 = getResources().getString(R.string.shoot_tips_3);
		shoot_tips_4 = getResources().getString(R.string.shoot_tips_4);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnTakeAgain = (Button) findViewById(R.id.btnTakeAgain);
		tvTips.setText(shoot_tips_1);
		// 初始化surface大小
		setSurfaceSize();
		mAcceler = new Accelerometer(this);
		// Created here and again on every restart path; the tracking loop reads this static field
		// fresh on each frame.
		mFaceDetector = FaceDetector.createDetector(this, null);
		// 创建录像文件夹
		RecordVideoInterface.getInstance(mContext).createRecordDir();

	}

	/**
	 * 添加一些事件监听
	 */
	private void addListener() {
		ivBack.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnTakeAgain.setOnClickListener(this);
	}

	/**
	 * 根据屏幕大小调整预览的大小 ，预览大小：640*480
	 */
	private void setSurfaceSize() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		// Height follows the 640:480 preview ratio: a 1080-pixel-wide screen gives 1080 * 640 /
		// 480 = 1440. The multiply runs before the integer division, so the result is truncated
		// only once.
		height = width * PREVIEW_WIDTH / PREVIEW_HEIGHT;
	}

	/**
	 * 初始化显示时间
	 */
	public void initData1() {
		// A base of now makes the chronometer read zero until it is started.
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.setFormat("%s");
	}

	/**
	 * 准备刷脸
	 */
	public void prepareRecord() {
		setViewIsShow(false);
		initData1();
	}

	/**
	 * 整个activity生命周期方法onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A Home-key return restarts the sensor, detector and loop without reopening the camera.
		if (isClickHome) {
			// 点home键，已经按下手机电源键，又回到程序继续运行
			tvTips.setText(shoot_tips_1);
			prepareRecord();
			// 该类用来在人脸检测前获取手机重力感应参数
			if (null != mAcceler && null != mFaceDetector) {
				mAcceler.start();
			} else {
				mAcceler = new Accelerometer(this);
				mAcceler.start();
				mFaceDetector = FaceDetector.createDetector(this, null);
			}
			isRecord = false;
			mStopTrack = false;
			setFaceDetection();
		} else {
			// onPause destroyed the camera, so this path reopens it and starts the preview before
			// detection restarts.
			if (clickPowerStatus == 1 || clickPowerStatus == -1) {
				// 按下电源键瞬间又回到程序，不锁屏
				tvTips.setText(shoot_tips_1);
				prepareRecord();
				RecordVideoInterface.getInstance(mContext).doOpenCamera(surFaceViewPreview.getSurfaceHolder(), 1);
				RecordVideoInterface.getInstance(mContext).doStartPreview(surFaceViewPreview.getSurfaceHolder(),
						1.333f);
				if (null != mAcceler && null != mFaceDetector) {
					mAcceler.start();
				} else {
					mAcceler = new Accelerometer(this);
					mAcceler.start();
					mFaceDetector = FaceDetector.createDetector(this, null);
				}
				isRecord = false;
				mStopTrack = false;
				setFaceDetection();
			} else if (clickPowerStatus == 2) {
				// 手动锁屏，解锁回到程序
			} else {
				// 第一次进入该页面恢复按键状态
				if (mAcceler != null) {
					// First entry (status 0): the camera is not opened here; only the sensor, a
					// fresh detector and the tracking loop start.
					mAcceler.start();
				}
				isRecord = false;
				mStopTrack = false;
				mFaceDetector = FaceDetector.createDetector(this, null);
				setViewIsShow(false);
				setFaceDetection(); // 人脸识别
			}
		}
	}

	/**
	 * 重新开启人脸识别
	 */
	public void resetFaceDector() {
		// The running loop picks up this new instance on its next frame, as it reads mFaceDetector
		// once per iteration.
		mFaceDetector = FaceDetector.createDetector(mContext, null);
	}

	/**
	 * 人脸检测
	 */
	public void setFaceDetection() {
		// The loop stops when mStopTrack is set (onPause, back, nod passed), when mFaceDetector
		// is nulled or when a newer loop replaces it in mThread.
		mTimeCount = 0;
		// Each call stores a new thread in mThread, which makes any older loop fail its identity
		// check and end.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Counts frames after the mouth baseline is locked; it is local, so every new loop
				// starts again at 0.
				int i = 0;
				// The frame is copied from index 1 into the index 0 buffer under nv21's lock, and
				// the detector reads only the copy.
				List<Object> list = RecordVideoInterface.getInstance(mContext).getPreviewDate();
				buffer = (byte[]) list.get(0);
				nv21 = (byte[]) list.get(1);
				// A thread that a later setFaceDetection has replaced ends here too.
				while (!mStopTrack && mThread == Thread.currentThread()) {
					if (null == nv21) {
						continue;
					}
					synchronized (nv21) {
						System.arraycopy(nv21, 0, buffer, 0, nv21.length);
					}
					boolean frontCamera = (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId);
					int direction = Accelerometer.getDirection();
					if (frontCamera) {
						// Reflects the direction for the front camera: 1 becomes 3 and 3 becomes
						// 1, while 0 and 2 stay.
						direction = (4 - direction) % 4;
					}
					// The back key, the back button and onDestroy null the detector, which ends
					// the loop here. It is read once, as the main thread may null it meanwhile.
					FaceDetector detector = mFaceDetector;
					if (null == detector) {
						break;
					}
					// The JSON result feeds ParseResult for the face boxes and is parsed again
					// below for the landmarks.
					String result = detector.trackNV21(buffer, PREVIEW_WIDTH, PREVIEW_HEIGHT, isAlign, direction);
					FaceRect[] faceRect = ParseResult.parseResult(result);
					drawRect(frontCamera, faceRect);
					try {
						JSONObject ob = new JSONObject(result);
						String arraystring = ob.optString("face");
						int len = arraystring.length();
						// An empty array "[]" or a missing key (optString gives "") has length two
						// or less, so that frame is skipped.
						if (len > 2) {
							String fieldstring = ob.optString("face");
							JSONArray arrayObject = new JSONArray(fieldstring);
							// Only the first face is used.
							JSONObject ivdata = (JSONObject) arrayObject.get(0);
							JSONObject position = new JSONObject(ivdata.optString("position"));
							JSONObject landmark = new JSONObject(ivdata.optString("landmark"));
							top = position.optInt("top");
							left = position.optInt("left");
							right = position.optInt("right");
							bottom = position.optInt("bottom");
							// A landmark missing from the JSON makes new JSONObject("") throw,
							// which reaches clearDate and restarts the stages.
							Xmouth_left_corner = new JSONObject(landmark.optString("mouth_left_corner")).optInt("x");
							Ymouth_left_corner = new JSONObject(landmark.optString("mouth_left_corner")).optInt("y");
							Xmouth_right_corner = new JSONObject(landmark.optString("mouth_right_corner")).optInt("x");
							Ymouth_right_corner = new JSONObject(landmark.optString("mouth_right_corner")).optInt("y");
							Xmouth_middle = new JSONObject(landmark.optString("mouth_middle")).optInt("x");
							Ymouth_middle = new JSONObject(landmark.optString("mouth_middle")).optInt("y");
							Xmouth_upper_lip_top = new JSONObject(landmark.optString("mouth_upper_lip_top"))
									.optInt("x");
							Ymouth_upper_lip_top = new JSONObject(landmark.optString("mouth_upper_lip_top"))
									.optInt("y");
							Xmouth_lower_lip_bottom = new JSONObject(landmark.optString("mouth_lower_lip_bottom"))
									.optInt("x");
							Ymouth_lower_lip_bottom = new JSONObject(landmark.optString("mouth_lower_lip_bottom"))
									.optInt("y");
							Xnose_bottom = new JSONObject(landmark.optString("nose_bottom")).optInt("x");
							Ynose_bottom = new JSONObject(landmark.optString("nose_bottom")).optInt("y");
							if (!mouse) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (!tv_title.getText().toString().equals("验证成功"))
											tv_title.setText("请张张嘴");
									}
								});
								// Until the delayed message 1 sets end, every frame overwrites the
								// baseline, so it holds the face about 1.5 s after this stage
								// began.
								if (!end) {
									faceDector = true;
									LYmouth_left_corner = Ymouth_left_corner;
									LYmouth_lower_lip_bottom = Ymouth_lower_lip_bottom;
									LYmouth_middle = Ymouth_middle;
									LYmouth_right_corner = Ymouth_right_corner;
									LYmouth_upper_lip_top = Ymouth_upper_lip_top;
									LXmouth_left_corner = Xmouth_left_corner;
									LXnose_bottom = Xnose_bottom;
									Lmouth_width = Ymouth_right_corner - Ymouth_left_corner;
									Lmouth_height = Xmouth_upper_lip_top - Xmouth_lower_lip_bottom;
								}
								faceDector = true;
								delay = true;
								// Sent on every frame of this stage; each message posts another
								// delayed assignment of the same values.
								if (!mouse)
									mHandler.sendEmptyMessage(1);
								if (end) {
									// Skipped while the baselines are zero, as clearDate leaves
									// them.
									if (LYmouth_middle != 0 && LYmouth_upper_lip_top != 0) {
										Log.i("asdf", "" + Lmouth_width + "##" + (Ymouth_right_corner - Ymouth_left_corner) +
												"##" + (Ymouth_right_corner - LYmouth_right_corner) + "##" + Lmouth_height
												+ "##" + (Xmouth_upper_lip_top - Xmouth_lower_lip_bottom));
										// Open mouth: width differs from the reference by more
										// than 4 either way and height grew by more than 5. For
										// reference width 60 and height 20, a frame with width 55
										// and height 27 passes (5 > 4, 7 > 5) and message 5 ends
										// this stage.
										if (((Lmouth_width - (Ymouth_right_corner - Ymouth_left_corner)) > 4
												|| ((Ymouth_right_corner - Ymouth_left_corner) - Lmouth_width) > 4)
												&& (Xmouth_upper_lip_top - Xmouth_lower_lip_bottom - Lmouth_height) > 5) {
											mHandler.sendEmptyMessage(5);
										}
									}
									i++;
									// 每隔20帧更新一次嘴部参考尺寸
									if (i == 20 || i == 40 || i == 60 || i == 80 || i == 100 || i == 120 || i == 140
											|| i == 160 || i == 180 || i == 200) {
										// Frames 20, 40 … 200 refresh the reference so it tracks a
										// recent frame; after frame 200 it stays fixed.
										Lmouth_width = Ymouth_right_corner - Ymouth_left_corner;
										Lmouth_height = Xmouth_upper_lip_top - Xmouth_lower_lip_bottom;
									}
								}
							} else if (!head && mouse) {
								// head turns true only 1.5 s after message 3, so matching frames
								// keep sending 3 until then.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (!tv_title.getText().toString().equals("验证成功"))
											tv_title.setText("请摇摇头");
									}
								});
								// Shake: both mouth corners moved more than 4 along y from the
								// baseline and the upper lip top rose by more than 10.
								if ((Ymouth_left_corner - LYmouth_left_corner > 4 || LYmouth_left_corner - Ymouth_left_corner > 4)
										&& Ymouth_upper_lip_top - LYmouth_upper_lip_top > 10 && (
										Ymouth_right_corner - LYmouth_right_corner > 4 || LYmouth_right_corner
												- Ymouth_right_corner > 4)) {
									mHandler.sendEmptyMessage(3);//摇摇头
								}
							} else if (head && !nose) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (!tv_title.getText().toString().equals("验证成功"))
											tv_title.setText("请点点头");
									}
								});
								// Nod: the nose x fell more than 35 below its baseline; baseline
								// 300 and current 260 gives 40. nose is set here rather than in
								// the handler, so the next frame already leaves this stage.
								if ((LXnose_bottom - Xnose_bottom) > 35) {
									nose = true;
									mHandler.sendEmptyMessage(4);//点点头
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Any failure clears the baselines and stage flags, so the user starts
						// again at the mouth stage.
						clearDate();
					} catch (Exception e) {
						e.printStackTrace();
						clearDate();
					}
				}
			}

			// Rotates each face box using the preview size. A frame with no face sets both status
			// fields to -1, which makes the next onResume reopen the camera.
			private void drawRect(boolean frontCamera, final FaceRect[] mFacesRect) {
				if (null != mFacesRect && mFacesRect.length > 0) {
					if (null != mFacesRect && frontCamera == (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId)) {
						for (FaceRect fr : mFacesRect) {
							fr.bound = FaceUtil.RotateDeg90(fr.bound, PREVIEW_WIDTH, PREVIEW_HEIGHT);
							if (fr.point != null && fr.point.length > 0) {
								try {
									if (isRecord) {
										return;
									}
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						}
					}
				} else {
					clickPowerStatus = -1;
					clickHomeKeyStatus = -1;
				}
			}
		});
		mThread.start();
	}

	/**
	 * Clears only the y baselines; the x baselines and mouth reference stay until the mouth stage
	 * captures new ones.
	 */
	public void clearDate() {
		Log.e("tag", "脸部数据清空");
		LYmouth_left_corner = 0;
		LYmouth_lower_lip_bottom = 0;
		LYmouth_middle = 0;
		LYmouth_right_corner = 0;
		LYmouth_upper_lip_top = 0;
		end = false;
		mouse = false;
		head = false;
		nose = false;
		mStopTrack = false;
	}

	/**
	 * 刷脸完成
	 */
	private void recordComplete() {
		tvTips.setText(shoot_tips_4);
		chronometer.stop();
		initData1();
		stop();
		setViewIsShow(true);
	}

	/**
	 * 设置图标显示
	 *
	 * @param b
	 */
	private void setViewIsShow(boolean b) {
		// true shows the result buttons and hides the timer; false does the reverse.
		chronometer.setVisibility(b == true ? View.GONE : View.VISIBLE);// 设置视频录制图标显示的时间布局
		btnSubmit.setVisibility(b == true ? View.VISIBLE : View.GONE);
		btnTakeAgain.setVisibility(b == true ? View.VISIBLE : View.GONE);
	}

	public void stop() {
		// The timer is cancelled first so no tick posts messages while the recorder and camera are
		// released.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		RecordVideoInterface.getInstance(mContext).stopRecord();
		RecordVideoInterface.getInstance(mContext).releaseRecord();
		RecordVideoInterface.getInstance(mContext).doDestroyCamera();
		RecordVideoInterface.getInstance(mContext).doDestroyCameraInterface();

	}


	/**
	 * 处理检测流程各阶段的消息
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
					case 1:
						// end turns true 1.5 s after the first case-1 message, which locks the
						// mouth baseline.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								faceDector = false;
								delay = true;
								end = true;
							}
						}, 1500);
						break;
					case 2:
						chronometer.start();
						break;
					case 3://摇头
						// 延迟1.5秒后进入点头验证
						new Handler().postDelayed(new Runnable() {
							public void run() {
								head = true;
								mouse = true;
							}
						}, 1500);
						break;
					case 4://点头
						// 延迟1.2秒后允许拍照
						mStopTrack = true;
						tv_title.setText("请把脸部对准扫描框");
						new Handler().postDelayed(new Runnable() {
							public void run() {
								safeToTakePicture = true;
							}
						}, 1200);
						break;
					case 5:
						//监测到张嘴
						mouse = true;
						faceDector = false;
						break;
					case 7:

						new Handler().postDelayed(new Runnable() {
							public void run() {
							}
						}, 1000);

						break;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * 开始计时
	 */
	public void startRecord() {
		clickPowerStatus = 1;
		initData1();

		try {
			mTimeCount = 0;
			mTimer = new Timer();
			// Ticks every 1000 ms starting at once, with mTimeCount equal to the tick number: tick
			// 4 sends message 4, tick 6 message 5 and tick 7 (mRecordMaxTime) message 3. Every
			// tick sends 2, and after tick 7 only 2 is sent.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(2);
					if (mTimeCount == mRecordMaxTime) {
						mHandler.sendEmptyMessage(3);
					} else if (mTimeCount == 4) {
						mHandler.sendEmptyMessage(4);
					}else if(mTimeCount==6){
						mHandler.sendEmptyMessage(5);
					}
					mTimeCount++;
				}
			}, 0, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 整个activity生命周期方法onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Releases recorder and camera but keeps the detector; mStopTrack ends the loop at its
		// next check.
		RecordVideoInterface.getInstance(mContext).stopRecord();
		RecordVideoInterface.getInstance(mContext).releaseRecord();
		RecordVideoInterface.getInstance(mContext).doDestroyCamera();
		// App暂停只关闭传感器
		if (mAcceler != null) {
			mAcceler.stop();
		}
		mStopTrack = true;
	}

	/**
	 * 整个activity生命周期方法onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 释放摄像头
		RecordVideoInterface.getInstance(mContext).doDestroyCamera();
		mStopTrack = true;
		if (null != mFaceDetector) {
			mFaceDetector.destroy();
			mFaceDetector = null;
		}
		// These fields are static, so they are reset here to keep the next instance on its
		// first-entry path.
		clickPowerStatus = 0;
		clickHomeKeyStatus = 0;
		isClickHome = false;
		// Called after the detector is nulled, so a loop still running breaks at its detector
		// check.
		destroyThread();
		if (null != LockWidget.getInstance()) {
			LockWidget.getInstance().StopCountThread();
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_img_back:
				// Same teardown as the back key.
				RecordVideoInterface.getInstance(mContext).doDestroyCamera();
				mStopTrack = true;
				if (null != mFaceDetector) {
					mFaceDetector.destroy();
					mFaceDetector = null;
				}
				finish();
				overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
				break;
			case R.id.ivBack:
				clickPowerStatus = 0;
				clickHomeKeyStatus = 0;
				isClickHome = false;
				// Deletes the recorded file and fully releases camera, recorder, sensor and
				// detector before finishing.
				RecordVideoInterface.getInstance(mContext).delFile();
				stop();
				if (null != mAcceler) {
					mAcceler.stop();
					mAcceler = null;
				}
				if (null != mFaceDetector) {
					mFaceDetector.destroy();
					mFaceDetector = null;
				}
				finish();
				break;
			case R.id.btnTakeAgain:
				surFaceViewPreview.setVisibility(View.VISIBLE);
				RecordVideoInterface.getInstance(mContext).delFile();
				stop();
				if (null != mAcceler) {
					mAcceler.stop();
					mAcceler = null;
				}
				if (null != mFaceDetector) {
					mFaceDetector.destroy();
					mFaceDetector = null;
				}
				tvTips.setText(shoot_tips_1);
				prepareRecord();
				RecordVideoInterface.getInstance(mContext).doOpenCamera(surFaceViewPreview.getSurfaceHolder(), 1);
				RecordVideoInterface.getInstance(mContext).doStartPreview(surFaceViewPreview.getSurfaceHolder(),
						1.333f);
				// stop() and the nulling above leave no sensor or detector, so the else branch
				// always makes new ones.
				if (null != mAcceler && null != mFaceDetector) {
					mAcceler.start();
				} else {
					mAcceler = new Accelerometer(this);
					mAcceler.start();
					mFaceDetector = FaceDetector.createDetector(this, null);
				}
				isRecord = false;
				mStopTrack = false;
				isClickHome = false;
				clickPowerStatus = 0;
				clickHomeKeyStatus = 0;
				setFaceDetection();
				break;
			case R.id.btnSubmit:
				// Only resets flags; detection is not restarted here.
				isRecord = false;
				mStopTrack = false;
				isClickHome = false;
				break;

			default:
				break;
		}
	}

	/**
	 * Returns the first non-loopback address in interface order, which may be IPv4 or IPv6.
	 * Returns null when no such address exists or listing interfaces throws SocketException.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {

		}
		return null;
	}

	/**
	 * 摧毁线程
	 */
	private void destroyThread() {
		try {
			// Only a RUNNABLE thread is interrupted, after the caller sleeps 500 ms. The loop
			// never reads the interrupt flag; nulling mThread in finally is what fails its
			// identity check.
			if (null != mThread && Thread.State.RUNNABLE == mThread.getState()) {
				try {
					Thread.sleep(500);
					mThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mThread = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 restarts detection as a Home-key return does; other codes are ignored.
		switch (requestCode) {
			case 0:
				tvTips.setText(shoot_tips_1);
				prepareRecord();
				if (null != mAcceler && null != mFaceDetector) {
					mAcceler.start();
				} else {
					mAcceler = new Accelerometer(this);
					mAcceler.start();
					mFaceDetector = FaceDetector.createDetector(this, null);
				}
				isRecord = false;
				mStopTrack = false;
				setFaceDetection();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			RecordVideoInterface.getInstance(mContext).doDestroyCamera();
			mStopTrack = true;
			if (null != mFaceDetector) {
				mFaceDetector.destroy();
				mFaceDetector = null;
			}
			finish();
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
			// Returning true consumes the back key, so the default back handling does not also
			// run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
