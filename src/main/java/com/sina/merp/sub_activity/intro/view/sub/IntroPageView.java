/*
 * One full-screen intro page. createView builds the page with a background image, then hands it to
 * an Initor callback so the caller can add extra children. The inner BackgroundView decodes the
 * image resource, registers it with RecycleHelper group 1, scales it to the page width keeping its
 * aspect ratio, and centres it vertically. The scaled bitmap is recycled when the view is
 * detached.
 */
package com.sina.merp.sub_activity.intro.view.sub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sina.merp.helper.RecycleHelper;

public class IntroPageView extends RelativeLayout {

	private BackgroundView bgView;
	
	private int imageResId;
	private Context context;
	
	private int width;
	private int height;
	
	public static IntroPageView createView(Context context,int width,int height,int imgResId,Initor initor){
		IntroPageView view = new IntroPageView(context);
		view.init(imgResId,width,height);
		// The initor runs after the background has been added, so views it adds are placed above
		// the image.
		initor.init(view);
		return view;
	}
	
	private IntroPageView(Context context) {
		super(context);
		this.context = context;
	}
	
	private void init(int imgResId,int width,int height){
		imageResId = imgResId;
		this.width = width;
		this.height = height;
		setLayoutParams(new FrameLayout.LayoutParams(width,height));
		bgView = new BackgroundView(getContext());
		addView(bgView);
	}
	
	private class BackgroundView extends View{
		
		private Bitmap bmp;
		private int fixY;
		
		public BackgroundView(Context context) {
			super(context);
			// This constructor runs inside init, after width and height have been assigned, which
			// the sizing here depends on.
			setLayoutParams(new LayoutParams(width, height));
			initImage();
		}
		
		private void initImage(){
			//读取图片
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageResId);
            // The decoded bitmap is registered under group 1, the group IntroActivity recycles in
            // onDestroy.
            RecycleHelper.add(1, bitmap);
            //缩放图片
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            // The image is scaled to fit the width. For a 720x1280 source on a 1080 px page, ratio
            // is 1.5 and destHeight is 1920.
            float ratio = width/(float)srcWidth;
            int destHeight = (int) (srcHeight*ratio);
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, destHeight, true);
            bmp = newBitmap;
            // 尺寸不变时返回的是同一张图，不能回收
            if (newBitmap != bitmap) {
                bitmap.recycle();
            }
            // This centres the image vertically. It is 0 when the heights match and negative when
            // the scaled image is taller than the page, which crops top and bottom equally.
            fixY = (int) ((IntroPageView.this.height - destHeight)/2f);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bmp, 0,fixY, null);
			super.onDraw(canvas);
		}
		
		@Override
		protected void onDetachedFromWindow() {
            if (bmp != null) {
                // After detachment the bitmap is gone. The view is not meant to be drawn again
                // without being rebuilt.
                bmp.recycle();
                bmp = null;
            }
            super.onDetachedFromWindow();
		}
	}
	
	public static abstract class Initor{
		public abstract void init(IntroPageView view);
	}
}
