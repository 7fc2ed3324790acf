/*
 * Builds a modal loading dialog whose only live content is a spinning image. Callers chain the
 * Builder setters and then call create(), which inflates cache_progress_dialog, makes its progress
 * frame visible, starts the rotate animation on the loading image and returns the dialog without
 * showing it, so the caller still has to call show().
 */
package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sina.merp.R;

public class CacheProgerssDialog extends Dialog{	
	public CacheProgerssDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public CacheProgerssDialog(Context context) {
		super(context);
	}
	
	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {
		private Context context;
		private String message;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;
		
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 */
		public Builder setMessage(int message) {
			// The cast assumes plain resource text: getText returns a CharSequence, and a styled
			// string resource comes back as a Spanned that is not a String, so the cast throws
			// ClassCastException.
			this.message = (String) context.getText(message);
			return this;
		}
		

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 */
		public Builder setTitle(int title) {
			// Same precondition as setMessage(int): the title resource must be unstyled text for
			// the String cast to succeed.
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * @param v
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public CacheProgerssDialog create() {
			
			int nWidth = 0;
			int nHeight = 0;
			
			DisplayMetrics metric = new DisplayMetrics();
			nWidth = metric.widthPixels;
			nHeight = metric.heightPixels;
			

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Uses the R.style.Dialog theme; outside touches are ignored from the next line on, so
			// only the back key or code closes it.
			final CacheProgerssDialog dialog = new CacheProgerssDialog(context,
					R.style.Dialog);
			dialog.setCanceledOnTouchOutside(false);
			View layout = inflater.inflate(R.layout.cache_progress_dialog, null);
			dialog.addContentView(layout, new RelativeLayout.LayoutParams(nWidth*4/5, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			FrameLayout m_progress = (FrameLayout)layout.findViewById(R.id.fl11);
			ImageView m_imgLoading = (ImageView)layout.findViewById(R.id.imgloading);
			
			m_progress.setVisibility(View.VISIBLE);
			
			Animation animload = AnimationUtils.loadAnimation(context, R.anim.rotateimage);		
			
			LinearInterpolator lir = new LinearInterpolator();
			
			// A linear interpolator replaces any interpolator from the animation resource, so the
			// image turns at a constant speed instead of easing in and out on each cycle.
			animload.setInterpolator(lir);
			// Started before the dialog is shown; the animation begins once the view is attached
			// and first drawn.
			m_imgLoading.startAnimation(animload);
			
			dialog.setContentView(layout);
			
			
			return dialog;
		}
	}
}
