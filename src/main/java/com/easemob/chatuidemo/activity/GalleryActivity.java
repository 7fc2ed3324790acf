/*
 * Lets the user pick local JPEG and PNG images from a three-column grid and returns the picked
 * items to the caller. Before super.onCreate it styles the status bar from a theme code. Then
 * setRootView, initWidget and initData set the layout, wire up the grid, toolbar and send button,
 * and start the media load. A background thread queries MediaStore, groups the rows by folder and
 * hands the map back to the UI thread. There loadData flattens the map into the list the adapter
 * shares. Tapping send returns the adapter's selection under IMG_DATA with RESULT_OK.
 */
package com.easemob.chatuidemo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.easemob.chatuidemo.adapter.GalleryAdapter;
import com.easemob.chatuidemo.domain.MediaBean;
import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.LockActivity;
import com.sina.merp.sub_activity.intro.IntroActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GalleryActivity extends MerpActivity{

    public static final String TAG = GalleryActivity.class.getSimpleName();
    /**
     * Intent extra key under which the chosen MediaBean list is returned.
     */
    public static final String IMG_DATA = "img_data";
    TextView tvSend;
    RecyclerView imgGalleryRecycler;
    Toolbar toolbar;

    private GalleryAdapter mAdapter;
    /**
     * This is the same list object the adapter was given, so filling it and then calling
     * notifyDataSetChanged is how images reach the grid.
     */
    private List<MediaBean> mImgList;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, GalleryActivity.class);
        context.startActivity(intent);
    }

    /**
     * The caller receives the selection in onActivityResult under this requestCode.
     */
    public static void startActivityForResult(Activity context, int requestCode){
        Intent intent = new Intent(context, GalleryActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which setRootView calls, so
        // this call and the status bar setup both come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NavigationBar();

        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void NavigationBar(){
        // Translucent status and tinting apply only from API 19 up. When AppManager reports one of
        // the listed activities as the top activity, the status bar is left unchanged.
        if(android.os.Build.VERSION.SDK_INT >= 19){
            Activity aty = AppManager.create().topActivity();
            if(aty instanceof AppStart || aty instanceof LockActivity ||aty instanceof IntroActivity || aty instanceof BindActivity){
                return;
            }
            setTranslucentStatus(true);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);

            // 使用颜色资源
            tintManager.setStatusBarTintResource(R.color.lt_title_bg);
            // Theme code "1" gives a red tint, "2" a green one, and anything else the default
            // title color. A null code keeps the default set just above.
            String flag = CommonUtils.ThemeChange();
            if(flag != null){
                CommonUtils.getShareThemeCode(MerpApplication.getContext());
                if( flag != null){
                    if(flag.equals("1")){
                        tintManager.setStatusBarTintResource(R.color.theme_red);
                    }else if(flag.equals("2")){
                        tintManager.setStatusBarTintResource(R.color.theme_green);
                    }else{
                        tintManager.setStatusBarTintResource(R.color.lt_title_bg);
                    }

                }else{
                    tintManager.setStatusBarTintResource(R.color.lt_title_bg);
                }
            }



        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on){
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent-status bit and leaves the other window flags as they
        // were.
        if(on){
            winParams.flags |= bits;
        }else{
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_gallery);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvSend =  (TextView)findViewById(R.id.tv_send);
        imgGalleryRecycler = (RecyclerView) findViewById(R.id.recycler_gallery);

        initToolbar();
        initRecycler();
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing if the adapter has not been built yet.
                if (mAdapter != null) {
                    // The cast requires getChoiceList to return an ArrayList, the type
                    // putParcelableArrayListExtra needs.
                    ArrayList<MediaBean> choiceList = (ArrayList<MediaBean>) mAdapter.getChoiceList();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra(IMG_DATA, choiceList);
                    setResult(RESULT_OK, intent);
                    GalleryActivity.this.finish();
                }
            }
        });

    }

    @Override
    public void initData() {
        super.initData();
        getResFromLocation();
    }

    private void initRecycler() {
        mImgList = new ArrayList<>();
        // mImgList is reassigned inside the call, so the field and the adapter hold the same list.
        mAdapter = new GalleryAdapter(this,  mImgList = new ArrayList<>());
        GridLayoutManager mGridManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        imgGalleryRecycler.setAdapter(mAdapter);
        imgGalleryRecycler.setLayoutManager(mGridManager);

        mAdapter.setChoiceChangedListener(new GalleryAdapter.OnChoiceChangedListener() {
            @Override
            public void onChoiceChanged(List<MediaBean> mediaBeans) {
                if (mediaBeans != null) {
                    // An empty selection hides the send button. Otherwise the label shows the
                    // count against a fixed 9, so three chosen images give 发送(3/9).
                    if (mediaBeans.size() == 0) {
                        tvSend.setVisibility(View.GONE);
                    } else {
                        tvSend.setVisibility(View.VISIBLE);
                        tvSend.setText("发送" + "(" + mediaBeans.size() + "/" + 9 + ")");
                    }
                }
            }
        });
    }

    private void initToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryActivity.this.finish();
            }
        });
        // Uses the same theme mapping as the status bar. Any exception while applying it falls
        // back to the default title color.
        String flag = CommonUtils.ThemeChange();
        if(flag != null && toolbar != null){
            try{
                CommonUtils.getShareThemeCode(MerpApplication.getContext());
                if( flag != null){
                    if(flag.equals("1")){
                        toolbar.setBackgroundResource(R.color.theme_red);
                    }else if(flag.equals("2")){
                        toolbar.setBackgroundResource(R.color.theme_green);
                    }else{
                        toolbar.setBackgroundResource(R.color.lt_title_bg);
                    }

                }else{
                    toolbar.setBackgroundResource(R.color.lt_title_bg);
                }
            }catch (Exception e){
                toolbar.setBackgroundResource(R.color.lt_title_bg);
            }

        }

    }

    /**
     * 从媒体库读取本地jpeg/png图片，按所在目录分组
     */
    public void getResFromLocation() {
        // The MediaStore query runs off the UI thread, and only the result map is passed back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MediaBean> imgList = new ArrayList<MediaBean>();
                HashMap<String, List<MediaBean>> allPhotosTemp = new HashMap<String, List<MediaBean>>();// 所有照片

                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projImage = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME
                };

                // Selects rows whose MIME type is image/jpeg or image/png, with the most recently
                // modified first.
                Cursor mCursor = GalleryActivity.this.getContentResolver().query(mImageUri, projImage,
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");

                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // Converts the size from bytes to whole kilobytes by integer division, so
                        // 2,500,000 bytes becomes 2441.
                        int size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE)) / 1024;
                        String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

                        imgList.add(new MediaBean(MediaBean.Type.IMAGE, path, size, displayName));

                        // Groups each image by its parent folder, so a file at /sdcard/DCIM/a.jpg
                        // goes under /sdcard/DCIM. Each group gets its own MediaBean instance.
                        String dirPath = new File(path).getParentFile().getAbsolutePath();
                        if (allPhotosTemp.containsKey(dirPath)) {
                            List<MediaBean> data = allPhotosTemp.get(dirPath);
                            data.add(new MediaBean(MediaBean.Type.IMAGE, path, size, displayName));
                        } else {
                            List<MediaBean> data = new ArrayList<MediaBean>();
                            data.add(new MediaBean(MediaBean.Type.IMAGE, path, size, displayName));
                            allPhotosTemp.put(dirPath, data);
                        }
                    }
                    mCursor.close();
                }

                GalleryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadData(allPhotosTemp);
                    }
                });


            }
        }).start();
    }

    /**
     * 加载数据
     */
    private void loadData(HashMap<String, List<MediaBean>> allPhotosTemp) {
        // Returns early when there is no map or when the grid view has not been set up.
        if (null == allPhotosTemp || imgGalleryRecycler == null) {
            return;
        }

        try{
            // 通知adapter数据变化
            Set<String> keySet = allPhotosTemp.keySet();
            Iterator<String> it = keySet.iterator();

            // Groups are appended in HashMap key order, so the newest-first order from the query
            // holds only within each folder.
            while (it.hasNext()) {
                String key = it.next();
                mImgList.addAll(allPhotosTemp.get(key));
            }

            // The adapter is notified only when at least one image was found.
            if (mImgList != null && mImgList.size() > 0) {
                mAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            // Any failure while flattening is logged rather than thrown, and the images already
            // appended stay in the list.
            Log.i(TAG, "loadData: fail to get res " + e.toString());
        }



    }
}
