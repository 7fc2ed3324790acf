/*
 * A full-screen view that paints a background, a QR picture and a message line below it. Positions
 * are computed once in init from the screen size. The bitmap is loaded from a mipmap resource and
 * reloaded by the refreshBitmap override before deferring to the base class. onDraw skips the
 * picture whenever the bitmap is missing or recycled.
 */
package com.sina.merp.view.widget.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.sina.merp.R;
import com.sina.merp.config.theme.ThemePaints;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.view.widget.basic.BasicView;

public class CrossLoginView extends BasicView {

	private String resName = "qrPicture";
	int totalWidth, totalHeight;

	float bmpLeft,bmpTop,bmpWidth,bmpHeight;
	float textLeft,textTop,textHeight;

	String text;
	Bitmap bmp;

	public CrossLoginView(Context context, String text) {
		super(context);
		this.text = text;
		init();
	}

	private void init() {

		totalWidth = PixelHelper.getScreenWidth();
		totalHeight = PixelHelper.getScreenHeight();

		// The int expression is evaluated before widening, so a 1080-wide screen gives 3240/7 =
		// 462. From that, bmpLeft = 309, bmpTop = 308 and textTop = 308 + 462 + 231 = 1001.
		bmpWidth = totalWidth * 3 / 7;
		bmpHeight = bmpWidth;

		bmpLeft = (totalWidth - bmpWidth) / 2F;
		bmpTop = bmpHeight * 2F / 3F;

		textLeft = (float) (totalWidth / 2);
		// 文字间隙为图片高度的二分之一
		textTop = bmpTop + bmpHeight + bmpHeight / 2F;
		// On a 1080-wide screen the text size is 54 pixels.
		textHeight = totalWidth / 20F;

		// crossLoginText is a shared static paint, so this size applies wherever that paint is
		// drawn.
		ThemePaints.crossLoginText.setTextSize(textHeight);

		refreshBitmap();
		bmp = BitmapFactory.decodeResource(this.getContext().getResources(), R.mipmap.dk_qr_picture);
	}

	@Override
	public void refreshBitmap() {
		bmp = BitmapFactory.decodeResource(this.getContext().getResources(), R.mipmap.dk_qr_picture);
		super.refreshBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, totalWidth, totalHeight, ThemePaints.crossLoginBg);
		// Drawing a recycled bitmap throws, so the picture is skipped in that state and only the
		// background and text are painted.
		if (bmp != null && !bmp.isRecycled()) {
			canvas.drawBitmap(bmp, bmpLeft - 34, bmpTop, null);
		}
		ThemePaints.crossLoginText.setAntiAlias(true);
		canvas.drawText(text, textLeft, textTop, ThemePaints.crossLoginText);
		super.onDraw(canvas);
	}

}
