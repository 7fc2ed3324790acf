/*
 * Draws a rounded outlined button with centred text and places itself near the bottom of an intro
 * page through RelativeLayout margins. Tapping it calls IntroController.toMain. Every dimension is
 * derived from the page size passed in.
 */
package com.sina.merp.sub_activity.intro.view.sub;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.sina.merp.R;
import com.sina.merp.sub_activity.intro.IntroController;

public class ConfirmButton extends View {

    Paint paint = new Paint();
    Paint fillPaint = new Paint();
    RectF rect = new RectF();

    private int bWidth;
    private int bHeight;

    private float textSize;
    private float textMarginLeft;
    private float textMarginTop;

    private String text;

    @SuppressWarnings("deprecation")
    public ConfirmButton(IntroPageView view, int viewWidth, int viewHeight) {
        super(view.getContext());
        // The field named paint fills the text, while fillPaint draws only the 1 px outline.
        paint.setColor(getResources().getColor(R.color.intro_btn));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setColor(getResources().getColor(R.color.intro_btn));
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(1);
        init(viewWidth, viewHeight);
    }

    private void init(int viewWidth, int viewHeight) {
        // On a 1080x1920 page: bWidth 540, bHeight 108, textSize 54, left margin 270, top margin
        // 1920-270-108 = 1542.
        bWidth = viewWidth / 2;
        bHeight = bWidth / 5;
        textSize = bHeight / 2f;

        int marLeft = (viewWidth - bWidth) / 2;
        // The gap below the button equals the side margin.
        int marTop = viewHeight - marLeft - bHeight;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bWidth, bHeight);
        params.leftMargin = marLeft;
        params.topMargin = marTop;
        paint.setTextSize(textSize);
        textMarginLeft = bWidth / 2f;
        // The text baseline sits two thirds of the way down the button, 72 px in the example.
        // Centre alignment makes textMarginLeft the midpoint.
        textMarginTop = bHeight / 3f * 2;

        text = getResources().getString(R.string.intro_confirm);

        // The outline rect is inset by 1 px so the stroke is not clipped at the view's edges.
        rect.left = 1;
        rect.top = 1;
        rect.right = bWidth - 1;
        rect.bottom = bHeight - 1;
        setLayoutParams(params);
        
        setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                IntroController.toMain();
            }
        });
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(rect, bHeight / 10f, bHeight / 10f, fillPaint);//圆角

        canvas.drawText(text, textMarginLeft, textMarginTop, paint);
        super.onDraw(canvas);
    }

}
