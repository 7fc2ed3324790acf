/*
 * Shows one file being downloaded and lets the user open it once it is ready. initWidget places
 * the widgets using fractions of the screen width, and initData then calls setInfo after a short
 * delay. setInfo resets the view and starts the download through FileManager. updateProgress
 * redraws the bar and the size text as bytes arrive, and downloadFinish enables the open button.
 * curDownLoadID is non-empty only between setInfo and downloadFinish, and Back uses it to choose
 * between a cancel-confirm dialog and closing at once. The progress state is kept in static
 * fields, so every instance shares it.
 */
package com.sina.merp.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.OpenFileHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.MathUtil;
import com.sina.merp.utils.StringUtil;
import com.sina.merp.view.widget.dialog.CancelFileTaskDlg;

import java.io.File;

import org.kymjs.kjframe.ui.BindView;

public class FilePreviewFragment extends TitleBarFragment {

    @BindView(id = R.id.preview_file_img)
    ImageView fileimg;
    @BindView(id = R.id.preview_file_name)
    TextView filename;
    @BindView(id = R.id.preview_file_progess_txt)
    TextView filesize;
    @BindView(id = R.id.progress_layout)
    LinearLayout layout_progress;
    @BindView(click = true, id = R.id.preview_file_cancel)
    ImageView imgCancel;
    @BindView(click = true, id = R.id.preview_open_btn)
    Button btnOpen;
    @BindView(id = R.id.preview_file_progess_bar)
    ProgressBar progress;

    /**
     * Static, so it is shared by every instance; initData sets it straight from the bundle.
     */
    private static String fileUrl;
    private static String fileName;
    private static String totalSize = "";
    /**
     * Static, so it outlives this fragment; setInfo and downloadFinish reset it to -1.
     */
    private static int lastWritten = -1;
    /**
     * Divisor for the percentage in updateProgress; it stays -1 until setInfo stores the file
     * size.
     */
    private static int totalIntSize = -1;

    /**
     * Each ratio is multiplied by the screen width, including the vertical margins, so the layout
     * scales with the width alone.
     */
    private final float m_imgTopHeight = 0.235f;
    private final float m_gapHeight = 0.0823f;
    private final float m_imgHeight = 0.18735363f;
    private final float m_txtHeight = 0.08430913f;

    /**
     * An empty string means no download is pending; setInfo fills it and downloadFinish clears it.
     */
    private String curDownLoadID = "";
    /**
     * Stays null until downloadFinish, so tapping the open button before then does nothing.
     */
    private File downloadFile;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(outsideAty, R.layout.layout_file_preview, null);
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);

        // Running bottom edge: each widget's top margin is one gap below the previous one. For
        // example, at width 1080 the image margin is (int)(253.8+0.5)=254 and its size is 202, so
        // currentHeight becomes 456; the name margin is 456+89=545.
        int currentHeight = 0;
        //图片框
        RelativeLayout.LayoutParams paramImg = (RelativeLayout.LayoutParams) fileimg.getLayoutParams();
        paramImg.topMargin = (int) (PixelHelper.getScreenWidth() * m_imgTopHeight + 0.5f) + currentHeight;
        paramImg.width = (int) (PixelHelper.getScreenWidth() * m_imgHeight + 0.5f);
        paramImg.height = paramImg.width;
        fileimg.setLayoutParams(paramImg);

        currentHeight = paramImg.topMargin + paramImg.height;

        //文件名
        RelativeLayout.LayoutParams paramName = (RelativeLayout.LayoutParams) filename.getLayoutParams();
        paramName.topMargin = (int) (PixelHelper.getScreenWidth() * m_gapHeight + 0.5f) + currentHeight;
        filename.setLayoutParams(paramName);

        // Advances by one gap as the name's height rather than by its measured height.
        currentHeight = paramName.topMargin + (int) (PixelHelper.getScreenWidth() * m_gapHeight + 0.5f);

        //文件大小
        RelativeLayout.LayoutParams paramSize = (RelativeLayout.LayoutParams) filesize.getLayoutParams();
        paramSize.topMargin = (int) (PixelHelper.getScreenWidth() * m_gapHeight + 0.5f) + currentHeight;
        filesize.setLayoutParams(paramSize);

        currentHeight = paramSize.topMargin + (int) (PixelHelper.getScreenWidth() * m_gapHeight + 0.5f);

        //下载进度条
        RelativeLayout.LayoutParams paramProgress = (RelativeLayout.LayoutParams) layout_progress.getLayoutParams();
        paramProgress.topMargin = (int) (PixelHelper.getScreenWidth() * m_gapHeight + 0.5f) + currentHeight;
        paramProgress.height = (int) (PixelHelper.getScreenWidth() * m_txtHeight + 0.5f);
        layout_progress.setLayoutParams(paramProgress);

        currentHeight = paramProgress.topMargin + paramProgress.height;
        progress.setProgressDrawable(this.outsideAty.getResources().getDrawable(R.drawable.progress_drawable_upload));

        //打开按钮
        RelativeLayout.LayoutParams paramBtn = (RelativeLayout.LayoutParams) btnOpen.getLayoutParams();
        paramBtn.topMargin = (int) (PixelHelper.getScreenWidth() * m_gapHeight + 0.5f) + currentHeight;
        btnOpen.setLayoutParams(paramBtn);
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle data = ((SimpleBackActivity) outsideAty).getBundleData();
        // setInfo is posted 200 ms later instead of being called directly, so fileUrl and fileName
        // below are set before it runs.
        final Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without an MD5 the file_uid gets "&sysid=" appended and goes through the common
                // download path; with an MD5 the raw file_uid and hash are passed.
                if (data.getString("MD5") == null) {
                    String url = data.getString("file_uid") + "&sysid=" + data.getString("sysid");
                    setInfo(data.getString("name"), url, data.getInt("origin_file_size"), "",true);
                } else {
                    setInfo(data.getString("name"), data.getString("file_uid"), data.getInt("origin_file_size"), data.getString("MD5"),false);
                }
            }
        }, 200);
        fileUrl = data.getString("file_uid");
        fileName = data.getString("name");
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        Back();
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);
        actionBarRes.title = getString(R.string.title_file_preview);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);

        switch (v.getId()) {

            case R.id.preview_file_cancel:
                Back();
                break;
            case R.id.preview_open_btn:
                if (downloadFile != null) {
                    OpenFileHelper.openFile(downloadFile, outsideAty);
                }
                break;
        }
    }

    /**
     * Confirming the dialog closes the screen and cancels the pending task; choosing cancel leaves
     * the download running.
     */
    private CancelFileTaskDlg.fileTaskDlglistener m_fileTask = new CancelFileTaskDlg.fileTaskDlglistener() {
        @Override
        public void onInputOK() {
            //下载取消界面
            outsideAty.finish();
            outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            FileManager.get().cancelDownLoadTask(curDownLoadID);
        }

        @Override
        public void onInputCancel() {

        }
    };

    public void Back() {
        // A pending download requires confirmation through the dialog before leaving.
        if (!curDownLoadID.equals("")) {
            CancelFileTaskDlg m_dialog = new CancelFileTaskDlg(outsideAty, m_fileTask, R.style.PopupDialog, 1);
            m_dialog.show();
        } else {
            outsideAty.finish();
            outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            // In this branch curDownLoadID is the empty string.
            FileManager.get().cancelDownLoadTask(curDownLoadID);
        }

    }

    /**
     * If the name or the url is null, nothing changes and no download starts.
     */
    public void setInfo(String fName, String url, int fileSize, String fMD5,boolean common) {
        if (fName != null && url != null) {
            // The common path uses downloadCommon; the other path uses downloadPrefix with
            // "&device=android" appended. The converted result becomes the task id that is later
            // used for cancelling.
            String download = common ? FileManager.get().downloadCommon + url : FileManager.get().downloadPrefix + url + "&device=android";
            curDownLoadID = ConfigHelper.convertUrl(download);
            downloadFile = null;

            String name = StringUtil.cropString(fName, 15);
            filename.setText(name);
            totalIntSize = fileSize;
            // Resets the high-water mark so that a previous file's count cannot hold the bar up.
            lastWritten = -1;
            totalSize = MathUtil.intSizeWithString(fileSize);
            filesize.setText(totalSize);
            int resid = OpenFileHelper.getFileType(fName, outsideAty);
            fileimg.setBackgroundResource(resid);
            progress.setProgress(0);
            layout_progress.setVisibility(View.VISIBLE);
            // The button stays disabled, with the left themed background, until downloadFinish.
            btnOpen.setEnabled(false);
            resid = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix + "left_button_bk");
            btnOpen.setBackgroundResource(resid);
            btnOpen.setTextColor(Color.WHITE);

            // The download starts only after the view has been reset.
            FileManager.get().FileDownload(fName, url, "", fileSize, fMD5,common);
        }
    }

    public void updateProgress(int writtern, int totalsize) {

        // Updates are ignored once downloadFinish has hidden the progress layout.
        int visible = layout_progress.getVisibility();

        if (visible == View.VISIBLE) {
            int writtenSize = writtern;
            // Keeps the shown byte count from moving backward: after 500 is reported, a later 400
            // still shows 500.
            if (writtern > lastWritten) {
                lastWritten = writtern;
            } else {
                writtenSize = lastWritten;
            }
            // For example, 512000 of 1024000 gives 0.5*100=50. A result above 100 is capped at
            // 100.
            int percent = (int) ((writtenSize * 1.0 / totalIntSize) * 100);
            if (percent >= 100) {
                percent = 100;
            }

            progress.setProgress(percent);

            String wri = MathUtil.intSizeWithString(writtenSize);
            filesize.setText(wri + "/" + totalSize);
        }
    }

    /**
     * Switches the screen to its finished state: it shows only the total size, hides the bar, and
     * enables the button with the right themed background. Clearing curDownLoadID lets Back close
     * the screen without the dialog.
     */
    public void downloadFinish(File file) {
        lastWritten = -1;
        filesize.setText(totalSize);
        layout_progress.setVisibility(View.GONE);
        int resid = ThemeConfig.reflectR(R.drawable.class, ThemeConfig.prefix + "right_button_bk");
        btnOpen.setBackgroundResource(resid);
        btnOpen.setTextColor(Color.WHITE);
        btnOpen.setEnabled(true);
        downloadFile = file;
        curDownLoadID = "";
    }
}
