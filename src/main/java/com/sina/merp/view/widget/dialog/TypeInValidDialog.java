/*
 * Shows a one-button notice for invalid input: onCreate inflates the layout, sizes the window to
 * 80% of the screen width and themes the OK button, whose click notifies the optional listener
 * before dismissing.
 */
package com.sina.merp.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.sina.merp.R;
import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.helper.PixelHelper;

/**
 * 无效输入提示框
 * 
 */
public class TypeInValidDialog extends Dialog {

	private Button m_btnOK = null;

	/**
	 * Fraction of the screen width used for the dialog; on a 1081-pixel screen, 1081*0.8+0.5 =
	 * 865.3, which truncates to 865, so the cast rounds to the nearest pixel.
	 */
	private final float m_fDlgWidthScale = 0.8f;

	private TypeInValidlistener m_listener;


	/**
	 * No listener is set here, so OK only dismisses.
	 */
	public TypeInValidDialog(Context context) {
		super(context);
		init(context, null);
	}

	public TypeInValidDialog(Context context, TypeInValidlistener listener,
			int theme) {
		super(context, theme);
		init(context, listener);
	}

	protected void init(Context context, TypeInValidlistener listener) {
		m_listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_invalid_dialog);

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (PixelHelper.getScreenWidth() * m_fDlgWidthScale + 0.5f);
		window.setAttributes(lp);

		m_btnOK = (Button) findViewById(R.id.btn_type_invalid_dlg);
		// Looks up the button background by name with the current theme prefix prepended, so the
		// drawable follows the active theme.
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

	}

	public interface TypeInValidlistener {

		public void onInputOK();
	}
}
