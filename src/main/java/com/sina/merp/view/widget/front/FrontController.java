/*
 * Loads a cached front image into a static bitmap that TestView draws at the origin. When the
 * network is up, it fetches a fresh copy, waits one second, keeps it if non-null and requests a
 * redraw. testView is dereferenced at once, so it must be assigned before init is called.
 */
package com.sina.merp.view.widget.front;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import com.sina.merp.helper.PixelHelper;
import com.sina.merp.view.widget.web.logical.NetworkChecker;

public class FrontController {
	
	static TestView testView;
	static Bitmap bitmap;
	
	public static void init () {
		String name = "FRONTPAGE_TEST_IMAGE";
		String imgUrl = "http://203.0.113.5/merp/resource/icon1.png";
		bitmap = FrontInfoStore.getImgFromStore(name);
		testView.invalidate();
		if(NetworkChecker.isNetworkAvaliable()){
			FrontInfoStore.getImgAndSave(name, imgUrl, new FrontInfoStore.Callback() {
				@Override
				public void call(Bitmap bitmap) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A failed download keeps the cached bitmap; postInvalidate queues the redraw,
					// so it can be called off the UI thread.
					if(bitmap!=null) FrontController.bitmap = bitmap;
					testView.postInvalidate();
				}
			});
		}
	}
	
	public static class TestView extends View {
		public TestView(Context context) {
			super(context);
			RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(PixelHelper.getScreenWidth(), PixelHelper.getScreenHeight());
			this.setLayoutParams(params);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if(bitmap!=null) canvas.drawBitmap(bitmap, 0, 0, null);
			super.onDraw(canvas);
		}
	}
	
}
