// Stand-in for the wcl ScanView: a scan line that sweeps up and down over the view while playing.
package com.wcl.scanview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ScanView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mFraction;
    private ValueAnimator mAnimator;

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play() {
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(2000);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mFraction = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        setVisibility(VISIBLE);
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnimator == null || !mAnimator.isRunning()) {
            return;
        }
        float lineHeight = 3 * getResources().getDisplayMetrics().density;
        float y = (getHeight() - lineHeight) * mFraction;
        mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0,
                new int[]{0x0000FF00, 0xFF00FF00, 0x0000FF00}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, y, getWidth(), y + lineHeight, mPaint);
    }
}
