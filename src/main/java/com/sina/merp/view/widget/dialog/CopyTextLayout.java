/*
 * Full-screen overlay that offers a single copy button for a given string. The constructor builds
 * a screen-sized DialogBlockWidget backdrop and a button, sizes and places them, then adds the
 * backdrop before the button. Tapping the button puts the text on the clipboard, shows a toast and
 * hides the overlay; tapping the backdrop only hides it. Hiding sets the overlay GONE but does not
 * remove it from its parent.
 */
package com.sina.merp.view.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.view.widget.basic.BasicRelativeLayout;
import com.sina.merp.view.widget.common.DialogBlockWidget;

public class CopyTextLayout extends BasicRelativeLayout {

	private Button    m_txtCopy;
	private DialogBlockWidget m_BK;
	private static CopyTextLayout instance = null;
	
	private int nTextTopHeight = 0;
	private String m_strText = null;
	
	private final float m_layoutHeight = 0.33279744f;
	private final float m_layoutWidth = 0.9628571f;
	private final float m_txtCopyTopMargin = 0.14492753f;
	private final float m_txtCopyHeight = 0.14492753f;
	
	public CopyTextLayout(Context context,int nTextTopHeight,String strText) {
		super(context);
		// Lets touches that land on the overlay itself stop here instead of reaching views
		// underneath.
		setClickable(true);
		this.nTextTopHeight = nTextTopHeight;
		this.m_strText = strText;
		init(); 
	}
	
	private void init() {
		initWidget();
		initLayout();
		initView();
	}
	
	private void initWidget() {
		m_txtCopy = new Button(getContext());
		m_BK = new DialogBlockWidget(getContext(),PixelHelper.getScreenWidth(),PixelHelper.getScreenHeight());
	}
	
	@SuppressLint("NewApi")
	private void initLayout() {
		
		int width = PixelHelper.getScreenWidth();
		int height = PixelHelper.getScreenHeight();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = 0;
		setLayoutParams(layoutParams);
		
		// Button size depends on screen width alone: a 1080-pixel-wide screen gives 216 × 108, so
		// the button keeps a 2:1 shape whatever the screen height.
		RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams((int)(0.2* PixelHelper.getScreenWidth()), (int)(0.1*PixelHelper.getScreenWidth()));
		Params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// nTextTopHeight is the button's distance in pixels from the top of the overlay, as passed
		// by the caller.
		Params.topMargin = nTextTopHeight;
		m_txtCopy.setText("复制");
		m_txtCopy.setTextColor(Color.WHITE);
		m_txtCopy.setBackgroundResource(R.drawable.textview_dk_copy_bk);
		m_txtCopy.setLayoutParams(Params);
		
		final String strCopy = m_strText;
		m_txtCopy.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With null text a tap does nothing, and the overlay stays visible until the
				// backdrop is tapped.
				if(strCopy!= null){
					ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE); 
					clip.setText(strCopy);
					Toast.makeText(MerpApplication.getContext(), "已复制文本", Toast.LENGTH_SHORT).show();
					setVisibility(View.GONE);
				}
			}
		});
		
		m_BK.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
		});
	}
	
	private void initView() {
		 // Children draw in the order they are added, so the backdrop goes first and the button
		 // stays above it and receives its taps.
		 addView(m_BK);
		 addView(m_txtCopy);
	}
}
