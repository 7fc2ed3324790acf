/*
 * Asks the user whether to cancel a running upload or download, and picks the title text from the
 * task type given at construction. Each of the two buttons sets m_bHandled, reports to the
 * listener and dismisses; the dismiss listener installed in onCreate reports cancel for any other
 * dismissal, such as the back key. Because show() clears the flag, one instance can be shown
 * repeatedly and each showing reports at most one callback.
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

public class CancelFileTaskDlg extends Dialog {
	
	private fileTaskDlglistener listener = null ;
	private TextView title = null;
	
	private Button m_btnOK = null;
	private Button m_btnCancel = null;
	
	private final float m_fDlgWidthScale = 0.7f;  		//对话框宽度比例
	
	/**
	 * Values for the type argument; any value other than TASK_UPLOAD falls through to the download
	 * title in onCreate.
	 */
	public static final int TASK_UPLOAD = 0;
	public static final int TASK_DOWNLOAD = 1;
	
	private int taskType;
	
	/**
	 * True once a button has reported a choice during the current showing; read by the dismiss
	 * listener and reset only by show().
	 */
	private boolean m_bHandled = false;
	
	public CancelFileTaskDlg(Context context) {
		super(context);
	}
	
	public CancelFileTaskDlg(Context context, fileTaskDlglistener listener, int theme, int type) {
		super(context, theme);
		init(context, listener, type);
	}
	
	private void init(Context context, fileTaskDlglistener listener, int type) {
		setCanceledOnTouchOutside(false);
		
		taskType = type;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cancel_filetask_dialog);
		
		//设置宽度
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Rounds to the nearest pixel: on a 1080-pixel-wide screen 1080 × 0.7 = 756.0, and adding
		// 0.5 then truncating gives 756; at 1079 pixels, 755.3 + 0.5 truncates to 755.
		lp.width = (int)(PixelHelper.getScreenWidth() * m_fDlgWidthScale + 0.5f);
		dialogWindow.setAttributes(lp);

		
		//标题
		title = (TextView)findViewById(R.id.title_dlg);
		
		if(taskType == TASK_UPLOAD){
			title.setText(MerpApplication.getContext().getResources().getString(R.string.upload_cancel));
		}else {
			title.setText(MerpApplication.getContext().getResources().getString(R.string.download_cancel));
		}
		
		title.setTextColor(Color.GRAY);
		
		m_btnOK = (Button)findViewById(R.id.btn_ok_dlg);
		// The drawable is looked up by a name built from ThemeConfig.prefix and a fixed suffix, so
		// the OK button's background follows the current theme prefix.
		int id = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix+"right_button_bk");
		m_btnOK.setBackgroundResource(id);
		m_btnOK.setTextColor(Color.WHITE);
		
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_bHandled = true;
				listener.onInputOK();
				// The flag keeps the dismiss listener below from following onInputOK with
				// onInputCancel.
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
				m_bHandled = true;
				listener.onInputCancel();
				// The flag keeps the dismiss listener from calling onInputCancel a second time.
				dismiss();
			}
		});
		
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// This runs on every dismiss; it reports cancel only when no button already did.
				if(null != listener && !m_bHandled){
					listener.onInputCancel();
				}		
			}
		});
	}
	
	@Override
	public void show() {
		// The dismiss listener never clears the flag, so without this reset a button tap in an
		// earlier showing would suppress the cancel report when a later showing is closed with the
		// back key.
		m_bHandled = false;
		super.show();
	}
	
	public interface fileTaskDlglistener {
		void onInputOK();
		void onInputCancel();
	}
}
