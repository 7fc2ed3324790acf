/*
 * Asks the user to confirm uploading the file whose Uri FileManager holds, showing its name, size,
 * type icon and whether the device is on Wi-Fi. onCreate picks the read-only-capable layout when
 * the path ends with a suffix from the fileOnlyRead array, sizes and themes the window, then
 * setInfo fills the views. Any exception from setInfo closes the dialog. OK and Cancel each notify
 * the optional listener and dismiss; for matching files a checkbox and its label toggle the
 * readOnly flag, raising onReadOnly or onNormal and showing or hiding the read-only badge.
 */
package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.CheckBox;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.helper.OpenFileHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.utils.StringUtil;

import java.io.File;

/**
 * 分享释放提示框
 * 
 */
public class UploadDialog extends Dialog {

	private Button m_btnOK = null;
	private Button m_btnCancel = null;
	private TextView m_filename = null;
	private TextView m_filesize=null;
	private ImageView m_fileimg=null;
	private TextView m_wifiState = null;
	/**
	 * Read-only badge; it is only looked up in the upload_onlyread_dialog layout, and the toggles
	 * in setInfo show or hide it.
	 */
	private ImageView iv_file_readonly;

	private final float m_fDlgWidthScale = 0.8f;

	private upLoadDlglistener m_listener;
	private RelativeLayout checkBox_rl;
	private CheckBox checkBox;
	private TextView readOnly_tv;
	
	/**
	 * Tracks the toggle state so a tap on the label can flip it; the checkbox callback and the
	 * label both keep it in step with the listener calls.
	 */
	private boolean readOnly = false;
	private Uri  uploadUri;

	public UploadDialog(Context context) {
		super(context);
		init(context, null);
	}

	public UploadDialog(Context context, upLoadDlglistener listener,
			int theme) {
		super(context, theme);
		init(context, listener);
	}

	protected void init(Context context, upLoadDlglistener listener) {
		// Touching outside does not close the dialog, so it normally ends through OK or Cancel.
		this.setCanceledOnTouchOutside(false);
		m_listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uploadUri = FileManager.get().getUploadUri();
		// Passing the Uri string through File normalizes its separators before the suffix test.
		String filePath = new File(uploadUri.toString()).toString();
		String[] array = MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead);
		boolean checkEndsWith = CommonUtils.checkEndsWithInArray(filePath, array);
		if(checkEndsWith){
			setContentView(R.layout.upload_onlyread_dialog);
			
			iv_file_readonly = (ImageView) findViewById(R.id.iv_file_readonly);
		}else{
			setContentView(R.layout.upload_dialog);
		}
		
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (PixelHelper.getScreenWidth() * m_fDlgWidthScale + 0.5f);
		window.setAttributes(lp);

		checkBox_rl = (RelativeLayout) findViewById(R.id.checkBox_rl);
		m_btnOK = (Button) findViewById(R.id.upload_ok);
		int id = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix
				+ "right_button_bk");
		m_btnOK.setBackgroundResource(id);
		m_btnOK.setTextColor(Color.WHITE);
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (m_listener != null)
					m_listener.onInputOK();
				dismiss();
			}
		});

		m_btnCancel = (Button) findViewById(R.id.upload_cancel);
		id = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix
				+ "left_button_bk");
		m_btnCancel.setBackgroundResource(id);
		m_btnCancel.setTextColor(Color.WHITE);
		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (m_listener != null)
					m_listener.onInputCancel();
				dismiss();
			}
		});
		m_filename = (TextView) findViewById(R.id.upload_file_name);
		m_filesize = (TextView) findViewById(R.id.upload_file_size);
		m_fileimg = (ImageView) findViewById(R.id.upload_file_img);
		m_wifiState = (TextView) findViewById(R.id.upload_tip);
		// Any failure while reading the file info closes the dialog rather than leaving it half
		// filled.
		try
		{
			setInfo();
		}
		catch(Exception e)
		{
			this.dismiss();
		}

	}


	private void setInfo() {
		
		if (uploadUri != null) {
			// Decoding turns escapes such as %20 into characters; lastIndexOf gives -1 when there
			// is no slash, so the +1 keeps the whole string.
			String upUrl = Uri.decode(uploadUri.toString());
			String fileInfo = upUrl.substring(upUrl.lastIndexOf("/")+1);
			
			// Shortens the displayed name with a limit of 15.
			m_filename.setText(StringUtil.cropString(fileInfo, 15));
			
			File f ;
			String size;
			// Without a path part, the whole Uri string is used as the file path; with a path, the
			// "ssy#sina" marker also keeps the whole string, and otherwise only the path is used.
			if(uploadUri.getPath()==null)
			{
				f = new File(uploadUri.toString());
				size = CommonUtils.bytesTokb(f.length());
				m_fileimg.setBackgroundResource(OpenFileHelper.getFileType(f.getName(), MerpApplication.getContext()));
			}
			else
			{
				if (uploadUri.toString().contains("ssy#sina"))
					f = new File(uploadUri.toString());
				else
			   f = new File(uploadUri.getPath());
			
			   size = CommonUtils.bytesTokb(f.length());
			
			   // An empty size string triggers a second read of the length.
			   if(size.equals(""))
			   {
				   size = CommonUtils.bytesTokb(f.length());
			   }
			   m_fileimg.setBackgroundResource(OpenFileHelper.getFileType(f.getName(),MerpApplication.getContext()));
			}
			CommonUtils.getShareFileName(MerpApplication.getContext());
			// For Uris with the marker, the displayed name is replaced with the share file name.
			if(uploadUri.toString().contains("ssy#sina"))
			   m_filename.setText(CommonUtils.getShareFileName(MerpApplication.getContext()));
			m_filesize.setText(size);
			
			String strfile = f.toString();

			String[] fileOnlyRead = MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead);
			// The read-only test runs again on the resolved File path, which may differ from the
			// Uri string tested in onCreate.
			boolean isReadOnly = CommonUtils.checkEndsWithInArray(strfile,fileOnlyRead);
			if (isReadOnly) {
				// 只读文件
				readOnly_tv = (TextView) findViewById(R.id.readonly_tv);
				checkBox = (CheckBox) findViewById(R.id.checkBox);

				checkBox.setOncheckListener(new CheckBox.OnCheckListener() {
					
					@Override
					public void onCheck(CheckBox checkBox, boolean isChecked) {
						if(isChecked){
							readOnly = true;
							if (m_listener != null) m_listener.onReadOnly();
							iv_file_readonly.setVisibility(View.VISIBLE);
						}else{
							readOnly = false;
							if (m_listener != null) m_listener.onNormal();
							iv_file_readonly.setVisibility(View.GONE);
						}
					}
				});
				readOnly_tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A label tap flips the flag and syncs the checkbox, then fires the same
						// listener call and badge change as the checkbox path.
						if(readOnly){
							readOnly = false;
							checkBox.setChecked(false);
							if (m_listener != null) m_listener.onNormal();
							iv_file_readonly.setVisibility(View.GONE);
						}else{
							readOnly = true;
							checkBox.setChecked(true);
							if (m_listener != null) m_listener.onReadOnly();
							iv_file_readonly.setVisibility(View.VISIBLE);
						}
					}
				});
				checkBox_rl.setVisibility(View.VISIBLE);
			
			}

			// The tip text reflects the network type at the moment the dialog is built.
			if (NetworkUtil.isWifi()) {
				m_wifiState.setText(R.string.upload_dlg_wifi);
			} else {
				m_wifiState.setText(R.string.upload_dlg_not_wifi);
			}
		}
	}

	public interface upLoadDlglistener {

		public void onInputOK();
		
		public void onInputCancel();
		
		public void onReadOnly();
		
		public void onNormal();
	}
}
