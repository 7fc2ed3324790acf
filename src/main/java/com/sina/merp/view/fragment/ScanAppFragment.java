/*
 * Shows a download image sized from the screen width, under a title bar whose back button closes
 * the host activity with a slide animation.
 */
package com.sina.merp.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.helper.PixelHelper;

import org.kymjs.kjframe.ui.BindView;

public class ScanAppFragment extends TitleBarFragment {

    @BindView( id = R.id.download_view_img)
    private ImageView m_imgDownload;

    @BindView( id = R.id.download_view_text)
    private TextView m_txtDownload;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View rootView = View.inflate(outsideAty, R.layout.layout_qr_download, null);

        return rootView;
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);


        // The cast requires the image's parent to be a RelativeLayout. The height is 70% of the
        // screen width, truncated to an int, and the width copies it to make a square, so a 1080
        // px screen gives 756 by 756.
        RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) m_imgDownload.getLayoutParams();
        imgLayoutParams.height = (int)(PixelHelper.getScreenWidth()*0.7f);
        imgLayoutParams.width = imgLayoutParams.height;
        // Setting the params back makes the view take on the new size.
        m_imgDownload.setLayoutParams(imgLayoutParams);

    }

    @Override
    public void onBackClick() {
        super.onBackClick();

        // overridePendingTransition follows finish so the exit slides out to the right.
        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);

        actionBarRes.title = getString(R.string.title_scan_img);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }
}
