package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sina.merp.R;

/**
 * VPN连接进度条提示框
 * 
 */
public class VpnProgressDialog extends Dialog {

	public VpnProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public VpnProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Builds a VpnProgressDialog with the R.style.Dialog theme and the vpn_progress_dialog layout
	 * holding a rotating loading image.
	 */
	public static class Builder {
		private Context context;
		private String title = null;
		private String message;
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
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * 
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public VpnProgressDialog create() {
			DisplayMetrics metric = new DisplayMetrics();
			int width = metric.widthPixels;
			int heightPixels = metric.heightPixels;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final VpnProgressDialog dialog = new VpnProgressDialog(context,
					R.style.Dialog);
			// The progress dialog cannot be closed by touching outside it.
			dialog.setCanceledOnTouchOutside(false);
			View layout = inflater.inflate(R.layout.vpn_progress_dialog,
					null);
			// The content is four fifths of width wide with wrapped height, using integer
			// division: a width of 1000 gives 800.
			dialog.addContentView(layout, new RelativeLayout.LayoutParams(width * 4 / 5,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			// start the rotating loading image
			ImageView m_imgLoading = (ImageView) layout.findViewById(R.id.imgloading);
			Animation animload = AnimationUtils.loadAnimation(context,R.anim.rotateimage);
			LinearInterpolator lir = new LinearInterpolator();
			// The linear interpolator overrides any interpolator set in R.anim.rotateimage, so the
			// image turns at a constant speed.
			animload.setInterpolator(lir);
			m_imgLoading.startAnimation(animload);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
