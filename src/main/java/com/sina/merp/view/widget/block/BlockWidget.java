/*
 * Full-screen overlay that dims the screen and draws a rounded panel holding a loading icon and a
 * line of text, all sized from the screen dimensions at construction. Each onDraw rotates the icon
 * about its own centre by the public currentRadius field, so other code animates it by changing
 * that value and invalidating. The bitmap is recycled on detach and reloaded on attach. The view
 * is clickable, so it consumes touches instead of passing them to the views below.
 */
package com.sina.merp.view.widget.block;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import com.sina.merp.AppManager;
import com.sina.merp.R;
import com.sina.merp.config.theme.ThemePaints;
import com.sina.merp.helper.BitmapHelper;
import com.sina.merp.helper.PixelHelper;

public class BlockWidget extends View {

    private String text = "";

    public float currentRadius = 0;

    private RectF r = new RectF();

    public boolean blockStat = false;

    private int width;
    private int height;

    private int bmpWidth;
    private int bmpHeight;

    private int bmpLeftPadding;
    private int bmpTopPadding;

    private int textLeftPadding;
    private int textTopPadding;

    private Bitmap bmp;

    private Matrix matrix;

    public BlockWidget(Context context) {
        super(context);
        this.width = PixelHelper.getScreenWidth();
        this.height = PixelHelper.getScreenHeight();
        // The icon is a square one twelfth of the screen width; for example, a 1080 px wide screen
        // gives a 90x90 icon.
        this.bmpWidth = this.width / 12;
        this.bmpHeight = this.bmpWidth;
        this.bmpLeftPadding = (this.width - this.bmpWidth) / 2;
        // Centres the icon vertically, then lifts it by half its height plus 75 px. For example,
        // with a 1920 px high screen and a 90 px icon: (1920-90)/2 - 45 - 75 = 795.
        this.bmpTopPadding = (this.height - this.bmpHeight) / 2 - this.bmpHeight / 2 - 75;
        this.textLeftPadding = width / 2;
        // The text baseline sits 13/8 of the icon height below the icon's top. For example, 795 +
        // 90/8*13 = 941.25, which is truncated to 941.
        this.textTopPadding = (int) (this.bmpTopPadding + (bmpHeight / 8f) * 13);
        // Loads the bitmap with the top activity's resources, so an activity must be on top when
        // this is constructed.
        this.bmp = BitmapHelper.getBitmap(AppManager.create().topActivity().getResources(), R.mipmap.icon_loading, this.bmpWidth, this.bmpHeight);
        // The panel rectangle extends around the icon and the text by fixed fractions of the
        // screen width.
        float l = bmpLeftPadding - this.width * 0.08522727f;
        float t = bmpTopPadding - this.width * 0.042613637f;
        r.left = l;
        r.right = bmpWidth + l + this.width * 0.17045455f;
        r.top = t;
        r.bottom = textTopPadding + (bmpHeight * 2 / 5f) + this.width * 0.042613637f;
        setPaint();
        setMatrix();
        this.setClickable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (bmp == null) {
            bmp = BitmapHelper.getBitmap(getResources(), R.mipmap.icon_loading, this.bmpWidth, this.bmpHeight);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        super.onDetachedFromWindow();
    }

    private void setMatrix() {
        matrix = new Matrix();
    }

    private void setPaint() {
        // Sets the size on the shared static ThemePaints.blockText, so every other user of that
        // paint gets the same size.
        ThemePaints.blockText.setTextSize(this.bmpHeight * 2 / 5f);
    }

    public void changeText(String text) {
        // A null argument is ignored and the previous text stays. The new text appears only after
        // the next redraw.
        if (text != null) {
            this.text = text;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, width, height, ThemePaints.blockBg);
        canvas.drawRoundRect(r, this.width * 0.028409092f, this.width * 0.028409092f, ThemePaints.blockRectBg);
        canvas.drawText(text, textLeftPadding, textTopPadding, ThemePaints.blockText);
        matrix.setTranslate(bmpLeftPadding, bmpTopPadding);
        // setTranslate resets the matrix on each draw, and the post-rotation about the icon centre
        // spins the icon in place instead of about the origin.
        matrix.postRotate(currentRadius, bmpLeftPadding + bmpWidth / 2, bmpTopPadding + bmpHeight / 2);
        canvas.drawBitmap(bmp, matrix, null);
        super.onDraw(canvas);
    }
}
