/*
 * Shows the current six-digit dynamic passcode as LED digits with a countdown bar, and lets the
 * user copy it or open the help, sync-clock and view-code pages. initData registers two
 * PasscodeRefresher listeners: the one under key 1 redraws the digits and the one under key 2
 * moves the bar. onResume redraws both at once, so the screen does not wait for the next refresher
 * event. widgetClick sends each tap to copyText, to a ViewHandler web-view message, or to
 * changeAnim, which starts SimpleBackActivity with a page value.
 */
package com.sina.merp.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.LedTextView;
import com.sina.vdun.internal.utils.ToastUtils;

import org.kymjs.kjframe.ui.BindView;

/**
 * @description 动态码管理页面
 */
public class VdunAdminFragment extends TitleBarFragment {
    /**
     * Its range is set to 0..1000 in initWidget, and the listeners and onResume scale the
     * refresher phase to that range.
     */
    @BindView(id = R.id.home_passcoder_bar, click = false)
    private RoundCornerProgressBar progressbar; // 动态码进度条计时器
    @BindView(id = R.id.home_passcoder_layout, click = true)
    private LinearLayout m_LedLayout; // 动态码容器
    @BindView(id = R.id.see_clock_layout, click = true)
    LinearLayout m_layoutSeeroclock; // 查看动态码窗口
    @BindView(id = R.id.syncho_clock_layout, click = true)
    LinearLayout m_layoutSynchroclock; // 同步时钟窗口
    
    @BindView(id = R.id.home_passcoder_txt1, click = false)
    private LedTextView m_LedView1; // 动态码第一位数字
    @BindView(id = R.id.home_passcoder_txt2, click = false)
    private LedTextView m_LedView2; // 动态码第二位数字
    @BindView(id = R.id.home_passcoder_txt3, click = false)
    private LedTextView m_LedView3; // 动态码第三位数字
    @BindView(id = R.id.home_passcoder_txt4, click = false)
    private LedTextView m_LedView4; // 动态码第四位数字
    @BindView(id = R.id.home_passcoder_txt5, click = false)
    private LedTextView m_LedView5; // 动态码第五位数字
    @BindView(id = R.id.home_passcoder_txt6, click = false)
    private LedTextView m_LedView6; // 动态码第六位数字
    @BindView(id = R.id.help_layout, click = true)
    private LinearLayout help_layout; //  帮助事件
    @BindView(id = R.id.copy_layout, click = true)
    private LinearLayout copy_layout; //  复制事件

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return View.inflate(getActivity(), R.layout.layout_vdun_admin_view, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        actionBarRes.title = getString(R.string.title_vdun_admin);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }
    
    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // A range of 1000 gives the bar fine steps: a phase of 0.25 becomes setProgress(250), and
        // the (int) cast truncates any fraction below one step.
        progressbar.setProgress(0);
        progressbar.setMax(1000);
    }
    
    @Override
    protected void initData() {
        super.initData();
        // The listener under key 1 redraws the six digits from the refresher's current passcode.
        PasscodeRefresher.addEventListener(1, new PasscodeRefresher.Listener() {
            @Override
            public void onChange() {
                refreshPasscode();
            }
        });
        
        // The listener under key 2 only moves the bar, using the same phase-times-1000 scaling as
        // onResume.
        PasscodeRefresher.addEventListener(2, new PasscodeRefresher.Listener() {
            @Override
            public void onChange() {
                progressbar.setProgress((int) (PasscodeRefresher.getPhase() * 1000));
                progressbar.invalidate();
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The digits and bar are drawn here as well as in the listeners, so a page that comes back
        // to the front shows the current code and phase at once.
        refreshPasscode();
        progressbar.setProgress((int) (PasscodeRefresher.getPhase() * 1000));
        progressbar.invalidate();
    }

    /**
     * @description 刷新动态码展示列表
     */
    public void refreshPasscode() {
        // Each character goes to the LED view at its index; for "482915", view 1 gets "4" and view
        // 6 gets "5".
        String strPasscode = PasscodeRefresher.getPasscode();

        // Characters after the sixth have no view and are dropped. If the code is shorter than
        // six, the remaining views keep whatever text they showed before.
        for (int i = 0; i < strPasscode.length(); i++) {
            if (i == 0) {
                m_LedView1.setTimeViewText(strPasscode.substring(i, i + 1));
            } else if (i == 1) {
                m_LedView2.setTimeViewText(strPasscode.substring(i, i + 1));
            } else if (i == 2) {
                m_LedView3.setTimeViewText(strPasscode.substring(i, i + 1));
            } else if (i == 3) {
                m_LedView4.setTimeViewText(strPasscode.substring(i, i + 1));
            } else if (i == 4) {
                m_LedView5.setTimeViewText(strPasscode.substring(i, i + 1));
            } else if (i == 5) {
                m_LedView6.setTimeViewText(strPasscode.substring(i, i + 1));
            }
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // The hosting activity is finished and slides out to the right, the reverse of the
        // slide-in used in changeAnim.
        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }
    
    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.help_layout:
                // The help page is opened by posting a message to ViewHandler, which shows the
                // guide URL in a web view without the bottom bar.
                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,
                        "https://proxy.example/erp.example/my_m6/app/index.php/b/home-vdunGuide").sendToTarget();
                break;
            // Tapping the digits and tapping the copy button do the same thing, and both log the
            // "copyCode" event.
            case R.id.home_passcoder_layout:
                copyText();
                CommonUtils.simaEvent("copyCode");
                break;
            case R.id.syncho_clock_layout:
                changeAnim(v.getId());
                break;
            case R.id.copy_layout:
                copyText();
                CommonUtils.simaEvent("copyCode");
                break;
            case R.id.see_clock_layout:
                changeAnim(v.getId());
                break;
        }
    }

    /**
     * @description 拷贝动态码到剪贴板
     */
    private void copyText() {
        // The copied text is read back from the six LED views rather than fetched again from
        // PasscodeRefresher, so the clipboard gets exactly the digits on screen.
        ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(m_LedView1.getTimeViewText()).append(m_LedView2.getTimeViewText())
                .append(m_LedView3.getTimeViewText()).append(m_LedView4.getTimeViewText())
                .append(m_LedView5.getTimeViewText()).append(m_LedView6.getTimeViewText());
        clip.setText(sBuffer);
        ToastUtils.show(MerpApplication.getContext(), "已复制动态码");
    }

    /**
     * @description 跳转页面处理
     * @param v
     */
    private void changeAnim(int v) {
        // pageValue stays -1 for any other id, but widgetClick only calls this method with the two
        // ids checked below.
        int pageValue = -1;
        if (v == R.id.syncho_clock_layout) {
            pageValue = SimpleBackPage.SYNCCLOCK.getValue();
            CommonUtils.simaEvent("syncClock");
        } else if (v == R.id.see_clock_layout) {
            CommonUtils.simaEvent("checkVdunCode");
            pageValue = SimpleBackPage.SERIAL.getValue();
        }
        
        // SimpleBackActivity reads which page to show from "sba_content_key"; "sba_datat_key"
        // carries an empty string because neither page needs extra data.
        Intent i = new Intent(outsideAty, SimpleBackActivity.class);
        i.putExtra("sba_content_key", pageValue);
        i.putExtra("sba_datat_key", "");
        outsideAty.startActivity(i);
        // The new page slides in from the right, which onBackClick mirrors when closing.
        outsideAty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
    }
}
