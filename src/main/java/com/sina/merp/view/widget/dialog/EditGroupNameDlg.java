/*
 * Lets the user type a group name. OK hands the field's text to the listener, unchanged and
 * possibly empty, then dismisses; Cancel and the back key only close the dialog and do not tell
 * the listener.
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

public class EditGroupNameDlg extends Dialog {
	
	private EditGroupNamelistener m_listener;	
	
	private Button m_btnOK = null;
	private Button m_btnCancel = null;
	private EditText m_editTxt;
	
	private final float m_fDlgWidthScale = 0.8f;  		//对话框宽度比例
	
	public EditGroupNameDlg(Context context) {
		super(context);
		// Without a listener, OK still closes the dialog but the text goes nowhere.
		init(context, null);
	}
	
	public EditGroupNameDlg(Context context, EditGroupNamelistener listener, int theme) {
		super(context, theme);
		init(context, listener);
	}
	
	/**
	 * Protected and called from the constructors, so a subclass override runs before the
	 * subclass's own field initializers.
	 */
	protected void init(Context context, EditGroupNamelistener listener) {
		
		m_listener = listener;
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_group_name_dialog);
		
		//设置宽度
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// 80% of the screen width rounded to the nearest pixel, e.g. 1080 × 0.8 = 864.0, which
		// gives 864.
		lp.width = (int)(PixelHelper.getScreenWidth()*m_fDlgWidthScale + 0.5f);
		window.setAttributes(lp);

		m_editTxt = (EditText)findViewById(R.id.name_edit);
		
		//OK
		m_btnOK = (Button)findViewById(R.id.btn_ok_edit_dlg);
		m_btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(null != m_listener) {
					
					// The text is neither trimmed nor checked, so rejecting empty names is up to
					// the listener.
					m_listener.onInputOK(m_editTxt.getText().toString());
				}
				
				dismiss();
			}
		});
		
		//Cancel
		m_btnCancel = (Button)findViewById(R.id.btn_cancel_edit_dlg);
		m_btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public interface EditGroupNamelistener {
		public void onInputOK(String strGroupName);
	}
}
