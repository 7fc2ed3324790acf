/*
 * Draws a row of page-indicator dots, centred horizontally near the bottom of a view of the given
 * size. The current dot is filled and every dot is outlined. A static instance holds the most
 * recent widget, and setCurrent updates the highlighted index and redraws.
 */
package com.sina.merp.sub_activity.intro.view.sub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import com.sina.merp.R;
import com.sina.merp.sub_activity.intro.view.IntroWrapper;

public class DotWidget extends View {
    private int currentIndex = 0;
    Paint fillPaint = new Paint();
    Paint borderPaint = new Paint();


    private int width;
    private int height;
    private int nums;
    private float marginTop;
    private float firstMarginLeft;
    private float radius;
    private float eachPadding;


    private static DotWidget instance;

    @SuppressWarnings("deprecation")
    public static DotWidget init(IntroWrapper wrapper, int viewWidth, int viewHeight, int dotNums) {
        // Each call replaces the stored instance, so getInstance returns the latest one, or null
        // before any call.
        instance = new DotWidget(wrapper.getContext(), viewWidth, viewHeight, dotNums);
        return instance;
    }

    public static DotWidget getInstance() {
        return instance;
    }

    @SuppressWarnings("deprecation")
    private DotWidget(Context context, int viewWidth, int viewHeight, int dotNums) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.intro_dot));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.intro_dot));
        width = viewWidth;
        height = viewHeight;
        this.nums = dotNums;
        init();
        setLayout();
    }

    private void init() {
        // For a 1080 px width and 4 dots: marginTop = height - 108, eachPadding 54, radius 13.5,
        // and firstMarginLeft = (1080 - (108 + 162)) / 2 = 405.
        marginTop = height - width / 10f;
        eachPadding = width / 20f;
        radius = eachPadding / 4;
        firstMarginLeft = (width - (radius * 2 * nums + eachPadding * (nums - 1))) / 2f;
    }

    private void setLayout() {
        // The view is as wide as the whole screen but is shifted right by firstMarginLeft, and it
        // is exactly one dot tall.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (radius * 2));
        params.topMargin = (int) marginTop;
        params.leftMargin = (int) firstMarginLeft;
        setLayoutParams(params);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float startX = 0;
        float y = radius;
        for (int i = 0; i < nums; i++) {
            if (i == 0) {
                // Centres advance by one gap plus one diameter. In the example they fall at x
                // 13.5, 94.5, 175.5 and 256.5, relative to the shifted view.
                startX += radius;
            } else {
                startX += (eachPadding + 2 * radius);
            }
            if (i == currentIndex) {
                // The highlighted dot is filled first, then outlined like the others.
                canvas.drawCircle(startX, y, radius, fillPaint);
            }
            canvas.drawCircle(startX, y, radius, borderPaint);
        }

        super.onDraw(canvas);
    }

    public void setCurrent(int i) {
        currentIndex = i;
        invalidate();
    }

}
