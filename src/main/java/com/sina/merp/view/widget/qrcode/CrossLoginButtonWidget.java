/*
 * A focusable rounded-rectangle button that draws a single line of text. Geometry is computed once
 * in setLayoutParams and reused by onDraw. The reverse flag picks the cancel style: a locally
 * built fill paint and the cancel text paint instead of the theme's button paints. The text paints
 * are shared statics in ThemePaints, so sizing them here affects every view using them.
 */
package com.sina.merp.view.widget.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.sina.merp.config.theme.ThemePaints;
import com.sina.merp.view.widget.basic.BasicView;

public class CrossLoginButtonWidget extends BasicView {
	String text = "";
	float textTop,textLeft;
	RectF rectF = new RectF();
	boolean reverse;
	int width,height;

	public CrossLoginButtonWidget(Context context, String text, boolean reverse) {
		super(context);
		this.text = text;
		this.reverse = reverse;
		this.setFocusable(true);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {

		// Width and height must be concrete pixel sizes; MATCH_PARENT or WRAP_CONTENT are negative
		// constants and would give a negative rectangle and text size.
		width = params.width;
		height = params.height;

		float textHeight = height * .4F;

		rectF.set(0, 0, width, height);

		textLeft = (float) (width / 2);
		// Integer division happens before the multiply, e.g. height 135 gives 135/11 = 12, times 7
		// = 84 rather than 85.9.
		textTop = (float) (height / 11 * 7);

		if (reverse) {
			ThemePaints.crossLoginCancelButtonText.setTextSize(textHeight);
		} else {
			ThemePaints.crossLoginButtonText.setTextSize(textHeight);
		}

		super.setLayoutParams(params);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (reverse) {
			Paint paint = new Paint();
			paint.setColor(Color.parseColor("#FF5151"));
			// The corner radius is also integer-divided, so height 135 gives a radius of 13.
			canvas.drawRoundRect(rectF, height / 10, height / 10, paint);
			canvas.drawText(text, textLeft, textTop, ThemePaints.crossLoginCancelButtonText);
		} else {
			canvas.drawRoundRect(rectF, height / 10, height / 10,
					ThemePaints.crossLoginButtonBg);
			canvas.drawText(text, textLeft, textTop, ThemePaints.crossLoginButtonText);
		}
		super.onDraw(canvas);
	}
}
