// Stand-in for the WaveLoadingView library.
package me.itangqi.waveloadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A shape filled with water up to the progress value, whose wave of the given amplitude moves once the animation
 * is started.
 */
public class WaveLoadingView extends View {

    public enum ShapeType {
        TRIANGLE,
        CIRCLE,
        SQUARE,
        RECTANGLE
    }

    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mShape = new Path();
    private final Path mWave = new Path();
    private ShapeType mShapeType = ShapeType.CIRCLE;
    private int mWaveColor = Color.parseColor("#212121");
    private int mProgress = 50;
    private int mAmplitudeRatio = 50;
    private float mShift;
    private ValueAnimator mAnimator;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyWaveColor();
    }

    public void setWaveColor(int color) {
        mWaveColor = color;
        applyWaveColor();
        invalidate();
    }

    private void applyWaveColor() {
        mWavePaint.setColor(mWaveColor);
        mBackPaint.setColor((mWaveColor & 0x00FFFFFF) | 0x33000000);
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }

    /** Water level in percent, 0 (empty) to 100 (full). */
    public void setProgressValue(int progress) {
        // The level jumps straight to the clamped value on the next draw, unlike the library's
        // WaveLoadingView, which animates the water level from its current height to the new one.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Wave height in thousandths of the view's height, 1 to 1000. */
    public void setAmplitudeRatio(int amplitudeRatio) {
        mAmplitudeRatio = Math.max(1, Math.min(1000, amplitudeRatio));
        invalidate();
    }

    public void startAnimation() {
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(1000);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mShift = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        mShape.reset();
        switch (mShapeType) {
            case TRIANGLE:
                mShape.moveTo(w / 2f, 0);
                mShape.lineTo(w, h);
                mShape.lineTo(0, h);
                mShape.close();
                break;
            case CIRCLE:
                mShape.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
                break;
            case SQUARE: {
                float side = Math.min(w, h);
                mShape.addRect((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f, Path.Direction.CW);
                break;
            }
            default:
                mShape.addRect(0, 0, w, h, Path.Direction.CW);
                break;
        }
        canvas.save();
        canvas.clipPath(mShape);
        canvas.drawPath(mShape, mBackPaint);
        float level = h * (1f - mProgress / 100f);
        float amplitude = h * mAmplitudeRatio / 1000f;
        mWave.reset();
        mWave.moveTo(0, h);
        for (int x = 0; x <= w; x += 4) {
            double angle = 2 * Math.PI * ((double) x / w + mShift);
            mWave.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
        }
        mWave.lineTo(w, h);
        mWave.close();
        canvas.drawPath(mWave, mWavePaint);
        canvas.restore();
    }
}
