/*
 * A help screen with one tappable entry that asks ViewHandler to show a fixed web page without the
 * bottom bar. Its back action closes the hosting activity with the slide-out transition.
 */
package com.sina.merp.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sina.merp.R;
import com.sina.merp.view.handler.ViewHandler;

import org.kymjs.kjframe.ui.BindView;

public class HelpCenterFragment extends TitleBarFragment {
 
	@BindView(id = R.id.cms_layout,click = true)
    LinearLayout m_layoutCMS;
	
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		return View.inflate(getActivity(), R.layout.layout_help_center_view, null);
	}
	
	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) { 
        actionBarRes.title = getString(R.string.title_help_center);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }
	
	@Override
	public void onBackClick() {
		super.onBackClick();
		// The transition is overridden right after finish so that the screen slides out to the
		// right.
		this.outsideAty.finish();
		this.outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
	}
	
	@Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) { 
            case R.id.cms_layout:
                // Posts the fixed address as the message object; ViewHandler's handling of
                // WEB_VIEW_SHOW_WITHOUT_BOTTOM decides how the page opens.
                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, "https://merpproxy.example/my.erp.example/my_m4/index.php/serviceAccount/serviceAccount/index?&id=4220E380-2F76-9956-1215-F691EDC4735A&backurl=https://merpproxy.example/my.erp.example/my_m4/index.php/serviceAccount/serviceAccount/slist").sendToTarget();
				break;
            default:
                break;
        }
    }
}
