/*
 * Keeps the one-time passcode, a 60-second countdown and a 0-to-1 progress phase in static state,
 * and notifies listeners registered per event. start launches a daemon Timer ticking every 100 ms.
 * Every tenth tick decrements the countdown and posts messages to handler, which recomputes the
 * passcode and updates the text and phase before calling that event's listeners.
 */
package com.sina.merp.vdun.controller;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.sina.merp.MerpApplication;
import com.sina.vdun.internal.bean.SeedInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @category PasscodeRefresher负责动态密码的刷新，以及密码进度条的滚动
 * 
 */
public class PasscodeRefresher {
	
	/** 刷新动态密码 */
	private static final int UPDATE_OTP_CODE = 0;

	/** 倒计时 */
	private static final int COUNT_DOWN = 0x1;

	/** 刷新进度 */
	private static final int UPDATE_PROGRESS = 0x2;
	
	/** 密码发生变化 */
	public static final int EVENT_CHANGE_PASSCODE = 1;
	
	/** 进度计时变化 */
	public static final int EVENT_CHANGE_PHASE = 2;
	
	/** 倒计时变化 */
	public static final int EVENT_CHANGE_COUNTDOWN = 3;
	
	/** 每个计时器step 对应的计时器进度 */
	private static final float PHASE_STEP = 1.0f / 60.0f * 0.1f;
	
	/** 最小计时器单位，即每次计时器刷新0.1s */
	private static final int TIMER_STEP = 100;
	private static Timer mTimer;
	private static int mCountdown;
	private static float mPhase;
	private static String mPasscode = "";
	private static String mLastPasscode = "";
	private static boolean started;
	private static boolean isCreate;
	private static SeedInfo mSeedInfo;
	
	/**
	 * Created on the first addEventListener with one list per EVENT_ constant; any other key has
	 * no list, so event must be one of those three. Duplicates are kept and notified twice.
	 */
	private static SparseArray<List<Listener>> listeners;
	
	/**
	 * 
	 * @category 用于监听PasscodeRefresher(密码刷新器)状态变化的事件监听器
	 *
	 */
	public static abstract class Listener {
		public abstract void onChange();
	}
	
	/**
	 * 
	 * @category 添加PasscodeRefresher状态变化的事件监听器
	 *
	 */
	public static void addEventListener(int event, Listener listener) {
		if (listeners == null) {
			listeners = new SparseArray<List<Listener>>();
			listeners.append(EVENT_CHANGE_PASSCODE, new ArrayList<Listener>());
			listeners.append(EVENT_CHANGE_PHASE, new ArrayList<Listener>());
			listeners.append(EVENT_CHANGE_COUNTDOWN, new ArrayList<Listener>());
		}
		listeners.get(event).add(listener);
	}
	
	public static void removeEventListener(int eventType, Listener targetListener) {
		if (listeners != null) {
			List<Listener> list = listeners.get(eventType);
			
			if (list != null) {
				list.remove(targetListener);
			}
		}
	}
	
	
	private static void handleListeners(int eventType) {
		if (listeners != null) {
			List<Listener> list = listeners.get(eventType);
			
			if (list != null) {
				for (Listener listener : list) {
					listener.onChange();
				}
			}
		}
	}
	
	private static String tvCountdown;
	
	/**
	 * 获取字符串形式的计时器
	 * 
	 * @return 字符串形式的计时器
	 */
	public static String getCountdownStr() {
		return tvCountdown;
	}

	/**
	 * 获取计时器值
	 * 
	 * @return 计时器值
	 */
	public static int getCountdown() {
		return mCountdown;
	}
	
	/**
	 * 获取动态密码
	 * 
	 * @return 动态密码
	 */
	public static String getPasscode() {
		return mPasscode;
	}
	
	/**
	 * 获取进度计时(倒计时的对应百分比)
	 * 
	 * @return 进度计时
	 */
	public static float getPhase() {
		return mPhase;
	}
	
	/**
	 * 实时获取动态密码，密码变化时重置计时
	 * 
	 */
	public static synchronized void setPasscode() {
		mSeedInfo = SeedInfo.getSeedInfo(MerpApplication.getContext());
		try{
		// getOtp also receives isCreate and handler; an exception keeps the previous passcode.
		mPasscode = mSeedInfo.getOtp(isCreate,
						handler);
		}catch(Exception e) {

		}
		// A new code restarts the countdown at 60 and the phase at 0, except right after
		// reSetCountdown, which keeps the running time.
		if (!mLastPasscode.equals(mPasscode)) {
			// 若进行过二次添加则需要保持原来的计时，否则时间重新计时
			if (!reCount) {
				mCountdown = 60;
				mPhase = 0;
			}
			mLastPasscode = mPasscode;
		}
		reCount = false;
		isCreate = false;
	}
	
	/**
	 * 
	 * @Title: start
	 * @Description: 将isCreate标识设置为true，并启动计时器
	 */
	public static void start() {
		isCreate = true;
		mSeedInfo = SeedInfo.getSeedInfo(MerpApplication.getContext());
		// The started flag keeps repeated calls from adding timers; without seed data no timer
		// starts, and a later start retries.
		if (mSeedInfo != null && !started) {
			mTimer = new Timer(true);
			mTimer.schedule(
					new UpdateTask(),
					0, TIMER_STEP);
			started = true;
		}
	}
	
	private static int tickCount = 0;
	// reCount是否二次添加
	private static boolean reCount = false;
	private static synchronized void setCountdown() {
		// Called once per second; e.g. at 1 the countdown reaches 0 and wraps to 60 with the phase
		// reset, and the handler then reads the new value.
		--mCountdown;
		if (mCountdown <= 0) {
			mCountdown = 60;
			mPhase = 0;
		}
		handler.sendEmptyMessage(
				COUNT_DOWN);
		handler.sendEmptyMessage(
				UPDATE_OTP_CODE);
		tickCount = 0;
	}
	
	public static synchronized void reSetCountdown() {
		isCreate = true;
		// reCount makes the following setPasscode keep the current countdown even if the code
		// changes.
		reCount = true;
		handler.sendEmptyMessage(
				UPDATE_OTP_CODE);
		tickCount = 0;
	}
	

    // 匿名内部类，用来处理主线程刷新
    private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_OTP_CODE:
				setPasscode();
				handleListeners(EVENT_CHANGE_PASSCODE);
				break;
			case UPDATE_PROGRESS:
				synchronized (PasscodeRefresher.class) {
				// Adds 1/60 each second, so the phase goes 0, 0.0167 and so on, and wraps to 0 on
				// reaching 1 after 60 posts.
				mPhase = mPhase + 0.016666668f;
				if (mPhase >= 1) {
					mPhase = 0;
				}
				}
				handleListeners(EVENT_CHANGE_PHASE);
				break;
			case COUNT_DOWN:
				tvCountdown = mCountdown+"";
				handleListeners(EVENT_CHANGE_COUNTDOWN);
				break;
			// arg1 is taken as the remaining seconds; the phase is derived from it and the text is
			// zero-padded, e.g. 5 gives 05 and a phase of 1 - 5/60 ≈ 0.917. No listeners are
			// called.
			case 100:
				synchronized (PasscodeRefresher.class) {
				mCountdown = msg.arg1;
				mPhase = 1 - mCountdown / 60f;
		    	if (((mCountdown+"").length() == 1)) {
		    		tvCountdown = "0"+mCountdown;
		    	} else {
		    		tvCountdown = mCountdown+"";
		    	}
				}
				
			}
		};
    };
	/**
	 * 
	 * 用于更新计时器
	 *
	 */
	private static final class UpdateTask extends TimerTask {

		@Override
		public void run() {
			synchronized (PasscodeRefresher.class) {
			++tickCount;
			// tickCount为计数变量，每10次(TIMER_STEP * 10 = 1s)进入一次setCountdown
			if (tickCount >= 10) {
				setCountdown();
				// Progress is posted after the countdown and passcode messages, so the handler
				// processes those first.
				handler.sendEmptyMessage(UPDATE_PROGRESS);
			}
			}
		}
	}
	
	
}
