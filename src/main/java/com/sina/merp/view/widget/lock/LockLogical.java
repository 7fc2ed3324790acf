/*
 * Gesture-code state machine behind LockWidget. Each drawn pattern arrives as a list of point
 * indices through endDraw, which passes it to the current ActionCall. start, reset and the step
 * methods replace that handler to move between setting, confirming, unlocking and checking the old
 * code. The code is stored only as an MD5 of the concatenated indices under LOCK_CODE in shared
 * preferences. The failure count is saved under INPUT_COUNT, and REMAIN_TIME and RUN_TIME are read
 * back to resume a running lockout.
 */
package com.sina.merp.view.widget.lock;

import android.content.SharedPreferences;

import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.MathUtil;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.List;

public class LockLogical {

	private static final String KEY = "LOCK_CODE";
	/**
	 * Stays null until start or reset runs, so an endDraw call before either one throws
	 * NullPointerException.
	 */
	private static ActionCall call = null;
	private static int inputCount = 0;
	/**
	 * Keeps the first pattern's hash between the set step and the confirm step.
	 */
	public static String lastLockcodeMD5 = null;
	public static final String INPUTCOUNT = "INPUT_COUNT";
	public static final String REMAINTIME = "REMAIN_TIME";
	public static final String RUNTIME = "RUN_TIME";
	public static final long firstLockTime = 15000;
	public static final long secondLockTime = 30000;

	private abstract static class ActionCall {
		abstract void call(List<Integer> markList);
	}

	public static boolean hasLockCode() {
		return getLockCodeMD5() != null;
	}

	/**
	 * The indices are joined without separators before hashing; for example, [0,1,2,5] is hashed
	 * as "0125".
	 */
	public static String toMD5(List<Integer> markList) {
		String code = "";
		for (int mark : markList) {
			code += mark;
		}
		return MathUtil.toMD5(code);
	}

	public static void start() {
		if (hasLockCode()) {
			setUnlockStart();
		} else {
			setSetLockStart(false);
		}
	}

	private static void setSetLockStart(boolean again) {
		LockWidget.getInstance().setText(
				again ? "两次输入不一致，请重新绘制" : "请设置新的手势密码");
		call = new ActionCall() {
			@Override
			void call(List<Integer> markList) {
				// An empty draw changes nothing. A draw of fewer than four points shows a toast
				// and stays in this step.
				if(markList.size() == 0)
					return;
				if (markList.size() < 4)
				{
					ToastUtils.show(MerpApplication.getContext(), "手势过短，请重新绘制");
				}
				else
				{
					lastLockcodeMD5 = toMD5(markList);
					setConfirmLock();
				}
			}
		};
	}

	protected static void setConfirmLock() {
		LockWidget.getInstance().setText("请再绘制一次");
		call = new ActionCall() {
			@Override
			void call(List<Integer> markList) {
				if(markList.size() == 0)
					return;
				if (markList.size() < 4)
				{
					ToastUtils.show(MerpApplication.getContext(), "手势过短，请重新绘制");
				}
				else
				{
					String confirmMD5 = toMD5(markList);
					// A match saves the hash and ends the lock. A mismatch goes back to the set
					// step with the retry text, and the next first draw overwrites the stored
					// hash.
					if (lastLockcodeMD5.equals(confirmMD5)) {
						// lock
						saveLockCode(confirmMD5);
						LockController.finishLock();
					} else {
						// two input not same
						ToastUtils.show(MerpApplication.getContext(), "手势设置失败");
						setSetLockStart(true);
					}
				}
			}
		};
	}

	public static void saveLockCode(String confirmMD5) {
		SharedPreferences sp = DataController
				.getSharedPreferences(MerpApplication.getContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY, confirmMD5);
		editor.commit();
	}

	private static void setUnlockStart() {

		SharedPreferences sp = DataController
				.getSharedPreferences(MerpApplication.getContext());
		inputCount = sp.getInt(INPUTCOUNT, 0);
		long curTime = System.currentTimeMillis();
		long lastTime = sp.getLong(RUNTIME, 0);
		long runingTime = curTime - lastTime;
		long remainTime = sp.getLong(REMAINTIME, 0);

		// The remaining wait is the stored remainder minus the time since RUN_TIME. Example: 15000
		// stored and 10000 ms elapsed leaves 5000, so 6 to 8 failures restart inputError(5000).
		long curRemainTime = remainTime - runingTime;
		if (inputCount >= 6 && inputCount <= 8 && curRemainTime > 0 && curRemainTime < firstLockTime) {
			LockWidget.getInstance().inputError(curRemainTime);
		} else if (inputCount > 8 && curRemainTime > 0 && curRemainTime < secondLockTime) {
			LockWidget.getInstance().inputError(curRemainTime);
		} else {
			if (CommonUtils.getShareFingerTouch(MerpApplication.getContext())
					.equals("")) {
				LockWidget.getInstance().setText("请绘制手势以解锁");
			} else {
				LockWidget.getInstance().setText("请使用指纹密码");
			}
		}

		call = new ActionCall() {
			@Override
			void call(List<Integer> markList) {
				if(markList.size() == 0)
					return;
				// A match resets the count to 0. Failures 1 to 5 show the count, 6 to 8 start a 15
				// s lockout, and 9 or more start a 30 s lockout. The count is saved after every
				// attempt.
				if (getLockCodeMD5().equals(toMD5(markList))) {
					// unlock
					inputCount = 0;
					LockController.finishLock();

				} else {
					inputCount++;
					if (inputCount < 6) {
						LockWidget.getInstance().setText(
								"输入错误" + inputCount + "次，重新输入");
					} else if (inputCount >= 6 && inputCount <= 8) {
						LockWidget.getInstance().setText("输入错误");
						LockWidget.getInstance().inputError(firstLockTime);
					} else if (inputCount > 8) {
						LockWidget.getInstance().setText("输入错误");
						LockWidget.getInstance().inputError(secondLockTime);
					}
				}

				SharedPreferences sp = DataController
						.getSharedPreferences(MerpApplication.getContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(INPUTCOUNT, inputCount);
				editor.commit();
			}
		};
	}

	public static void reset() {
		setValidateOld();
	}

	/**
	 * A wrong old code only changes the text. Unlike unlocking, it is not counted and causes no
	 * lockout.
	 */
	private static void setValidateOld() {
		LockWidget.getInstance().setText("请绘制当前手势密码");
		call = new ActionCall() {
			@Override
			void call(List<Integer> markList) {
				if(markList.size() == 0)
					return;
				if (getLockCodeMD5().equals(toMD5(markList))) {
					setSetLockStart(false);
				} else {
					LockWidget.getInstance().setText("密码错误，请重试");
				}
			}
		};
	}

	public static void endDraw(List<Integer> markList) {
		call.call(markList);
	}

	/**
	 * Returns null when no code has been saved; hasLockCode relies on this.
	 */
	public static String getLockCodeMD5() {
		String currentCode = DataController.getSharedPreferences(
				MerpApplication.getContext()).getString(KEY, null);
		return currentCode;
	}

}
