/*
 * Draws a full-screen 3x3 gesture-lock grid and runs a change-pattern flow on it: check the
 * current pattern, take a new one, then confirm it. Touch moves inside the grid add node indices
 * to markList, and onDraw renders the connecting path and highlighted nodes from that list. On
 * lift, markList is passed to whichever LockCall is currently in call. Each step swaps in the next
 * LockCall and updates the prompt text.
 */
package com.sina.merp.view.widget.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.theme.ThemePaints;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.view.widget.lock.LockLogical;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ModifyLockView extends View {
	/**
	 * When true, the touch listener ignores all input and onDraw outlines every node with the
	 * active paint instead of showing the selection.
	 */
	private boolean bLock = false;
	float imgLeftMargin;
	float imgTopMargin;
	float imgWidth;
	float imgHeight;
	private String text = "";
	float width, height;

	public ModifyLockView(Context context) {
		super(context);
		init();
		initEvent();
	}

	/**
	 * Does not invalidate, so the new state shows only on the next redraw.
	 */
	public void setLock(boolean bLock) {
		this.bLock = bLock;
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	private boolean isDown;
	private float lockTopMargin;
	private int totalHeight;
	@SuppressLint("ClickableViewAccessibility")
	private void initEvent() {
		// Returning true for handled events keeps the gesture's later events coming to this
		// listener; returning false while isRight or bLock is set lets them pass through.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isRight||bLock){
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isDown = true;
					break;
				case MotionEvent.ACTION_UP:
					isDown = false;
					// endDraw runs before clearCurrentPosition because clearing empties markList,
					// which the callback reads.
					endDraw();
					clearCurrentPosition(event);
					break;
				case MotionEvent.ACTION_CANCEL:
					isDown = false;
					clearCurrentPosition(event);
					break;
				case MotionEvent.ACTION_MOVE:
					float xMove = event.getX();
					float yMove = event.getY();
					// Moves outside the grid bounds computed in init are dropped without updating
					// the finger position. On a 1080-wide screen the horizontal bounds are about
					// 154 to 1080.
					if(xMove < lockLeftMargin || yMove < lockTopMargin || xMove > lockRightMargin || yMove > lockBottomMargin){
						break;
					}
					setCurrentPosition(event);
					checkLine(event);
					break;
				default:
					break;
				}
				return true;
			}

			private void setCurrentPosition(MotionEvent event) {
				currentX = event.getX();
				currentY = event.getY();
			}

			private void clearCurrentPosition(MotionEvent event) {
				currentX = currentY = -1;
				markList.clear();
				invalidate();
			}

			// Hit-tests the finger against every node rectangle; a node already in markList is not
			// added twice, so a pattern never repeats a node.
			private void checkLine(MotionEvent event) {
				if (isDown) {
					float x = event.getX();
					float y = event.getY();

					for (int i = 0; i < allList.size(); i++) {
						RectF rect = allList.get(i);
						if (rect.contains(x, y)) {
							for (int hasIndex : markList) {
								if (hasIndex == i) {
									invalidate();
									return;
								}
							}
							// Indices are row-major from init's loops, so the middle node is 4 and
							// the bottom-right node is 8.
							markList.add(i);
							invalidate();
							return;
						}
					}

					invalidate();

				} else {
					invalidate();
				}
			}

			private void endDraw() {
				call.call(markList);
			}
		});

	}

	private float eachWidth, eachHeight;
	private float eachPointWidth, eachPointHeight;
	private float leftPadding, topPadding;
	private float eachRatio;
	private int totalWidth;
	private boolean isRight;
	private List<Integer> markList = new ArrayList<Integer>();
	private List<RectF> allList = new ArrayList<RectF>();

	private void init() {

		// All sizes come from the screen, not the view's measured size. With a 1080 px width:
		// lockMargin ≈ 77.1, width ≈ 925.7, eachWidth ≈ 308.6, and each node ≈ 154.3 wide.
		totalWidth = PixelHelper.getScreenWidth();
		totalHeight = PixelHelper.getScreenHeight();

		setLayoutParams(new RelativeLayout.LayoutParams(PixelHelper.getScreenWidth(), PixelHelper.getScreenHeight()));
		
		int with = PixelHelper.getScreenWidth();
		int titleHeight = (int) (with*ResourceHelper.getFloat(getResources(), R.string.float_top_height_ratio));
		float backWidth = titleHeight*3/5;
		float backMargin = (titleHeight-backWidth)/2;
		float lockMargin = totalWidth/14f;
		
 		width = totalWidth * 6 / 7f;
		height = width;
		float startTop = (totalHeight-height*3/2)/2;
		float leftTopTextHi = height / 2;
		
		imgHeight = height/2.5f;
		imgWidth = imgHeight;
		imgTopMargin = 0;
		imgLeftMargin = (totalWidth-imgWidth)/2;
		
		this.lockTopMargin = leftTopTextHi;

		eachWidth = (width - 0) / 3f;
		eachHeight = eachWidth;
		eachRatio = 0.5f;
		// Centers each node in its cell and shifts the grid right by lockMargin. At 1080 px this
		// gives 308.6 × 0.25 + 77.1 ≈ 154.3.
		leftPadding = lockLeftMargin = eachWidth * (1 - eachRatio) / 2 + lockMargin;
		topPadding = eachHeight * (1 - eachRatio) / 2;
		 eachPointWidth = eachWidth * eachRatio;
		 eachPointHeight = eachHeight * eachRatio;
		 
		 ThemePaints.lockText.setTextSize(eachPointHeight/3);
		 ThemePaints.lockTextBottom.setTextSize(eachPointHeight/4);

		float left = PixelHelper.getScreenWidth(), top = PixelHelper.getBottomHeight();
		for (int i = 0; i < 3; i++) // y
		{
			for (int j = 0; j < 3; j++) // x
			{
				left = eachWidth * j + leftPadding;
				// Rows use eachWidth as their step, matching eachHeight because cells are square.
				// Row tops at 1080 px are about 540, 849 and 1157 (lockTopMargin ≈ 462.9 plus
				// topPadding ≈ 77.1).
				top = eachWidth * i + lockTopMargin +topPadding;

				allList.add(new RectF(left, top, left + eachPointWidth, top + eachPointHeight));
			}
		}
		// Uses the last cell's left and top, giving bounds of about 1080 and 1466 at 1080 px.
		lockRightMargin = left + eachWidth;
		lockBottomMargin = top + eachWidth;
		// Stroke widths scale with node size, about 5.1 px for rings and 15.4 px for the path at
		// 1080 px. Because ThemePaints fields are shared, any other user of these paints also sees
		// these widths.
		float line = eachPointWidth / 30f;
		
		
		ThemePaints.lockCircleActiveLine.setStrokeWidth(line);
		ThemePaints.lockCircleError.setStrokeWidth(line);
		ThemePaints.lockCircleLine.setStrokeWidth(line);
		ThemePaints.lockLine.setStrokeWidth(line*3);
		ThemePaints.lockLine.setAlpha(125);
		m_rect.left = 0;
		m_rect.right = PixelHelper.getScreenWidth();


		m_rect.top = 0;
		m_rect.bottom = titleHeight;
		
		// The flow always begins at the verification step.
		setValidateOld();
	}

	private RectF m_rect = new RectF();
	

	private float lockLeftMargin;
	private float lockRightMargin;
	private float lockBottomMargin;

	private float currentX = -1, currentY = -1;
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, totalWidth, totalHeight, ThemePaints.lockBg);

		// The path is reused across frames, so it must be reset before it is rebuilt from
		// markList.
		path.reset();
		
		float x = -1, y = -1;

		for (int i = 0; i < markList.size(); i++) {
			RectF rect = allList.get(markList.get(i));
			float startX = rect.centerX();
			float startY = rect.centerY();

			// Each segment joins the previous node's center to this one; the first node only sets
			// the start point.
			if (i != 0) {
				path.moveTo(x, y);
				path.lineTo(startX, startY);

			}
			x = startX;
			y = startY;
		}

		// The trailing segment follows the finger from the last node. It is skipped when no node
		// is selected or after a lift or cancel has reset currentX to -1.
		if (currentX != -1 && markList.size() != 0 && !isRight) {
			path.moveTo(x, y);
			path.lineTo(currentX, currentY);

		}
		
		canvas.drawPath(path, ThemePaints.lockLine);

		if (!bLock) {
			for (int i = 0; i < allList.size(); i++) {
				RectF rect = allList.get(i);
				canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, ThemePaints.lockCircleLine);

				// A selected node is redrawn over its base ring with fill, active ring and a
				// center dot one third of its radius.
				for (int index : markList) {
					if (index == i) {
						canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, ThemePaints.lockCircleBg);
						canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, ThemePaints.lockCircleActiveLine);
						canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 6, ThemePaints.lockCircleCenter);
					}
				}

			}
		} else {
			
			for (int i = 0; i < allList.size(); i++) {
				RectF rect = allList.get(i);
				canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, ThemePaints.lockCircleActiveLine);
			} 
		}
		
		// Text is drawn at the screen's horizontal center with imgTopMargin + imgHeight as its
		// baseline.
		canvas.drawText(text, totalWidth/2, imgTopMargin  + imgHeight, ThemePaints.lockText);
		
		super.onDraw(canvas);
	}
	
	Path path = new Path();
	/**
	 * Each instance holds its own step of the flow, and each setter replaces it.
	 */
	private LockCall call;

	private void setValidateOld(){
		setText("请绘制当前手势密码");
		call = new LockCall() {

			@Override
			void call(List<Integer> markList) {
				// An empty selection, such as a tap on no node, leaves the current step and prompt
				// unchanged.
				if(markList.size()==0){
					return;
				}
				
				// Only hashes are compared; the drawn indices are never stored directly.
				if(LockLogical.getLockCodeMD5().equals(LockLogical.toMD5(markList))){
					setSetLockStart(false);
				}
				else{
					setText("密码错误，请重试");
				}
			}
		};
	}
	
	private void setSetLockStart(boolean again){
		setText(again ? "两次输入不一致，请重新绘制" : "请设置新的手势密码");
		call = new LockCall() {

			@Override
			void call(List<Integer> markList) {
				if(markList.size()==0){
					return;
				}
				
				// Patterns with fewer than four nodes are rejected, and the flow stays at this
				// step.
				if(markList.size() <4){
					ToastUtils.show(MerpApplication.getContext(), "手势过短，请重新绘制");
				}
				else{
					// The first entry's hash is kept in a static field on LockLogical, which the
					// confirm step reads.
					LockLogical.lastLockcodeMD5 = LockLogical.toMD5(markList);
					setConfirmLock();
				}
			}
		};
	}
	
	protected void setConfirmLock() {
		setText("请再绘制一次");
		call = new LockCall() {
			
			@Override
			void call(List<Integer> markList) {
				if(markList.size()==0){
					return;
				}
				
				if(markList.size() < 4){
					ToastUtils.show(MerpApplication.getContext(), "手势过短，请重新绘制");
				}
				else {
					String confirmMD5 = LockLogical.toMD5(markList);
					// Saves only when both entries hash the same; otherwise the flow returns to
					// the new-pattern step with the mismatch prompt.
					if(LockLogical.lastLockcodeMD5.equals(confirmMD5)){
						LockLogical.saveLockCode(confirmMD5);
						ToastUtils.show(MerpApplication.getContext(), "手势设置成功");
						AppManager.create().topActivity().finish();
					}
					else {
						setSetLockStart(true);
					}
				}
				
			}
		};
		
	}
	
	/**
	 * Each flow step is an instance whose call receives the finished selection on lift.
	 */
	private abstract static class LockCall{
		abstract void call(List<Integer> markList);
	}
	
	private final int MSG_COUNT_ERROR = 1;
	private final int MSG_COUNT_DOWN_END = 2;

	/**
	 * MSG_COUNT_ERROR resets the prompt, and MSG_COUNT_DOWN_END does nothing. Returning false lets
	 * the Handler's own handleMessage run as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COUNT_ERROR:
				setText("密码错误，请重试");
				break;
			case MSG_COUNT_DOWN_END:
				break;

			default:
				break;
			}
			return false;
		}
	});
}
