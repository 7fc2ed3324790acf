/*
 * A full-screen overlay: a CrossLoginView with the message as the background, plus a confirm and a
 * cancel button stacked near the bottom. Every size derives from the screen dimensions from
 * PixelHelper. Callers fetch the buttons through the getters to attach their own handlers. Being
 * clickable, the layout consumes touches that miss the buttons, so they do not reach views
 * underneath.
 */
package com.sina.merp.view.widget.qrcode;

import android.content.Context;
import android.widget.RelativeLayout;

import com.sina.merp.helper.PixelHelper;
import com.sina.merp.view.widget.basic.BasicRelativeLayout;

public class CrossLoginLayout extends BasicRelativeLayout {

    CrossLoginButtonWidget confirmBtn;
    CrossLoginButtonWidget cancelBtn;

    public CrossLoginLayout(Context context, String msg) {
        super(context);
        init(msg);
        this.setClickable(true);
        this.setFocusable(true);
    }

    private void init(String msg) {
        CrossLoginView crossLoginView = new CrossLoginView(getContext(), msg);
        confirmBtn = new CrossLoginButtonWidget(getContext(), "确定", false);
        cancelBtn = new CrossLoginButtonWidget(getContext(), "取消", true);

        int totalWidth = PixelHelper.getScreenWidth();
        int totalHeight = PixelHelper.getScreenHeight();

        RelativeLayout.LayoutParams crossLoginParams;
        crossLoginParams = new RelativeLayout.LayoutParams(totalWidth, totalHeight);
        
        // The same params object is given to the layout and to its background view, so both span
        // the whole screen.
        this.setLayoutParams(crossLoginParams);
        crossLoginView.setLayoutParams(crossLoginParams);

        LayoutParams btnParams;
        // On a 1080x1920 screen: buttonHeight 135, buttonWidth 972, leftMargin 54, and topMargin
        // 1920 - 945/2 = 1920 - 472 = 1448.
        int buttonHeight = (int) (totalWidth / 8F);
        int buttonWidth = totalWidth * 9 / 10;
        int leftMargin = (totalWidth - buttonWidth) / 2;
        int topMargin = totalHeight - buttonHeight * 7 / 2;
        btnParams = new LayoutParams(buttonWidth, buttonHeight);
        btnParams.leftMargin = leftMargin;
        btnParams.topMargin = topMargin;
        confirmBtn.setLayoutParams(btnParams);

        // 取消按钮
        int width = totalWidth * 9 / 10;
        int left = (totalWidth - buttonWidth) / 2;
        btnParams = new LayoutParams(width, buttonHeight);
        btnParams.leftMargin = left;
        // Continuing the example, the cancel top is 202 + 1448 = 1650. That leaves a 67-pixel gap
        // below the confirm button, which ends at 1583, and 135 pixels below the cancel button.
        btnParams.topMargin = buttonHeight * 3 / 2 + topMargin;
        cancelBtn.setLayoutParams(btnParams);

        // Children draw in the order they are added, so the background view goes first and both
        // buttons render above it.
        this.addView(crossLoginView);
        this.addView(cancelBtn);
        this.addView(confirmBtn);
    }

    public CrossLoginButtonWidget getConfirmBtn() {
        return confirmBtn;
    }

    public CrossLoginButtonWidget getCancelBtn() {
        return cancelBtn;
    }

}
