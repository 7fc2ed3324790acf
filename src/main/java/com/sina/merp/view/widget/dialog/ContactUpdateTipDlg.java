/*
 * Confirms saving an edited contact with OK and Cancel buttons and reports the choice through
 * OnUpdateListener. The title comes from the contact_dlg_title string unless setTitle replaces it
 * before the dialog is first shown, because onCreate reads m_strTitle only once. The buttons and
 * the dismiss listener share m_bBtnHandled, so each closing produces onInputOK or onCancel but not
 * both, and the dismiss listener clears the flag afterwards so the same instance can be shown
 * again.
 */
package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.helper.PixelHelper;

/**
 * 通讯录编辑保存对话框
 * 
 */
public class ContactUpdateTipDlg extends Dialog{	
	
	/**
	 * Every constructor runs init, which replaces this default with the contact_dlg_title string.
	 */
	private String     m_strTitle = "Dialog";
	private Button m_btnOK = null;
	private Button m_btnCancel = null;	
	
	private final float m_fDlgWidthScale = 0.7f;  		//对话框宽度比例
	private final float m_fEditHeightScale = 0.4f;		//编辑框高度比例
	private OnUpdateListener m_updateListener = null;
	/**
	 * Set by either button before dismiss(), then read and cleared by the dismiss listener.
	 */
	private boolean m_bBtnHandled = false;
	
	public ContactUpdateTipDlg(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		super(context, cancelable, cancelListener);
		// Built without an update listener, so no OnUpdateListener callbacks reach the caller;
		// only the cancelListener passed here hears a user cancel.
		init(context, null);
	}

	public ContactUpdateTipDlg(Context context) {
		super(context);
		init(context, null);
	}
	
	public ContactUpdateTipDlg(Context context, OnUpdateListener listener, int theme) {
		super(context, theme);
		init(context, listener);
	}
	
	private void init(Context context, ContactUpdateTipDlg.OnUpdateListener listener) {
		m_strTitle = MerpApplication.getContext().getResources().getString(R.string.contact_dlg_title);
		setCanceledOnTouchOutside(false);
		
		m_updateListener = listener;
	}
	
	/**
	 * An overload taking String, not an override of Dialog.setTitle(CharSequence), so a String
	 * argument lands here; it only stores the text, and calls made after onCreate has run never
	 * change the visible title.
	 */
	public void setTitle(String strTitle) {
		m_strTitle = strTitle;
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contactinfo_update_dialog);
		
		//设置宽度
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Rounded to the nearest pixel: a 720-pixel screen gives 504.0 + 0.5, which truncates to
		// 504.
		lp.width = (int)(PixelHelper.getScreenWidth() * m_fDlgWidthScale + 0.5f);
		dialogWindow.setAttributes(lp);
		
		//标题
		TextView txtTiltle = (TextView)findViewById(R.id.title_dlg);
		txtTiltle.setText(m_strTitle);
		txtTiltle.setTextColor(Color.GRAY);
		
		
		m_btnOK = (Button)findViewById(R.id.btn_ok_dlg);
		int id = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix+"right_button_bk");
		m_btnOK.setBackgroundResource(id);
		m_btnOK.setTextColor(Color.WHITE);
		
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss() triggers the dismiss listener, which does not call onCancel after
				// onInputOK.
				m_bBtnHandled = true;
				if(null != m_updateListener){
					m_updateListener.onInputOK();
				}
				dismiss();
			}
		});
		
		m_btnCancel = (Button)findViewById(R.id.btn_cancel_dlg);
		id = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix+"left_button_bk");
		m_btnCancel.setBackgroundResource(id);
		m_btnCancel.setTextColor(Color.WHITE);
		
		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// onCancel runs here only, not again from the dismiss listener.
				m_bBtnHandled = true;
				if(null != m_updateListener){
					m_updateListener.onCancel();
				}
				dismiss();
			}
		});
		
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// This fires on every dismiss, including back key and programmatic dismissal. It
				// is skipped when the dialog was built without a listener or a button handled it.
				if(!m_bBtnHandled && null != m_updateListener){
					m_updateListener.onCancel();
				}
				// Cleared after the check so the next showing of this instance starts with no
				// button handled.
				m_bBtnHandled = false;
			}
		});
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	public interface OnUpdateListener {
		public void onInputOK();
		public void onCancel();
	}
}
