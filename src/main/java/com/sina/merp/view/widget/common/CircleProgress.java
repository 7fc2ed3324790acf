/*
 * Draws a square circular progress view: an outer ring arc for progress, a filled inner circle and
 * a centered text label. onMeasure makes height follow width, onSizeChanged has CircleAttribute
 * compute the ring and inner rectangles from the size and padding, and onDraw sweeps the ring by
 * mSubCurProgress out of mMaxProgress. setmSubCurProgress redraws at once, while setCountDown only
 * stores text that appears on the next draw.
 */
package com.sina.merp.view.widget.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
	public Paint m_Paint;
	
	private int mSubCurProgress;
	/**
	 * Progress is counted out of this value, so 1000 means full circle.
	 */
	private int mMaxProgress;//最大的进度
	
	private CircleAttribute mCircleAttribute;
	private String m_txtCount;
	
	public CircleProgress(Context context) {
		this(context, null);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxProgress =1000;
		m_txtCount = "";
		defaultParam();
	}

	private void defaultParam() {
		mCircleAttribute = new CircleAttribute();//画笔
		mMaxProgress = 1000;
		mSubCurProgress = 0;
		m_Paint = new Paint();
		m_Paint.setTextAlign(Paint.Align.CENTER);
		m_Paint.setColor(Color.WHITE);
	}

	public void setTextSize(int nSize)
	{
		// Paint sizes are in pixels; the given value is halved.
		m_Paint.setTextSize(nSize*0.5f);
	}
	
	/**
	 * Does not invalidate; the text shows on the next redraw.
	 */
	public void setCountDown(String txtCount) {
		m_txtCount = txtCount;
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The arc always ends at the top (270°) and covers the progress fraction clockwise from
		// there; 250 of 1000 gives sweep -90 and start 360, the quarter from 12 to 3 o'clock.
		float subSweepAngle = -360.0f * mSubCurProgress / mMaxProgress;
		float startAngle = 270 - subSweepAngle;
		
		canvas.drawArc(mCircleAttribute.mRoundOval, startAngle, subSweepAngle, false, mCircleAttribute.mSubPaint);
		canvas.drawArc(mCircleAttribute.inRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill,mCircleAttribute.mMainPaints);
		
		// x is half the ring width measured from the view's left edge; y places the baseline so
		// the box from font top to bottom is centered, since h/2 - bottom + (bottom-top)/2 equals
		// h/2 - (top+bottom)/2.
		float txtx = mCircleAttribute.mRoundOval.width() * 0.5f;
		Paint.FontMetrics f = m_Paint.getFontMetrics();
		float height = f.bottom - f.top;
		float txty = mCircleAttribute.mRoundOval.height() * 0.5f - f.bottom + height * 0.5f;
		canvas.drawText(m_txtCount, txtx, txty, m_Paint);
	}


	public void setmSubCurProgress(int mSubcurProgress) {
		this.mSubCurProgress = mSubcurProgress;
		invalidate();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Both dimensions resolve from widthSize, so the view is square whenever the specs allow.
		setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec),resolveSize(widthSize, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCircleAttribute.autoFix(w, h);//底部圆半径
	}

	class CircleAttribute {
		public boolean mBRoundPaintsFill = true;

		public int mDrawPos = -90;
		public int mSubPaintColor; //底部圆颜色
		public int mMainPaintColor;  //中间圆颜色
		public int mPaintWidth;		//底部圆线粗
		public RectF mRoundOval;   //底部外圆方框及半径
		public int mSidePaintInterval; //内圆内边框距离
		public RectF inRoundOval;//内圆的位置及半径
		public Paint mMainPaints; //内圆
		public Paint mSubPaint;  //底部圆

		public CircleAttribute() {
			mSubPaintColor = Color.WHITE;
			// Color.alpha(4) returns 0, a fully transparent color, so the filled inner circle
			// draws nothing visible.
			mMainPaintColor = Color.alpha(4);
			mPaintWidth = 2;
			mRoundOval = new RectF();
			inRoundOval = new RectF();
			mSidePaintInterval = 3;
			mMainPaints = new Paint();
			mMainPaints.setAntiAlias(true);
			mMainPaints.setStyle(Paint.Style.FILL);
			mMainPaints.setStrokeWidth(mPaintWidth);
			mMainPaints.setColor(mMainPaintColor);
			mSubPaint = new Paint();
			mSubPaint.setAntiAlias(true);
			mSubPaint.setStyle(Paint.Style.STROKE);
			mSubPaint.setStrokeWidth(mPaintWidth);
			mSubPaint.setColor(mSubPaintColor);
		}

		public void autoFix(int w, int h) {
			// Inner circle is inset by stroke width plus interval (5 px) ignoring padding, while
			// the ring is inset by stroke width plus padding; for 100x100 with no padding that is
			// 5..95 and 2..98.
			inRoundOval.set(mPaintWidth + mSidePaintInterval,
					mPaintWidth + mSidePaintInterval, w -mPaintWidth - mSidePaintInterval, h -mPaintWidth - mSidePaintInterval);
			int iPaddingL = getPaddingLeft();
			int iPaddingR = getPaddingRight();
			int iPaddingT = getPaddingTop();
			int iPaddingB = getPaddingBottom();
			mRoundOval.set(mPaintWidth +iPaddingL, mPaintWidth +iPaddingT,	w -iPaddingR - mPaintWidth, h -iPaddingB - mPaintWidth);
		}
	}
}
