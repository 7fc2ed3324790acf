/*
 * Builds the scanner screen's title bar: a RelativeLayout as wide as the display and 16% as tall,
 * holding two child views. One fills the bar with a blue background and draws centered white text,
 * and the other is a square back button that finishes the owning Activity when tapped. Both inner
 * views read the outer layout's width, height and text position, so init must compute those before
 * it adds them.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sina.merp.R;

/**
 * 功能描述：扫描界面的标题区，包括文字、返回按钮，布局
 */
public class ScanTitleLayout extends RelativeLayout {


    private Activity activity;
    private int width;
    private int height;
    private float textX;
    private float textY;

    public ScanTitleLayout(Activity context) {
        super(context);
        this.activity = context;
        init();
    }

    private void init() {
        WindowManager wmManager = activity.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wmManager.getDefaultDisplay().getMetrics(dm);
        // For a 1080-pixel-wide display, height is (int)(1080 × 0.16) = 172, textX is 540 and
        // textY is 172 × 8 / 13 ≈ 105.8, a text baseline a little below the middle of the bar.
        this.width = dm.widthPixels;
        this.height = (int)(width * 0.16f);
        this.textX = width / 2f;
        this.textY = height * 8 / 13f;

        setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
        // The text view is added first, so the back button, added after it, is drawn on top.
        addView(new TitleTextWidget(getContext()));
        addView(new TitleBackButtonWidget(getContext()));

    }

    /**
     * Class for button widget in title part.
     */
    private class TitleBackButtonWidget extends View {

        private Bitmap bmp;
        private float width;
        private float height;
        private float bmpWidthDevide;
        private float bmpHeightDevide;
        private int bmpWidth;
        private int bmpHeight;
        public TitleBackButtonWidget(Context context) {
            super(context);
            bmpWidthDevide = 0.6f;
            bmpHeightDevide = 0.6f;
            init();
        }

        private void init() {
            // The button is a square as tall as the bar, so with a 172-pixel bar the icon is
            // scaled to (int)(172 × 0.6) = 103 pixels each way.
            width = ScanTitleLayout.this.height;
            height = ScanTitleLayout.this.height;
            this.setLayoutParams(new LayoutParams((int)width, (int)height));
            bmpWidth = (int)(width * bmpWidthDevide);
            bmpHeight = (int)(height * bmpHeightDevide);
            bmp = BitmapHelper.getBitmap(this.getResources(), R.mipmap.scan_button_back, bmpWidth, bmpHeight);

            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The offsets center the icon: (1 − 0.6) / 2 of 172 puts it 34.4 pixels from the left
            // and from the top.
            canvas.drawBitmap(bmp,
                              width * (1f - this.bmpWidthDevide)/ 2f,
                              height * (1f - bmpHeightDevide) / 2f,
                              null);
            super.onDraw(canvas);
        }
    }

    /**
     * Class for text widget in title part.
     */
    private class TitleTextWidget extends View {

        Paint textPaint;
        Paint bgPaint;
        private TitleTextWidget(Context context) {
            super(context);
            textPaint = new Paint();
            bgPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(Color.rgb(255, 255, 255));
            // Text size is a third of the outer bar height, about 57 pixels for a 172-pixel bar.
            textPaint.setTextSize((float) height / 3);
            bgPaint.setColor(Color.parseColor("#4780CD"));


            init();
        }

        private void init() {
            this.setLayoutParams(new LayoutParams(width,height));
        }


        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0,0,width, height, this.bgPaint);
            canvas.drawText("二维码", textX, textY, textPaint);
            super.onDraw(canvas);
        }
    }
}
