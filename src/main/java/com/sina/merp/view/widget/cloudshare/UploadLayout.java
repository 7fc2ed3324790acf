/*
 * Shows the pending uploads of one group as a list of rows, each with a file name, a progress
 * label, a progress bar and a cancel link. showView and updateView clear the container, ask
 * FileManager for the group's upload items and build one row per item through addNewItem, tagging
 * each row with its file ID. updateProcess finds a row by that tag and walks its nested layouts to
 * set the bar percentage and the "written/total" label. A cancel tap opens CancelFileTaskDlg and
 * records the row and file ID in static fields. On confirmation m_fileTask asks FileManager to
 * cancel that upload in currentGroupID and removes the row, with reenLock keeping removal and
 * progress walks apart.
 */
package com.sina.merp.view.widget.cloudshare;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.FileManagerItem;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.utils.MathUtil;
import com.sina.merp.view.widget.dialog.CancelFileTaskDlg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class UploadLayout extends LinearLayout {
	private static UploadLayout gInstance = null;
	/**
	 * Row and file ID picked by the latest cancel tap; being static they are shared by every
	 * UploadLayout instance, and onInputOK reads them back.
	 */
	private static LinearLayout taskLayout = null;
	private static String id = "";
	private RelativeLayout root = null;
	private LinearLayout mContextLayout = null;
	/**
	 * Fractions of screen width; with a 1080 px screen the constructor gives infoWidth
	 * (int)(885.25+0.5)=885 and padding and bar height (int)(12.65+0.5)=13.
	 */
	private final float infoWidthScale=0.8196721f;
	private final float PaddingScale=0.011709602f;
	private final float progressBarScale=0.011709602f;
	
	private int infoWidth=0;
	private int PaddingWidth=0;
	private int ProgressBarHeigh=0;
	/**
	 * Passed to TextView.setTextSize(float), so it is read as sp.
	 */
	private int m_nSelItemTextSize=11;
	/**
	 * Group whose uploads are listed; set by showView/updateView and passed to FileManager when a
	 * cancel is confirmed.
	 */
	private String currentGroupID="";
	private ReentrantLock reenLock=new ReentrantLock();
	
	
	public UploadLayout(Context context) {
		super(context);
		// Inflated without a parent, so the XML root's layout_ attributes are not applied; it is
		// attached with addView below.
		root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_upload, null);
		mContextLayout = (LinearLayout) root.findViewById(R.id.upload_layout);
		
		infoWidth=(int)(PixelHelper.getScreenWidth()*infoWidthScale+0.5f);
		PaddingWidth=(int)(PixelHelper.getScreenWidth()*PaddingScale+0.5f);
		ProgressBarHeigh=(int)(PixelHelper.getScreenWidth()*progressBarScale+0.5f);
		
		addView(root);
	}
	
	public UploadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_upload, null);
		mContextLayout = (LinearLayout) root.findViewById(R.id.upload_layout);
		
		infoWidth=(int)(PixelHelper.getScreenWidth()*infoWidthScale+0.5f);
		PaddingWidth=(int)(PixelHelper.getScreenWidth()*PaddingScale+0.5f);
		ProgressBarHeigh=(int)(PixelHelper.getScreenWidth()*progressBarScale+0.5f);
		
		addView(root);
	}
	
	/**
	 * Builds a horizontal row of [info column (text line of name and progress, then bar), cancel
	 * area, divider]; updateProcess relies on this exact nesting and on the "Progress" tag, so
	 * changes here must be mirrored there.
	 */
	public void addNewItem(FileManagerItem item){
		final LinearLayout tmpItemLayout;
		
		LinearLayout itemLayout=new LinearLayout(AppManager.create().topActivity());
		itemLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemLayout.setBackgroundColor(MerpApplication.getContext().getResources().getColor(R.color.upload_bk_color));
		
		LinearLayout infoLayout=new LinearLayout(AppManager.create().topActivity());
		infoLayout.setLayoutParams(new LayoutParams(infoWidth,LayoutParams.WRAP_CONTENT));
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams para;
		para=(LayoutParams)infoLayout.getLayoutParams();
		para.leftMargin=PaddingWidth;
		para.topMargin=PaddingWidth;
		para.bottomMargin=PaddingWidth;
		infoLayout.setLayoutParams(para);
				
		LinearLayout txtLayout=new LinearLayout(AppManager.create().topActivity());
		txtLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		txtLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView txtName=new TextView(AppManager.create().topActivity());
		
		txtName.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		txtName.setTextSize(m_nSelItemTextSize);
		txtName.setText(item.getFileName());
		txtName.setTextColor(MerpApplication.getContext().getResources().getColor(R.color.upload_txt_color));
		// updateProcess calls getTag().equals on every TextView in the text line, so each one
		// added here needs a non-null tag.
		txtName.setTag("Name");
		txtLayout.addView(txtName);
		
		TextView txtProgress=new TextView(AppManager.create().topActivity());
		txtProgress.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		para=(LayoutParams)txtProgress.getLayoutParams();
		para.leftMargin=10;
		txtProgress.setLayoutParams(para);
		txtProgress.setTextSize(m_nSelItemTextSize);
		// Initial label is the stored process value plus "M"; the first updateProcess call
		// replaces it with a written/total string.
		txtProgress.setText(item.getProcess()+"M");
		txtProgress.setTextColor(MerpApplication.getContext().getResources().getColor(R.color.upload_txt_color));
		txtProgress.setTag("Progress");
		txtLayout.addView(txtProgress);
		
		infoLayout.addView(txtLayout);
		
		ProgressBar pB=new ProgressBar(AppManager.create().topActivity(),null, android.R.attr.progressBarStyleHorizontal);
		pB.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,ProgressBarHeigh));
		pB.setMax(100);
		// Truncated to int; with max 100 the value is treated as a percentage.
		pB.setProgress((int)(item.getProcess()));
		pB.setProgressDrawable(MerpApplication.getContext().getResources().getDrawable(R.drawable.progress_drawable_upload));

		infoLayout.addView(pB);
		
		itemLayout.addView(infoLayout);
		
		RelativeLayout cancelLayout=new RelativeLayout(AppManager.create().topActivity());
		cancelLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		
		itemLayout.addView(cancelLayout);
		
		final TextView txtCancel=new TextView(AppManager.create().topActivity());
		RelativeLayout.LayoutParams txtCancelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtCancelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		txtCancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		txtCancel.setPadding(PaddingWidth, 0, PaddingWidth, 0);
		txtCancel.setTextSize(m_nSelItemTextSize);
		txtCancel.setText("取消上传");
		txtCancel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txtCancel.setTextColor(MerpApplication.getContext().getResources().getColor(R.color.upload_txt_color));
		txtCancel.setLayoutParams(txtCancelParams);
		
		cancelLayout.addView(txtCancel);
		
		TextView itemDivider=new TextView(AppManager.create().topActivity());
		itemDivider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,1));
		
		itemDivider.setBackgroundColor(MerpApplication.getContext().getResources().getColor(R.color.upload_txt_color));
		
		itemLayout.addView(itemDivider);
		
		
		// Final copies so the click listener can capture the row and its ID.
		tmpItemLayout=itemLayout;
		final String fileID=item.getFileID();

		txtCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row and ID are stored right after show(); onInputOK only runs later, when
				// the user confirms, so it sees them.
				CancelFileTaskDlg dialog = new CancelFileTaskDlg(AppManager.create().topActivity(), m_fileTask, R.style.PopupDialog,0);
				dialog.show();
				taskLayout = tmpItemLayout;
				id = fileID;
			}
		});
		mContextLayout.addView(itemLayout);
		// The file ID tag is how updateProcess finds this row; every child of mContextLayout must
		// be a LinearLayout with a non-null tag.
		itemLayout.setTag(fileID);
		
		mContextLayout.setClickable(true);
	}
	
	private CancelFileTaskDlg.fileTaskDlglistener m_fileTask = new CancelFileTaskDlg.fileTaskDlglistener() {
		@Override
		public void onInputOK() {
			
			// The row is only removed when FileManager reports the cancel succeeded; otherwise it
			// stays listed.
			if (FileManager.get().cancelUploadTask(id,currentGroupID) ) {
				//刷新界面
				reenLock.lock();
				mContextLayout.removeView(taskLayout);
				reenLock.unlock();
			}
		}
		
		@Override
		public void onInputCancel() {
		}
	};
	
	/**
	 * Percentage is written/totalsize*100 truncated, e.g. 512 of 2048 gives 25. A zero totalsize
	 * gives Infinity, cast to Integer.MAX_VALUE and clamped to 100, or NaN (cast to 0) when
	 * written is also 0.
	 */
	public void updateProcess(String id,int written,int totalsize){
		reenLock.lock();
		int count = (int)(written*1.0/totalsize*100);
		
		// Each child is cast to LinearLayout, matching the rows that addNewItem adds.
		for(int i=0;i<mContextLayout.getChildCount();i++){
			LinearLayout layout=(LinearLayout) mContextLayout.getChildAt(i);
		
			if(layout.getTag().equals(id)){//比较taskid
			
				for(int k=0;k<layout.getChildCount();k++)
				{
					View view = layout.getChildAt(k);
					if(view instanceof LinearLayout)
					{
						LinearLayout li =(LinearLayout)view;
						for(int j=0;j<li.getChildCount();j++)
						{
							View vi = li.getChildAt(j);
							
							if(vi instanceof ProgressBar)
							{
								ProgressBar bar = (ProgressBar)vi;
								// Clamps overshoot so the bar never exceeds its max of 100.
								if (count >= 100) {
									count = 100;
								}
								bar.setProgress(count);
							}
							else if(vi instanceof LinearLayout){
								LinearLayout textLinear=(LinearLayout)vi;
								for(int m=0;m<textLinear.getChildCount();m++){
									TextView txtVi=(TextView)textLinear.getChildAt(m);
									if(txtVi.getTag().equals("Progress")){
										String wri= MathUtil.intSizeWithString(written);
										String total= MathUtil.intSizeWithString(totalsize);
										txtVi.setText(wri+"/"+total);
									}
								}
								
							}
						}
					}
				}
				invalidate();
				// Only the first row whose tag matches is updated.
				break;
			}
		
		}
		reenLock.unlock();
	}
	
	/**
	 * Empties the list and hides the whole widget.
	 */
	public void removeView(){
		mContextLayout.removeAllViews();
		setVisibility(View.GONE);
	}
	
	/**
	 * HashMap gives no defined order, so rows can appear in any order; with a null or empty map
	 * the list is cleared but visibility is left as it was.
	 */
	public void showView(String curID){
		mContextLayout.removeAllViews();
		currentGroupID = curID;
		HashMap<String, FileManagerItem> map =FileManager.get().showUploadList(currentGroupID);
		
		if(null!=map && !map.isEmpty()){
			Iterator iter = map.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				
				FileManagerItem value = (FileManagerItem) entry.getValue();
				addNewItem(value);
			}
			setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Does the same as showView: rebuilds all rows from FileManager for the given group.
	 */
	public void updateView(String curID){
		mContextLayout.removeAllViews();
		currentGroupID = curID;
		
		HashMap<String, FileManagerItem> map =FileManager.get().showUploadList(currentGroupID);
		
		if(null!=map && !map.isEmpty()){
			Iterator iter = map.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				
				FileManagerItem value = (FileManagerItem) entry.getValue();
				addNewItem(value);
			}
			setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Adds two sample rows, IDs "1234" and "12345", without going through FileManager.
	 */
	public void test(){
		FileManagerItem item=new FileManagerItem();
		item.setFileName("测试文件1");
		item.setFileID("1234");
		item.setProcess(1);
		
		addNewItem(item);
		
		FileManagerItem item1=new FileManagerItem();
		item1.setFileName("测试文件2");
		item1.setFileID("12345");
		item1.setProcess(50);
		
		addNewItem(item1);
	}
}
