/*
 * A clickable view of fixed size, given RelativeLayout params, that paints a fully transparent
 * rectangle over its area before BasicView's own drawing.
 */
package com.sina.merp.view.widget.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

import com.sina.merp.view.widget.basic.BasicView;

public class DialogBlockWidget extends BasicView {
	
	private int width;
	private int height;
	private Paint paint=new Paint();

	public DialogBlockWidget(Context context, int width,int height ) {
		super(context);
		this.width=width;
		this.height=height;
		init();
	}
	
	private void init(){
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		// Being clickable lets it consume touches inside its bounds.
		setClickable(true);
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAlpha(0);
		canvas.drawRect(0, 0, width, height, paint);
		super.onDraw(canvas);
	}

}
