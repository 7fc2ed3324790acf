// Stand-in for the gc materialdesign CheckBox.
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square box that a tap checks or unchecks, telling its OnCheckListener; setChecked only changes the state.
 */
public class CheckBox extends View {

    public interface OnCheckListener {
        void onCheck(CheckBox view, boolean check);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTick = new Path();
    private final int mColor;
    private boolean mCheck;
    private OnCheckListener mListener;

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In this stub the colour comes from the theme's colorAccent and attrs goes only to View;
        // the library takes the colour from its XML attributes and animates the check.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mColor = a.getColor(0, 0xFF4CAF50);
        a.recycle();
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mCheck);
                if (mListener != null) {
                    mListener.onCheck(CheckBox.this, mCheck);
                }
            }
        });
    }

    public void setOncheckListener(OnCheckListener listener) {
        mListener = listener;
    }

    public void setChecked(boolean check) {
        mCheck = check;
        invalidate();
    }

    public boolean isCheck() {
        return mCheck;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) * 0.6f;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mPaint.setColor(mCheck ? mColor : 0xFF9E9E9E);
        mPaint.setStyle(mCheck ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawRect(left, top, left + size, top + size, mPaint);
        if (mCheck) {
            mTick.reset();
            mTick.moveTo(left + size * 0.2f, top + size * 0.5f);
            mTick.lineTo(left + size * 0.42f, top + size * 0.72f);
            mTick.lineTo(left + size * 0.8f, top + size * 0.3f);
            mPaint.setColor(0xFFFFFFFF);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mTick, mPaint);
        }
    }
}
