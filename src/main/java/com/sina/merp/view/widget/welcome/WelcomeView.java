package com.sina.merp.view.widget.welcome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

import com.sina.merp.config.theme.ThemeBitmaps;
import com.sina.merp.config.theme.ThemePaints;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.view.widget.basic.BasicView;

public class WelcomeView extends BasicView {
    Bitmap bitmap;
    String imgName = "welcomeLogo";
    String rightMsg= "Copyright\u00A92009-2016 Example Media Ltd.,All Rights Reserved.";

    int totalWidth = PixelHelper.getScreenWidth(), totalHeight = PixelHelper.getScreenHeight();
    /**
     * Font size scales with screen width; a 1080-pixel-wide screen gives 36.
     */
    float fontHeight = totalWidth / 30.0F;
    float height, width, left, top;


    public WelcomeView(Context context) {
        super(context);

        ThemePaints.welcomeRight.setTextSize(fontHeight);

        // The logo is a square one third of the screen width, placed at x = width so it fills the
        // middle third. On a 1080×1920 screen it is 360 px, left is 360 and top is 960 − 360 =
        // 600, so the logo's bottom edge meets the vertical centre.
        width = height = totalWidth / 3.0F; //图片宽高度
        left = width;
        top = totalHeight / 2 - height;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(totalWidth, totalHeight);
        this.setLayoutParams(lp);
        // Must run after width and height are set, because the resize uses them.
        getBmp();
    }

    /**
     * Loads the theme bitmap through refreshBitmap, then replaces it with a copy resized to the
     * logo square.
     */
    private void getBmp() {
        refreshBitmap();
        bitmap = ThemeBitmaps.resizeBitmap(imgName, (int) width, (int) height);
    }

    @Override
    public void refreshBitmap() {
        bitmap = ThemeBitmaps.reflectBitmapper(imgName).bitmap;
        super.refreshBitmap();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, totalWidth, totalHeight, ThemePaints.welcomeBg);
        canvas.drawBitmap(bitmap, left, top, null);
        // The baseline sits four font heights above the bottom edge, e.g. 1920 − 144 = 1776 on the
        // example screen.
        canvas.drawText(rightMsg, totalWidth / 2, totalHeight - fontHeight * 4, ThemePaints.welcomeRight);
        super.onDraw(canvas);
    }


    @Override
    protected void onDetachedFromWindow() {
        // Recycles and clears the bitmap so its pixel memory is released once the view is
        // detached.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDetachedFromWindow();
    }

}
