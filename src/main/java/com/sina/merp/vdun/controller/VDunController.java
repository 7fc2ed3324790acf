/*
 * Drives the device-binding and sign-in flow through static methods and shared static state. check
 * runs CheckController, which either leads into binding (restartView shows BindPhoneFragment in
 * BindActivity) or straight to loginIM. Each binding step sends one request with the token and
 * phone left by the previous step, stores the returned token, and swaps the fragment shown by the
 * top activity. A finished bind calls bindOver, which runs loginIM, then Login to the chat server,
 * CheckNotice one second later, and finally toMain, which opens Entrance and finishes the current
 * activity.
 */
package com.sina.merp.vdun.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.provider.MyProvider;
import com.sina.merp.request.request.ApprRequest;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.fragment.bind.BindConfirmPinMailCode;
import com.sina.merp.view.fragment.bind.BindConfirmPinMsgCode;
import com.sina.merp.view.fragment.bind.BindPhoneFragment;
import com.sina.merp.view.fragment.bind.BindResetStaticCode;
import com.sina.merp.view.fragment.bind.ConfirmMsgFragment;
import com.sina.merp.view.fragment.bind.ConfirmStaticFragment;
import com.sina.merp.view.fragment.bind.MeResetStaticCode;
import com.sina.merp.view.fragment.bind.SetInitialPswFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.utils.ctrl.CheckController;
import com.sina.vdun.utils.ctrl.bind.BindConfirmMailCode;
import com.sina.vdun.utils.ctrl.bind.BindConfirmMsgCode;
import com.sina.vdun.utils.ctrl.bind.BindConfirmStaticCode;
import com.sina.vdun.utils.ctrl.bind.BindPhone;
import com.sina.vdun.utils.encry.MD5;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.DbManager;

@SuppressWarnings("unused")
public class VDunController {

	/**
	 * Replaced on each check call; the static reference keeps the latest CheckController reachable
	 * after check returns.
	 */
	private static CheckController checker;
	/**
	 * Message codes handled by mHandler: CONFIRM_SUCCESS shows the bind-success toast,
	 * RESET_SUCCESS the reset-success toast.
	 */
	private static final int CONFIRM_SUCCESS = 1;
	private static final int RESET_SUCCESS = 2;
	private static DbManager.DaoConfig daoConfig = null;

	/**
	 * callBind sends the user into binding, call skips straight to the chat login.
	 * PasscodeRefresher.start runs right away without waiting for either callback, and toMain
	 * starts it again later.
	 */
	public static void check(Context context){
		checker = new CheckController(context);
		checker.check(new CheckController.Callback() {
			@Override
			public void callBind() {
				startBind();
			}
			@Override
			public void call() {
				loginIM();
			}
		});
		PasscodeRefresher.start();
	}


	protected static void startBind() {
		restartView();
	}

	/**
	 * Entry point once binding succeeds; confirmStatic and the reset methods call it after queuing
	 * their success toast.
	 */
	public static void bindOver() {
		loginIM();
	}

	/**
	 * Gets the chat password before Login: a non-empty stored password is used as is, otherwise it
	 * is fetched from merp/getUserInfoForHuanxin, the first array element's pwd is stored, and
	 * Login follows. A parse failure, request failure or any thrown exception skips the chat login
	 * and goes to toMain. Nothing happens when there is no top activity.
	 */
	private static void loginIM() {
		final Activity aty = AppManager.create().topActivity();
		if (aty != null) {
			try {
				String pwd = CommonUtils.getSharePassword(aty);
				if (pwd==null||pwd.equals("")) {
					TreeMap<String, String> params = new TreeMap<String, String>();
					params.put("username", getEmail(MerpApplication.getContext()));
					// If the user is not bound, VDunNetController calls only calFinally, which is
					// empty here, so neither Login nor toMain runs on that path.
					new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getUserInfoForHuanxin", params, new VDunNetController.Callback() {

						@Override
						public void call(String data) {

							String info = data.toString();
							try {
								JSONArray result = new JSONArray(info);
								// optString returns an empty string when pwd is absent, so an
								// empty password can be stored and passed to Login.
								String password = result.getJSONObject(0).optString("pwd");
								CommonUtils.setSharePassword(aty,password);
								Login();
							} catch (JSONException e) {
								toMain(aty);
							}
						}

						@Override
						public void callFailed(int nStatus, String msg) {
							toMain(aty);
						}

						@Override
						public void calFinally() {

						}
					});

				}else {
					Login();
				}
			} catch (Exception e) {
				toMain(aty);
			}
		}


	}

	/**
	 * Logs in with the stored numeric id and password, then schedules CheckNotice one second later
	 * independently of the login callbacks, so the app moves on to the main screen whether or not
	 * the chat login has finished or succeeded.
	 */
	private static void Login() {
			//调用sdk登陆方法登陆聊天服务器
			final Activity aty = AppManager.create().topActivity();
			final String userId = CommonUtils.getShareNumId(MerpApplication.getContext());
			final String password = CommonUtils.getSharePassword(MerpApplication.getContext());
			EMClient.getInstance().login(userId, password, new EMCallBack() {

				@Override
				public void onSuccess() {
					// 加载所有本地群和会话
					MerpApplication.getInstance().setUserName(userId);
					MerpApplication.getInstance().setPassword(password);

					try {
						// The joined-group list is fetched on a separate thread because the call
						// is synchronous; local groups and conversations are loaded on the
						// callback thread meanwhile.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// 同步获取当前的groups
									EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
								} catch (HyphenateException e) {
									e.printStackTrace();
								}
							}
						}).start();
						EMClient.getInstance().groupManager().loadAllGroups();
						EMClient.getInstance().chatManager().loadAllConversations();
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {
					// Clearing the stored password makes the next loginIM fetch a fresh one from
					// the server instead of reusing the rejected one.
					if (code == EMError.INVALID_PASSWORD) {
						CommonUtils.setSharePassword(MerpApplication.getContext(),"");
					}
					// Code 200 is handled exactly like onSuccess: the credentials are stored and
					// groups and conversations loaded.
					if (code == 200) {
						MerpApplication.getInstance().setUserName(userId);
						MerpApplication.getInstance().setPassword(password);
						try {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// 同步获取当前的groups
										EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
									} catch (HyphenateException e) {
										e.printStackTrace();
									}
								}
							}).start();
							EMClient.getInstance().groupManager().loadAllGroups();
							EMClient.getInstance().chatManager().loadAllConversations();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			});
			// new Handler() uses the looper of the thread calling Login.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CheckNotice();
				}
			}, 1000);
	}

	/**
	 * Caches the raw notice response through setShareNotice; on failure the cache is set to an
	 * empty string so no earlier notice remains. Both outcomes continue to toMain when a top
	 * activity was captured.
	 */
	private static void CheckNotice() {

		final Activity aty = AppManager.create().topActivity();
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("username", getEmail(MerpApplication.getContext()));
		new VDunNetController(MerpApplication.getContext()).sendRequest("merp/homenotice", params, new VDunNetController.Callback() {

			@Override
			public void call(String data) {

				String info = data.toString();
				CommonUtils.setShareNotice(MerpApplication.getContext(), info);
				if (aty != null) {
					toMain(aty);
				}
			}

			@Override
			public void callFailed(int nStatus, String msg) {
				CommonUtils.setShareNotice(MerpApplication.getContext(), "");
				if (aty != null) {
					toMain(aty);
				}
			}

			@Override
			public void calFinally() {

			}
		});
	}

	/**
	 * Records the email, numeric id, current time in milliseconds and a validation hash in
	 * MyProvider, by insert followed by update with the same values; any provider error is
	 * swallowed so navigation still proceeds.
	 */
	private static void toMain(Activity aty){
		try {
			ContentValues values=new ContentValues();
			values.put("email", VDunController.getEmail(MerpApplication.getContext()));
			values.put("eno", CommonUtils.getShareNumId(MerpApplication.getContext()));
			values.put("date", String.valueOf(System.currentTimeMillis()));
			values.put("validate", MD5.hexdigest("YOUR_VALIDATE_KEY"));
			Uri uri=MyProvider.URL;
			aty.getContentResolver().insert(uri, values);
			uri=MyProvider.URL;
			aty.getContentResolver().update(uri, values, null, null);

		}catch (Exception ex){

		}
		// A launch URI whose query string starts with http is saved as the start-up web address.
		Intent intent=aty.getIntent();
		Uri uri=intent.getData();
		if (uri!=null&&uri.getQuery()!=null&&uri.getQuery().startsWith("http")){
			CommonUtils.setStartAppWebUrl(MerpApplication.getContext(), uri.getQuery());
		}
		// The lock, passcode refresher and approval request start before Entrance opens; finishing
		// the current activity keeps it out of the back stack.
		LockController.startLock();
		PasscodeRefresher.start();
		ApprRequest.doSendRequest(MerpApplication.getContext());
		Intent intent1 = new Intent(aty, Entrance.class);
		aty.startActivity(intent1);
		aty.finish();
	}

	/**
	 * If BindActivity is already on top, only its fragment is reset to BindPhoneFragment;
	 * otherwise BindActivity is started and the current activity finished. Every step's
	 * callRestart comes here, so binding restarts from phone entry.
	 */
	public static void restartView(){
		Activity aty = AppManager.create().topActivity();
		if (aty instanceof BindActivity){
			changeFragment(new BindPhoneFragment());
		}else {
			Intent intent=new Intent(aty, BindActivity.class);
			aty.startActivity(intent);
			aty.finish();
		}
	}

	/**
	 * Shared binding state: each step reads token and phone for its request and overwrites token
	 * with the one returned, so steps must run in order starting with bindPhone.
	 */
	public static String token;
	public static String phone;
	public static String mail;

	/**
	 * On success stores token and phone, opens ConfirmMsgFragment carrying is_vp, and re-enables
	 * the phone fragment's button. On error the message goes to ViewHandler as PHONE_MESSAGE_VIEW
	 * rather than a toast.
	 */
	public static void bindPhone(String phoneNum){
		new BindPhone(MerpApplication.getContext()).sendPhone(phoneNum, new BindPhone.Callback() {
			@Override
			public void call(String token, String phone, String is_vp) {
				VDunController.token = token;
				VDunController.phone = phone;
				Bundle bundle = new Bundle();
				bundle.putString("is_vp",is_vp);
				changeFragmentWithParam(new ConfirmMsgFragment(),bundle);
				if (BindPhoneFragment.mBtn != null) {
					BindPhoneFragment.mBtn.setClickable(true);
				}
			}

			@Override
			public void errorCall(String token, String phone, int status, String error) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("msg",error);
				msg.setData(bundle);
				msg.what = ViewHandler.PHONE_MESSAGE_VIEW;
				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	/**
	 * Resends the SMS to the phone stored by bindPhone, refreshing token and phone before calling
	 * back; errors become a toast posted through mHandler.
	 */
	public static void resendMsg(final Callback callback){
		new BindPhone(MerpApplication.getContext()).sendPhone(phone, new BindPhone.Callback() {
			@Override
			public void call(String token, String phone, String is_vp) {
				VDunController.token = token;
				VDunController.phone = phone;
				callback.call();
			}

			@Override
			public void errorCall(String token, String phone, int status, final String msg) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(MerpApplication.getContext(), msg);
					}
				});
			}
		});
	}

	/**
	 * Verifies the SMS code and keeps it in msgCode for the mail resend methods. call always leads
	 * to ConfirmStaticFragment; callSetStatic leads there only when is_vp is "1", otherwise to
	 * SetInitialPswFragment with new=true. Example: is_vp "0" with callSetStatic opens
	 * SetInitialPswFragment.
	 */
	public static void confirmMsg(final String code,final String is_vp){
		new BindConfirmMsgCode(MerpApplication.getContext(),token,phone).sendPhoneConfirm(code, new BindConfirmMsgCode.Callback() {
			@Override
			public void call(String token, String mail) {
				msgCode = code;
				VDunController.token = token;
				VDunController.mail = mail;
				Bundle bundle = new Bundle();
				bundle.putString("is_vp",is_vp);
				changeFragmentWithParam(new ConfirmStaticFragment(),bundle);
			}

			@Override
			public void callSetStatic(String token, String mail) {
				if (is_vp.equals("1")){
					msgCode = code;
					VDunController.token = token;
					VDunController.mail = mail;
					Bundle bundle = new Bundle();
					bundle.putString("is_vp",is_vp);
					changeFragmentWithParam(new ConfirmStaticFragment(),bundle);
				}else {
					msgCode = code;
					VDunController.token = token;
					VDunController.mail = mail;
					Bundle bundle = new Bundle();
					bundle.putString("new","true");
					changeFragmentWithParam(new SetInitialPswFragment(),bundle);
				}
			}

			@Override
			public void callRestart() {
				restartView();
			}
		});
	}

	/**
	 * SMS code accepted by confirmMsg; resendMail and resendPinMail submit it again to trigger
	 * another mail.
	 */
	public static String msgCode;
	/**
	 * Resending repeats the SMS confirmation with msgCode; the callSetStatic outcome is ignored
	 * here, so callback runs only on call.
	 */
	public static void resendMail(final Callback callback){
		new BindConfirmMsgCode(MerpApplication.getContext(),token,phone).sendPhoneConfirm(msgCode, new BindConfirmMsgCode.Callback() {
			@Override
			public void callSetStatic(String token, String mail) {

			}

			@Override
			public void call(String token, String mail) {
				VDunController.token = token;
				VDunController.mail = mail;
				callback.call();
			}

			@Override
			public void callRestart() {
				restartView();
			}
		});
	}

	public static void resendPinMail(final Callback callback){
		new BindConfirmPinMsgCode(MerpApplication.getContext(),token,phone).sendPhonePinConfirm(msgCode, new BindConfirmPinMsgCode.Callback() {

			@Override
			public void call(String token, String mail) {
				VDunController.token = token;
				VDunController.mail = mail;
				callback.call();
			}

			@Override
			public void callRestart() {
				restartView();
			}
		});
	}

	/**
	 * callSetStatic opens SetInitialPswFragment and callCheckStatic opens ConfirmStaticFragment,
	 * each after storing the new token.
	 */
	public static void confirmMail(String code){
		new BindConfirmMailCode(MerpApplication.getContext(),token,phone).sendMailConfirm(code, new BindConfirmMailCode.Callback() {
			@Override
			public void callSetStatic(String token) {
				VDunController.token = token;
				changeFragment(new SetInitialPswFragment());
			}

			@Override
			public void callRestart() {
				restartView();
			}

			@Override
			public void callCheckStatic(String token) {
				VDunController.token = token;
				changeFragment(new ConfirmStaticFragment());
			}
		});
	}

	/**
	 * Unlike confirmMail, both callSetStatic and callCheckStatic open SetInitialPswFragment.
	 */
	public static void confirmPinMailPwd(String code){
		new BindConfirmPinMailCode(MerpApplication.getContext(),token,phone).sendMailPinConfirm(code, new BindConfirmPinMailCode.Callback(){
			@Override
			public void callSetStatic(String token) {
				VDunController.token = token;
				changeFragment(new SetInitialPswFragment());
			}

			@Override
			public void callRestart() {
				restartView();
			}

			@Override
			public void callCheckStatic(String token) {
				VDunController.token = token;
				changeFragment(new SetInitialPswFragment());
			}
		});
	}

	/**
	 * Final binding step: on success queues the bind-success toast and continues with bindOver
	 * into chat login and the main screen.
	 */
	public static void confirmStatic(String code){
		new BindConfirmStaticCode(MerpApplication.getContext(),token,phone).sendStaticConfirm(code, new BindConfirmStaticCode.Callback() {
			@Override
			public void callRestart() {
				restartView();
			}

			@Override
			public void call() {
				mHandler.obtainMessage(CONFIRM_SUCCESS).sendToTarget();
				bindOver();
			}
		});
	}

	/**
	 * BindActivity in the stack marks a reset during binding, which then finishes like
	 * confirmStatic; otherwise the reset-success toast is shown and the top activity closes with
	 * the slide-to-right animation.
	 */
	public static void resetStatic(String code){
		new BindResetStaticCode(MerpApplication.getContext(),token,phone).sendStaticConfirm(code, new BindResetStaticCode.Callback() {
			@Override
			public void callRestart() {
				restartView();
			}

			@Override
			public void call() {
				Activity aty = AppManager.create().findActivity(BindActivity.class);
				if (aty != null){
					mHandler.obtainMessage(CONFIRM_SUCCESS).sendToTarget();
					bindOver();
				}else {
					mHandler.obtainMessage(RESET_SUCCESS).sendToTarget();
					Activity _aty = AppManager.create().topActivity();
					_aty.finish();
					_aty.overridePendingTransition(R.anim.in_from_left_normal,R.anim.out_to_right_normal);
				}
			}
		});
	}

	/**
	 * Same branching as resetStatic, but the request goes through MeResetStaticCode.
	 */
	public static void resetMeStatic(String code){
		new MeResetStaticCode(MerpApplication.getContext(),token,phone).sendStaticConfirm(code, new MeResetStaticCode.Callback() {
			@Override
			public void callRestart() {
				restartView();
			}

			@Override
			public void call() {
				Activity aty = AppManager.create().findActivity(BindActivity.class);
				if (aty != null){
					mHandler.obtainMessage(CONFIRM_SUCCESS).sendToTarget();
					bindOver();
				}else {
					mHandler.obtainMessage(RESET_SUCCESS).sendToTarget();
					Activity _aty = AppManager.create().topActivity();
					_aty.finish();
					_aty.overridePendingTransition(R.anim.in_from_left_normal,R.anim.out_to_right_normal);
				}
			}
		});
	}

	/**
	 * Returns the bound mail from BindInfo, or null without a bind record; getUsername and the
	 * password and notice requests use it.
	 */
	public static String getEmail(Context context){
		BindInfo bindInfo = BindInfo.getBindInfo(context);
		if (bindInfo != null)
			return bindInfo.mail;
		else
			return null;
	}

	public static void sendRequest(String url, Callback callback) {
	}

	/**
	 * Shows the toast for CONFIRM_SUCCESS or RESET_SUCCESS and reports every message as handled,
	 * unknown codes included.
	 */
	static Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case CONFIRM_SUCCESS:
					ToastUtils.show(MerpApplication.getContext(), "绑定成功");
					break;
				case RESET_SUCCESS:
					ToastUtils.show(MerpApplication.getContext(), "重置成功");
					break;
			}
			return true;
		}
	});

	private static String userId;
	private static String email;
	/**
	 * Like getEmail, returns null without a bind record.
	 */
	public static String getPhoneNum(Context context){
		BindInfo bindInfo = BindInfo.getBindInfo(context);
		if (bindInfo != null)
			return bindInfo.phone;
		else
			return null;
	}

	public static String getUsername(Context context){
		String mail = getEmail(context);
		String userName = null;
		if(mail != null){
			try {
				userName = mail.split("@")[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userName;
	}

	public static abstract class RequestCallback {
		public abstract void call();
	}

	public static abstract class Callback {
		public abstract void call();
	}


	/**
	 * Swaps the fragment in BindActivity or SimpleBackActivity; with any other top activity the
	 * call does nothing.
	 */
	private static void changeFragment(TitleBarFragment chgFragment){
		Activity aty = AppManager.create().topActivity();
		if (aty instanceof BindActivity){
			((BindActivity)aty).changeFragment(chgFragment);
		}else if(aty instanceof SimpleBackActivity){
			((SimpleBackActivity)aty).changeFragment(chgFragment);
		}
	}

	/**
	 * Only BindActivity receives a fragment with arguments; other top activities ignore the call.
	 */
	private static void changeFragmentWithParam(TitleBarFragment chgFragment,Bundle bundle){
		Activity aty = AppManager.create().topActivity();
		if (aty instanceof BindActivity) {
			((BindActivity) aty).changeFragmentWithParam(chgFragment, bundle);
		}
	}

	/**
	 * Requests focus at once, then, unless the window already uses SOFT_INPUT_STATE_VISIBLE, waits
	 * 500 ms on a background thread and asks InputMethodManager to show the keyboard with flag 1,
	 * SHOW_IMPLICIT.
	 */
	public static void showTextSoftInput(final View view) {
		view.requestFocus();
		WindowManager.LayoutParams params=  AppManager.create().topActivity().getWindow().getAttributes();
		if (params.softInputMode!=WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					InputMethodManager imm = (InputMethodManager)
							MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 1);
				}
			}).start();
		}
	}

}
