/*
 * Hosts the account-binding flow as TitleBarFragment screens in the main_content container,
 * starting with BindPhoneFragment. changeFragment and changeFragmentWithParam record the shown
 * fragment in currentFragment. Both the title-bar back action and the hardware back key read that
 * record. setBlockState shows or dismisses a modal progress dialog. The back key goes from the
 * mail-confirm or initial-password screen to ForgetPinMainFragment, from there to
 * ConfirmStaticFragment, and otherwise finishes the activity.
 */
package com.sina.merp.sub_activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.fragment.bind.BindPhoneFragment;
import com.sina.merp.view.fragment.bind.ConfirmMailFragment;
import com.sina.merp.view.fragment.bind.ConfirmStaticFragment;
import com.sina.merp.view.fragment.bind.ForgetPinMainFragment;
import com.sina.merp.view.fragment.bind.SetInitialPswFragment;
import com.sina.merp.view.widget.block.BlockWidget;
import com.sina.merp.view.widget.common.EmptyLayout;

import org.kymjs.kjframe.ui.BindView;

public class BindActivity extends TitleBarActivity {
    @BindView(id = R.id.bind_root)
    RelativeLayout ll;
    @BindView(id = R.id.error_layout)
    private EmptyLayout mErrorLayout;
    private FrameLayout frameLayout;
    /**
     * Per instance, so blockView and materialDialog belong to this activity only.
     */
    private BlockWidget blockView;

    /**
     * Set only through the two changeFragment methods, and null until initWidget shows the first
     * screen.
     */
    TitleBarFragment currentFragment;

    private MaterialDialog materialDialog;

    @Override
    public void setRootView() {
        setContentView(R.layout.layout_bind);
    }

    @Override
    public void initWidget() {
        super.initWidget();

        frameLayout = (FrameLayout) this.findViewById(R.id.main_content);
        // setBlockState acts only when blockView is non-null, so this must run before any call to
        // it.
        blockView = new BlockWidget(this);
        frameLayout.addView(blockView);
        blockView.setVisibility(View.GONE);
        // The flow always opens on the phone-binding screen.
        changeFragment(new BindPhoneFragment());
    }

    /**
     * Records the target as currentFragment, then swaps it into main_content through the base
     * class. Back handling relies on this record, so screens should be switched through these
     * methods and not the base ones directly.
     */
    public void changeFragment(TitleBarFragment targetFragment) {
        currentFragment = targetFragment;
        super.changeFragment(R.id.main_content, targetFragment);
    }

    public void changeFragmentWithParam(TitleBarFragment targetFragment, Bundle bundle) {
        currentFragment = targetFragment;
        super.changeFragmentWithParam(R.id.main_content, targetFragment, bundle);
    }

    public TitleBarFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * When bShow is true, builds and shows a new indeterminate progress dialog with the "请求中..."
     * text and keeps it in materialDialog. When false, dismisses the dialog held there, which is
     * the one most recently shown. The msg argument is not used.
     */
    public void setBlockState(boolean bShow, String msg) {
        if ((bShow != true) && blockView != null) {
            materialDialog.dismiss();
        } else if (blockView != null) {
            materialDialog = new MaterialDialog.Builder(this)
                    .backgroundColor(this.getResources().getColor(R.color.white))
                    .contentColor(this.getResources().getColor(R.color.lt_setting_text_bk_color))
                    .widgetColor(this.getResources().getColor(R.color.lt_homeview_paint_bk_color))
                    .content("请求中...")
                    .progress(true, 0, true)
                    .progressIndeterminateStyle(false)
                    .show();
        }
    }

    @Override
    protected void onBackClick() {
        // The base back handling runs first, then the current fragment, if any, gets its own
        // onBackClick.
        super.onBackClick();
        if (currentFragment != null) {
            currentFragment.onBackClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, and repeats from a held key are
        // ignored. Example: on ConfirmMailFragment, back hides the keyboard and shows
        // ForgetPinMainFragment. Back again shows ConfirmStaticFragment. From any other screen,
        // back finishes the activity.
        if((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0){
        //物理 按钮点击
            if(currentFragment instanceof ConfirmMailFragment
                    || (currentFragment instanceof SetInitialPswFragment)) {
                InputMethodManager im_mgr = (InputMethodManager) MerpApplication.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                //隐藏输入法
                View focus = BindActivity.this.getCurrentFocus();
                if (null != focus) {
                    im_mgr.hideSoftInputFromWindow(focus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                changeFragment(new ForgetPinMainFragment());
            } else if(currentFragment instanceof ForgetPinMainFragment) {
                changeFragment(new ConfirmStaticFragment());
            } else {
                //结束当前页面
                finish();
            }
        }
        // Returns false for every key without calling super, so this method never reports a key as
        // consumed.
        return false;
    }
}
