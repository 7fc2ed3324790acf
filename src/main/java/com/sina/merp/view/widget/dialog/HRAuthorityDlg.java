/*
 * Asks for text input in a dialog that the user cannot close with the back key or an outside
 * touch. OK passes the field's text to the listener but leaves the dialog open, so the listener
 * decides whether to dismiss, for example after checking the input. Without a listener, OK does
 * nothing and only Cancel closes the dialog.
 */
package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.sina.merp.R;
import com.sina.merp.helper.PixelHelper;

public class HRAuthorityDlg extends Dialog {
	
	private Authoritylistener m_listener;	
	
	private Button m_btnOK = null;
	private Button m_btnCancel = null;
	private EditText m_editTxt;
	
	private final float m_fDlgWidthScale = 0.9f;  		//对话框宽度比例
	
	public HRAuthorityDlg(Context context) {
		super(context);
		init(context, null);
	}
	
	public HRAuthorityDlg(Context context, Authoritylistener listener, int theme) {
		super(context, theme);
		init(context, listener);
	}
	
	protected void init(Context context, Authoritylistener listener) {
		
		m_listener = listener;
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, so it takes effect before the window first appears; from then on the
		// back key and outside touches do nothing.
		setCancelable(false);
		setContentView(R.layout.hr_authority_dialog);
		
		//设置宽度
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// 90% of the screen width, rounded: 720 × 0.9 = 648.0, which gives 648.
		lp.width = (int)(PixelHelper.getScreenWidth()*m_fDlgWidthScale + 0.5f);
		window.setAttributes(lp);
		
		// Read only when OK is tapped and never cleared, so a rejected entry stays visible for
		// correction while the listener keeps the dialog open.
		m_editTxt = (EditText)findViewById(R.id.hr_psw_edit);
		
		//OK
		m_btnOK = (Button)findViewById(R.id.btn_ok_hr_dlg);
		m_btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(null != m_listener) {
					m_listener.onInputOK(m_editTxt.getText().toString());
				}
				
			}
		});
		
		//Cancel
		m_btnCancel = (Button)findViewById(R.id.btn_cancel_hr_dlg);
		m_btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a listener, Cancel leaves the dialog open; the listener must dismiss it.
				if(null != m_listener) {
					m_listener.onInputCancel();
				} else {
					dismiss();
				}
			}
		});
	}
	
	public interface Authoritylistener {
		public void onInputOK(String strText);
		public void onInputCancel();
	}
	
}
