/*
 * Verifies the stored seed with the server at startup and reports the outcome through Callback.
 * check loads the seed and, when online, refreshes the access token before calling checkTime.
 * checkTime's checkAlive reply stores eno, vuser and the phone-to-server clock offset, then
 * checkVdun chooses call or callBind. checkVdun also starts getEnviroment, which saves environment
 * type and theme settings without being awaited. The PIN methods report through
 * CheckStaticCallback, while check must set the seed and callback fields before checkTime or
 * checkVdun run.
 */
package com.sina.vdun.utils.ctrl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.entities.Env;
import com.sina.merp.entities.EnvDB;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.widget.web.logical.NetworkChecker;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.bean.TokenInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckController {
	private Context context;
	/**
	 * Read in check. A null value makes checkVdun choose callBind over call.
	 */
	private SeedInfo seed;
	private Callback callback;
	private CheckStaticCallback checkStaticCallback;
	/**
	 * call is invoked for a status-0 PIN check. callFailed is invoked for any other status, an
	 * unparsable reply or a failed request.
	 */
	public static abstract class CheckStaticCallback {
		public abstract void call();
		
		public abstract void callFailed();
	}
	
	/**
	 * call is invoked when a seed exists. callBind is invoked when none exists, or when checkAlive
	 * returns status 10001 or 10002 after the stored binding was cleared.
	 */
	public static abstract class Callback {
		public abstract void call();
		
		public abstract void callBind();
	}

	public CheckController(Context context) {
		this.context = context;
		
	}
	
	public void check(Callback callback) {
		this.callback = callback;
		seed = SeedInfo.getSeedInfo(context);
		if (seed != null) {
			// The refresh outcome does not matter, since both branches go on to checkTime;
			// offline, the refresh is skipped.
			if (NetworkUtil.isNetWorking(context)) {
				VDunAuthSession.getInstance(context).getAuthAccessToken(context,
						new VDunAuthSession.RefreshTokenHandler() {

							@Override
							public void onSuccess() {
								checkTime();
							}

							@Override
							public void onFailure() {
								checkTime();
							}
						});				
			} else {
				checkTime();
			}
		} else {	
			Log.i("info", "postDelayed");
			// With no seed there is nothing to verify, so after 500 ms checkVdun ends in callBind.
			// new Handler() attaches to the calling thread's Looper, so check must run on a thread
			// that has one.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					checkVdun();					
				}
			}, 500);
			
		}		
	}
	
	public void checkTime() {
		// An empty pin makes this a plain liveness check. Every outcome ends in checkVdun except
		// status 10001/10002, which calls callBind directly, and the no-network failure, which
		// invokes neither callback method.
		VDunAPI.getInstance(context).checkAlive("", new ResponseHandler(context) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = new String(responseBody);			
				try {
					NetInfo info = NetInfo.create(new JSONObject(res));
					if (info.status == 0) {
						// Status 0 resets the static-password-changed flag to "0"; status 10003
						// sets it to "1".
						CommonUtils.setShareStaticPwdChanged(MerpApplication.getContext(),"0");
						if (!TextUtils.isEmpty(info.data)) {
							
							JSONObject jo = new JSONObject(info.data);
							//获取eno
							String userId = jo.optString("eno");
							CommonUtils.setShareNumId(MerpApplication.getContext(),userId);
							//保存vuser
							String vuser = jo.optString("vuser");
							CommonUtils.setShareEmail(MerpApplication.getContext(),vuser);						
							
							// getLong throws if "time" is missing; the catch below then goes on
							// with checkVdun.
							long serverTime = jo.getLong("time");
							/**
							 * 客户端和服务端时间差(即手机时间和服务器时间的差)
							 */
							long timeOffset = System.currentTimeMillis() - serverTime * 1000;
							// Server time is in seconds and the phone clock in milliseconds. A
							// phone at 5,000,000 ms and a server at 4,990 s give 5,000,000 -
							// 4,990,000 = 10,000 ms, so the phone runs 10 s ahead.
							SeedInfo.updateSeedTime(timeOffset, context);						
							checkVdun();
						} else {
							checkVdun();
						}
						
					} else if (info.status == 10801) {
						//// 请设置手机时间正确
						ToastUtils.show(context, "请调整手机时间为网络上的时间！");
						checkVdun();
						
					} else if(info.status == 10001 || info.status == 10002) {
						// Clearing binding, seed and token means the next check finds no seed.
						// This branch skips checkVdun and so never starts getEnviroment.
						BindInfo.clearBindInfo(context);
						SeedInfo.clearSeedInfo(context);		
						TokenInfo.clear(context);
						callback.callBind();
						
					} else if(info.status == 10003) {
						CommonUtils.setShareStaticPwdChanged(MerpApplication.getContext(),"1");
						checkVdun();
						
					}else {
						checkVdun();				
					}
				} catch (Exception e) {
					e.printStackTrace();
					checkVdun();
				}							
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				//记录请求接口后台异常头信息
				CommonUtils.saveIp("checkAlive");	
				//	run network checker
				boolean networkState = NetworkChecker.isNetworkAvaliable();
				// Without network, the top activity is replaced by Entrance with a slide animation
				// and the flow stops. With network, the toast depends on Wi-Fi, and checkVdun
				// still runs.
				if (!networkState) {
					ToastUtils.show(MerpApplication.getContext(), "操作失败,请检查网络连接");
					Activity aty = AppManager.create().topActivity();
					if (aty != null) {
						Intent intent = new Intent();
						intent.setClass( aty, Entrance.class);
						aty.startActivity( intent );
						aty.finish();
						aty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
					}
				} else{
					Log.i("info", "checkAlive"+statusCode);
					if (!NetworkUtil.isWifi(MerpApplication.getContext())) {
						ToastUtils.show(MerpApplication.getContext(), "网络异常,请稍后再试");	
					} else {
						ToastUtils.show(MerpApplication.getContext(), "网络异常,请尝试切换4g/3g网络重试");
					}
					checkVdun();					
				}	
			}
		});		
	}
	
	public void checkStaticPwd(String pin, final CheckStaticCallback checkStaticCallback) {		
		this.checkStaticCallback = checkStaticCallback;
		VDunAPI.getInstance(context).checkAlive(pin, new ResponseHandler(context) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = new String(responseBody);	
				try {
					NetInfo info = NetInfo.create(new JSONObject(res));
					// data is parsed before status is checked, so a reply whose data is not a JSON
					// object reaches callFailed through the catch even with status 0. eno and
					// vuser are saved whatever the status.
					JSONObject jo = new JSONObject(info.data);
					//获取eno
					String userId = jo.optString("eno");
					CommonUtils.setShareNumId(MerpApplication.getContext(),userId);
					//保存vuser
					String vuser = jo.optString("vuser");
					CommonUtils.setShareEmail(MerpApplication.getContext(),vuser);	
					if (info.status == 0) {
						CommonUtils.setShareStaticPwdChanged(MerpApplication.getContext(),"0");
						checkStaticCallback.call();
					} else {
						checkStaticCallback.callFailed();
						
					}
				} catch (Exception e) {
					
					e.printStackTrace();
					checkStaticCallback.callFailed();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				checkStaticCallback.callFailed();
				CommonUtils.saveIp("checkStaticPwd");		
			}
		});		
	}
	
	/**
	 * 验证Vp静态密码
	 */
	public void checkVpStaticPwd(String pin, final CheckStaticCallback checkStaticCallback) {		
		this.checkStaticCallback = checkStaticCallback;
		VDunAPI.getInstance(context).checkVpAlive(pin, new ResponseHandler(context) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = new String(responseBody);	
				try {
					NetInfo info = NetInfo.create(new JSONObject(res));
					if(info.status == 0) {
						// The returned pin is decrypted with a NetSeedEncrypt keyed by the current
						// access token. It is kept only when getIsVp is "1", and an empty or
						// absent pin is skipped.
						NetSeedEncrypt dec = new NetSeedEncrypt(VDunAuthSession.getInstance(context).getAccessToken().getAccessToken());
						JSONObject jo = new JSONObject(info.data);
						
						//获取eno
						String userId = jo.optString("eno");
						CommonUtils.setShareNumId(MerpApplication.getContext(),userId);
						//保存vuser
						String vuser = jo.optString("vuser");
						CommonUtils.setShareEmail(MerpApplication.getContext(),vuser);	
						String fpin = jo.optString("pin","");
						if(!fpin.equals("")) {
							if(CommonUtils.getIsVp(MerpApplication.getContext()).equals("1")) {
								fpin = dec.getDecString(fpin);
								BindInfo.keepPin(MerpApplication.getContext(), fpin);
							}
						}
						CommonUtils.setShareStaticPwdChanged(MerpApplication.getContext(),"0");
						checkStaticCallback.call();
					}else {
						checkStaticCallback.callFailed();
					}
				} catch (Exception e) {		
					e.printStackTrace();
					checkStaticCallback.callFailed();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				checkStaticCallback.callFailed();
				CommonUtils.saveIp("checkVpStaticPwd");		
			}
		});		
	}
	
	/**
	 * getEnviroment only starts an asynchronous request, so call or callBind runs before the
	 * environment settings are stored.
	 */
	private void checkVdun() {
		getEnviroment();
		Log.i("info", "checkVdun");
		if (seed != null) {		
			callback.call();
		} else {
			callback.callBind();
		}
	}
	
	//得到环境变量参数
	private static void getEnviroment() {
		Context context = MerpApplication.getContext();
	    AppManager.create ().topActivity ();
	    // The TreeMap keeps the parameters sorted by key. ssn is the eno that checkTime stored.
	    TreeMap< String, String > map = new TreeMap<String, String>();
	    map .put("username", VDunController.getEmail(MerpApplication.getContext()));
	    map .put( "ssn", CommonUtils.getShareNumId(MerpApplication.getContext()) );
	    new VDunNetController( context ).sendRequest("merp/environment_get", map, new VDunNetController.Callback() {
	        @Override
	        public void call(String data) {
			    String info = data.toString();
				try {
					JSONObject jsonObject = new JSONObject(info);
					
					// "2" and "3" set the display type. Any other value leaves ConfigHelper.type
					// unchanged but is still stored as the Env type.
					String type = jsonObject.optString("androidEnvironment");
					if(type.equals("2")) {
						ConfigHelper.type = "正式";
					}else if(type.equals("3")){
						ConfigHelper.type = "测试";
					}
					//弹窗url
					String url = jsonObject.optString("popUpUrl");
					Log.e("popUpUrl:", url);
					CommonUtils.setSharePopUpUrl(MerpApplication.getContext(),url);
					//换肤活动
					String themeBegin = jsonObject.optString("themeBegin");
					String themeEnd = jsonObject.optString("themeEnd");
					String themeCode = jsonObject.optString("themeCode");
					// optString gives an empty string for an absent key, and that is what
					// getDateTime then receives.
					CommonUtils.setShareThemeBeginTime(MerpApplication.getContext(),CommonUtils.getDateTime(themeBegin));
					CommonUtils.setShareThemeEndTime(MerpApplication.getContext(),CommonUtils.getDateTime(themeEnd));
					CommonUtils.setShareThemeCode(MerpApplication.getContext(),themeCode);
					Env env =new Env();
					env.setId("1");
					env.setType(type);
					EnvDB.AddEnv(env);
					ConfigHelper.setEnv();
					
				} catch (JSONException e) {
					// An unparsable reply falls back to theme code "-1" and environment type "2",
					// the same values callFailed writes.
					CommonUtils.setShareThemeCode(MerpApplication.getContext(),"-1");
					Env env =new Env();
					env.setId("1");
					env.setType("2");
					EnvDB.AddEnv(env);
					ConfigHelper.type ="正式";
					ConfigHelper.setEnv();
					e.printStackTrace();
				}
	        }

	        @Override
	        public void callFailed(int nStatus, String msg) {
	        	CommonUtils.setShareThemeCode(MerpApplication.getContext(),"-1");
	        	Env env =new Env();
				env.setId("1");
				env.setType("2");
				EnvDB.AddEnv(env);
				ConfigHelper.setEnv();
				ConfigHelper.type = "正式";
	        }

	        @Override
	        public void calFinally() {
	        }
	    });
	}
}
