/*
 * Offers three choices, OK, dial and cancel, each of which calls the matching
 * OnDialSelectorListener method, sets m_bChoiceMade and dismisses. The dismiss listener sends
 * onCancel when the dialog closes any other way, such as the back key, and then clears the flag so
 * the instance can be shown again. Outside touches are ignored, as set in init.
 */
package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.helper.PixelHelper;

public class JabberSelectorDlg extends Dialog {
	
	private TextView m_txtOK = null;
	private TextView m_txtDial = null;
	private TextView m_txtCancel = null;
	
	private final float m_fDlgWidthScale = 0.8f;  		//对话框宽度比例
	private OnDialSelectorListener m_selectorListener = null;
	/**
	 * True from a tap on any of the three choices until the dismiss listener that follows clears
	 * it.
	 */
	private boolean m_bChoiceMade = false;
	
	public JabberSelectorDlg(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		super(context, cancelable, cancelListener);
		// This constructor and the next one pass no selector listener, so taps only close the
		// dialog and no choice is reported.
		init(context, null);
	}

	public JabberSelectorDlg(Context context) {
		super(context);
		init(context, null);
	}
	
	public JabberSelectorDlg(Context context, OnDialSelectorListener listener, int theme) {
		super(context, theme);
		init(context, listener);
	}
	
	private void init(Context context, OnDialSelectorListener listener) {
		
		setCanceledOnTouchOutside(false);
		
		m_selectorListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.jabber_selector_layout);
		
		//设置宽度
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Rounded to the nearest pixel: 720 × 0.8 = 576.0, plus 0.5, truncates to 576.
		lp.width = (int)(PixelHelper.getScreenWidth() * m_fDlgWidthScale + 0.5f);
		dialogWindow.setAttributes(lp);
		
		m_txtOK = (TextView)findViewById(R.id.ok_txt);
		
		m_txtOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss() fires the dismiss listener, which skips onCancel once a choice is made.
				if(null != m_selectorListener){
					m_selectorListener.onInputOK();
				}
				// Set before dismiss() so that the dismiss listener already sees the choice when
				// it runs.
				m_bChoiceMade = true;
				dismiss();
			}
		});
		
		m_txtDial = (TextView)findViewById(R.id.dial_txt);
		
		m_txtDial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // The dismiss listener does not send onCancel after onDialTel.
				 if(null != m_selectorListener){
					 m_selectorListener.onDialTel();
				 }
				 m_bChoiceMade = true;
				 dismiss();
			}
		});
		
		m_txtCancel = (TextView)findViewById(R.id.cancel_txt);
		
		m_txtCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// onCancel runs here only; the dismiss listener skips it.
				if(null != m_selectorListener){
					m_selectorListener.onCancel();
				}
				m_bChoiceMade = true;
				dismiss();
			}
		});

		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// This runs on every dismiss; listeners get onCancel only when none of the three
				// choices was tapped.
				if(!m_bChoiceMade && null != m_selectorListener){
					m_selectorListener.onCancel();
				}
				// Cleared after every dismissal so the next showing starts with no choice
				// recorded.
				m_bChoiceMade = false;
			}
		});
		
	}
	
	@Override
	public void show() {
		super.show();
		
	}
	
	public interface OnDialSelectorListener {
		public void onInputOK();
		public void onDialTel();
		public void onCancel();
	}

}
