/*
 * Draws a full-screen 3×3 gesture-lock pad and turns a finger drag into an ordered list of dot
 * indexes. The constructor lays out the geometry once in init() and installs the touch listener.
 * ACTION_MOVE events add each dot the finger enters to markList, and ACTION_UP hands markList to
 * LockLogical.endDraw before clearing it. After a wrong entry, inputError() locks the pad and
 * starts CountDownThread, whose messages go through handler on the thread that built the widget.
 * The handler shows the remaining time and unlocks the pad once millsecond reaches zero.
 */
package com.sina.merp.view.widget.lock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.theme.ThemePaints;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.sub_activity.LockActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.basic.BasicView;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码钥匙Widget
 * 此处用于绘制手势密码钥匙
 */
public class LockWidget extends BasicView {

    /**
     * Shared instance; the handler callbacks write their text, lock flag and redraws to this one,
     * not to the widget that posted them.
     */
    private static LockWidget instance;
    /**
     * Always builds a fresh widget and replaces the shared one, so call it from the screen that
     * will show the pad.
     */
    public static LockWidget init(Context context) {
        instance = new LockWidget(context);
        instance.setTag("LockWidget");
        return instance;
    }

    /**
     * Lazily creates the widget with the application context when init() was never called or the
     * instance was cleared.
     */
    public static LockWidget getInstance() {
        if(instance==null){
            Log.e("LockWidget","LockWidget重新初始化了");
            instance=new LockWidget(MerpApplication.getContext());
            instance.setTag("LockWidget");
        }else{
            Log.e("LockWidget","LockWidget未销毁");
        }
        return instance;
    }

    private lockClickListener lockClickListener;

    /**
     * Finger bounds of the dot grid in view coordinates, set in init(); moves outside them are
     * ignored, and lockBottomMargin also places the bottom hint and its exit tap zone.
     */
    private float lockLeftMargin;
    private float lockRightMargin;
    private float lockTopMargin;
    private float lockBottomMargin;
    /**
     * True between a down outside the exit zone and the next up or cancel; checkLine only records
     * dots while it is set.
     */
    private boolean isDown;
    private boolean isRight;

    /**
     * Only stores the flag; call invalidate() or wait for the next redraw to show the locked
     * style.
     */
    public void setLock(boolean lock) {
        this.bLock = lock;
    }

    /**
     * 是否锁屏
     */
    private boolean bLock = false;

    /**
     * Non-null while a countdown runs; inputError() and StartCountThread() use it to avoid
     * starting a second thread.
     */
    private  CountDownThread m_hCountDownThread = null;

    /**
     * 提示文字
     */
    public String text = "";

    /**
     * Last finger position inside the grid; -1 means no finger, which stops onDraw from drawing
     * the trailing segment.
     */
    private float currentX = -1, currentY = -1;

    /**
     * Indexes into allList (row*3+col, 0–8) in the order the finger reached them; checkLine keeps
     * each index at most once.
     */
    private List<Integer> markList;
    /**
     * 点的列表信息
     */
    private List<RectF> allList;


    private Bitmap bmp;
    private String resName = "lockLogo";

    float imgWidth;
    float imgHeight;
    float imgLeftMargin;
    float imgTopMargin;

    float width;
    float height;

    private float eachRatio;

    private float leftPadding;
    private float topPadding;

    private float eachWidth;
    private float eachHeight;
    private float eachPointWidth;
    private float eachPointHeight;

    /**
     * Screen size in pixels, read once in init(); all layout values derive from it.
     */
    private int totalWidth;
    private int totalHeight;

    Path path;


    /**
     * Redraws straight away; the countdown handler instead writes the text field and redraws
     * itself.
     */
    public void setText(String _strText) {
        this.text = _strText;
        this.invalidate();
    }

    public LockWidget(Context context) {
        super(context);
        markList = new ArrayList<>();
        allList = new ArrayList<>();
        path = new Path();
        init();
        initEvent();
    }

    public void setClickListener(LockWidget.lockClickListener _listener) {
        LockWidget.this.lockClickListener = _listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        // Returning false when the pad is locked or isRight is set lets the touch pass through;
        // otherwise every event is consumed.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isRight || bLock) {
                    return false;
                }

                double x = event.getRawX();
                double y = event.getRawY();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // The down test uses raw screen coordinates: x must lie in the middle half
                        // of the screen and y within 30 px above to 70 px below lockBottomMargin,
                        // where the bottom hint is drawn. E.g. with a 1080 px width, x must fall
                        // strictly between 270 and 810.
                        if(x-totalWidth*0.25>0 && totalWidth-x>totalWidth*0.25 && y+30>lockBottomMargin && y-lockBottomMargin< 70){
                            lockClickListener.exitListener();
                        }else{
                            isDown = true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float mx = event.getX();
                        float my = event.getY();

                        // Moves use view-local coordinates and are dropped outside the grid
                        // bounds, so the trailing line stops at the last in-bounds position.
                        if (mx < lockLeftMargin || my < lockTopMargin || mx > lockRightMargin || my > lockBottomMargin) {
                            break;
                        }

                        setCurrentPosition(event);
                        checkLine(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        // endDraw must run before clearCurrentPosition, because clearing empties
                        // markList; in the other order an empty list would be passed.
                        isDown = false;
                        // call end - draw
                        endDraw();
                        // clear current position
                        clearCurrentPosition(event);
                        invalidate();

                        break;

                    // A cancelled gesture is cleared without calling endDraw, so it is never
                    // checked.
                    case MotionEvent.ACTION_CANCEL:
                        isDown = false;
                        clearCurrentPosition(event);
                        break;
                }

                return true;
            }

            private void setCurrentPosition(MotionEvent event) {
                currentX = event.getX();
                currentY = event.getY();
            }

            //	清除临时的手指位置
            private void clearCurrentPosition(MotionEvent event) {
                // Resetting both to -1 hides the trailing segment, and emptying markList removes
                // the drawn path on the next redraw.
                currentX = currentY = -1;
                markList.clear();
                invalidate();
            }

            //	根据手指位置，画线
            private void checkLine(MotionEvent event) {
                if (isDown) {
                    float x = event.getX();
                    float y = event.getY();

                    for (int i = 0; i < allList.size(); i++) {
                        RectF f = allList.get(i);

                        if (f.contains(x, y)) {

                            for (int z : markList) {
                                if (z == i) {
                                    invalidate();
                                    return;
                                }
                            }
                            markList.add(i);
                            invalidate();
                            return;
                        }
                    }
                    invalidate();
                    return;
                } else {
                    invalidate();
                }
            }

            /**
             * call end - draw checker
             */
            private void endDraw() {
                LockLogical.endDraw(markList);
            }
        });

    }

    /**
     * Remaining lock time in milliseconds; the countdown thread lowers it by 100 per tick.
     */
    public long getMillsecond() {
        return millsecond;
    }

    /**
     * 启动倒计时线程
     */
    public void StartCountThread()
    {
        if( null == m_hCountDownThread )
        {
            m_hCountDownThread = new CountDownThread();
            m_hCountDownThread.start();
        }
    }

    /**
     * 结束倒计时线程
     */
    public void StopCountThread()
    {
        if( null != m_hCountDownThread )
        {
            m_hCountDownThread.interrupt();

            // Polls every 10 ms until the thread has ended, so a new thread can only start after
            // the old one is gone. It runs on the handler's thread when called from
            // MSG_COUNT_DOWN_END.
            while( Thread.State.TERMINATED != m_hCountDownThread.getState() )
            {
                try
                {
                    Thread.sleep( 10 );

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            m_hCountDownThread = null;
        }
    }

    /**
     * Waits one second, then every 100 ms lowers millsecond by 100 and posts the formatted time
     * until interrupted. An interrupt during either sleep ends the loop through the catch.
     */
    public class CountDownThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                Thread.sleep( 1000 );
                while (!Thread.currentThread().isInterrupted()) {
                    millsecond -= 100;
                    handler.obtainMessage(MSG_COUNT_DOWN, convertMillisecondsToTime(millsecond)).sendToTarget();
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * 初始化:
     * 1.计算一些参数
     * 2.预先初始化所有点的位置
     */
    private void init() {
        // Worked layout for a 1080 px wide screen: uiMargin ≈ 77.1, width ≈ 925.7, eachWidth ≈
        // 308.6, dot size ≈ 154.3, leftPadding ≈ 154.3, and lockRightMargin comes out at 1080.
        totalWidth = PixelHelper.getScreenWidth();
        totalHeight = PixelHelper.getScreenHeight();
        setLayoutParams(new RelativeLayout.LayoutParams(PixelHelper.getScreenWidth(), PixelHelper.getScreenHeight()));
        float uiMargin = (float) totalWidth / 14f;

        /* 矩形区域宽度 */
        width = (float) (totalWidth) * 6 / 7f;
        // The dot area is square and takes 6/7 of the screen width, leaving uiMargin (1/14 of the
        // width) on each side.
        height = width ;

        float uiLayoutHeight = height * 3.0f / 2.0f;

        // The logo block plus the grid is taken as 1.5 × height and centred vertically; the grid
        // starts half a height below the logo's top.
        float imgMTop = ((float)totalHeight -  uiLayoutHeight) / 2f;
        float uiMarginTop = height / 2;

        imgHeight  = height / 2.5f;
        imgWidth = imgHeight;

        imgTopMargin = imgMTop;
        imgLeftMargin = ((float)totalWidth - imgWidth) / 2f;

        /* 上方空余 */
        lockTopMargin = imgMTop + uiMarginTop;
        /* 每一格的宽高 */
        eachWidth = width / 3;

        eachHeight = eachWidth;

        /* 每一个点的比例 */
        eachRatio = 0.5f;

        /* 第一个点的偏移 */
        leftPadding = 	eachWidth * (1 - eachRatio) / 2f + uiMargin;
        // With eachRatio 0.5, each dot sits centred in its cell, and the left edge of the first
        // dot also serves as the left finger bound.
        lockLeftMargin = leftPadding;
        topPadding = eachHeight * (1 - eachRatio) / 2;

        /* 每一个点的长宽 */
        eachPointWidth = eachWidth * eachRatio;
        // Text sizes are tied to the dot size: the prompt is a third of a dot's height, the bottom
        // hint a quarter.
        eachPointHeight = eachHeight * eachRatio;

        // 先进行一次预渲染大小
        ThemePaints.lockText.setTextSize(eachPointHeight / 3);
        ThemePaints.lockTextBottom.setTextSize(eachPointHeight / 4);

        float tmpX = (float) PixelHelper.getScreenWidth();
        float tmpY = (float) PixelHelper.getBottomHeight();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {

                tmpX = eachWidth * col + leftPadding;
                // Rows step by eachWidth, which equals eachHeight; after the loop tmpX and tmpY
                // hold the top-left of the last dot (row 2, col 2).
                tmpY = eachWidth * row + lockTopMargin + topPadding;

                // 添加到设定好的位置中去
                allList.add(new RectF(
                        tmpX,
                        tmpY,
                        tmpX + eachPointWidth,
                        tmpY + eachPointHeight
                ));
            }
        }

        // 得到最后一个点，进而计算手指最后生效
        lockRightMargin = tmpX + eachWidth;
        // The right and bottom bounds extend one full cell past the last dot's top-left, which
        // covers its cell and the remaining padding.
        lockBottomMargin = tmpY + eachWidth;

        // 设定宽度
        float strokeWidth = eachPointWidth / 30;

        // Dot outlines are 1/30 of the dot width, and the connecting line is three times thicker
        // at alpha 125 of 255, about half opaque.
        ThemePaints.lockCircleActiveLine.setStrokeWidth(strokeWidth);
        ThemePaints.lockCircleError.setStrokeWidth(strokeWidth);
        ThemePaints.lockCircleLine.setStrokeWidth(strokeWidth);
        ThemePaints.lockLine.setStrokeWidth(strokeWidth * 3);
        ThemePaints.lockLine.setAlpha(125);
        bmp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.dk_lock_logo);
    }

    /**
     * Reloads the logo bitmap before the base class refresh, replacing the one decoded in init().
     */
    @Override
    public void refreshBitmap(){
        bmp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.dk_lock_logo);
        super.refreshBitmap();
    }

    /**
     * 绘制背景、路径、点、图标和提示文字
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 画背景
        canvas.drawRect(0, 0, totalWidth, totalHeight, ThemePaints.lockBg);
        /*
         * 画背景后。进行路径的绘制
         */
        this.path.reset();
        // Hold the centre of the previous marked dot, so each later dot adds one segment from
        // there; after the loop they hold the last dot, where the trailing segment starts.
        float path_x = -1;
        float path_y = -1;

        for (int i = 0; i < markList.size(); i++) {
            // 找到当前的点
            int value = markList.get(i);
            RectF f = allList.get(value);

            float f_x =  f.centerX();
            float f_y =  f.centerY();

            if (i == 0) {
                // 第一个点不画线
            } else {
                // 从上一个执行，到当前点
                path.moveTo(path_x, path_y);
                path.lineTo(f_x, f_y);
            }

            path_x = f_x;
            path_y = f_y;
        }

        // 画鼠标范围
        if (currentX != -1
            && markList.size() != 0
            && isRight == false) {
            // Trailing segment from the last marked dot to the finger; it is drawn only while a
            // finger position exists and at least one dot is marked.
            path.moveTo(path_x, path_y);
            path.lineTo(currentX, currentY);
        }

        // 画路径
        canvas.drawPath(path, ThemePaints.lockLine);
        // Unlocked: outlines are drawn only when the stored value from getShareFingerTouch is
        // empty or LockActivity.finger is false. Marked dots get a filled background, an active
        // outline and a centre dot one third of the radius. Locked: every dot gets only the active
        // outline.
        if(!bLock) {
            for (int i = 0; i < allList.size(); i++) {

                RectF f = allList.get(i);
                //有指纹密码的时候，不显示解锁盘
                if(CommonUtils.getShareFingerTouch(MerpApplication.getContext()).equals("") || !LockActivity.finger) {
                    canvas.drawCircle(f.centerX(), f.centerY(), f.width() / 2, ThemePaints.lockCircleLine);
                }

                for (int value : markList) {
                    // 大的点
                    if (value == i) {
                        // 画背景
                        canvas.drawCircle(f.centerX(), f.centerY(), f.width() / 2, ThemePaints.lockCircleBg);

                        // 画修饰线
                        canvas.drawCircle(f.centerX(), f.centerY(), f.width() / 2, ThemePaints.lockCircleActiveLine);

                        // 画中间的圈
                        canvas.drawCircle(f.centerX(), f.centerY(), f.width() / 6, ThemePaints.lockCircleCenter);
                    }
                }
            }
        }else {
            //锁定时绘制所有点
            for (int i = 0; i < allList.size(); i++) {
                RectF f = allList.get(i);
                // 画修饰线
                canvas.drawCircle(f.centerX(), f.centerY(), f.width() / 2, ThemePaints.lockCircleActiveLine);
            }
        }
        // The logo is offset by a fixed 26 and 30 pixels from the computed margins, independent of
        // screen size.
        canvas.drawBitmap(bmp,imgLeftMargin + 26, imgTopMargin + 30,null);
        ThemePaints.lockText.setAntiAlias(true);
        // The prompt sits at half the screen width, at the logo's bottom edge (imgTopMargin +
        // imgHeight).
        canvas.drawText(text, totalWidth / 2, imgTopMargin + imgHeight, ThemePaints.lockText);

        //有指纹密码的时候，不显示
        if(CommonUtils.getShareFingerTouch(MerpApplication.getContext()).equals("") || !LockActivity.finger) {
            ThemePaints.lockTextBottom.setAntiAlias(true);
            // Drawn at lockBottomMargin, the same height the down handler tests for the exit tap.
            canvas.drawText("忘记手势密码？请退出账号重新绑定", totalWidth / 2, lockBottomMargin, ThemePaints.lockTextBottom);
        }
        super.onDraw(canvas);
    }

    private long millsecond = 0;

    /**
     * MSG_COUNT_DOWN carries the formatted remaining time; MSG_COUNT_DOWN_END carries the text to
     * restore and unlocks the pad.
     */
    final private int MSG_COUNT_DOWN = 1;
    final private int MSG_COUNT_DOWN_END = 2;

    /**
     * Built during construction, so messages run on the thread that created the widget, normally
     * the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNT_DOWN:
                    LockWidget.getInstance().text = (String) msg.obj + "后重新输入";
                    // Once millsecond is at or below zero, queues the end message behind this one;
                    // the countdown thread keeps ticking until that message stops it.
                    if(millsecond <= 0){
                        handler.obtainMessage(MSG_COUNT_DOWN_END,"输入手势密码").sendToTarget();
                    }
                    LockWidget.getInstance().invalidate();
                    break;
                case MSG_COUNT_DOWN_END:
                    LockWidget.getInstance().text = (String) msg.obj;
                    LockWidget.getInstance().bLock = false;
                    LockWidget.getInstance().invalidate();
                    // Joins the countdown thread and clears the reference, so the next
                    // inputError() can start a new countdown.
                    StopCountThread();
                    break;
            }
            // Returning false also passes the message to the Handler's own handleMessage, which
            // does nothing here.
            return false;
        }
    });

    /**
     * 输入密码错误，锁定并开始倒计时
     */
    public void inputError(long _millSecond) {
        // Ignored while a countdown is already running, so repeated errors do not restart or
        // extend the lock.
        if( null == m_hCountDownThread )
        {
            LockWidget.getInstance().bLock = true;
            this.millsecond = _millSecond;
            StartCountThread();
            this.invalidate();
        }
    }

    /**
     * 重置
     */
    public void reset() {
        // Does not redraw; call invalidate() if the cleared path must disappear at once.
        isDown = false;
        isRight = false;
        markList.clear();
    }

    /**
     * 格式化毫秒为时间
     */
    public static String convertMillisecondsToTime( long _lMilliseconds)
    {
        // Zero or negative input gives an empty string.
        String strResult = "";

        if( _lMilliseconds <= 0 )
        {
            _lMilliseconds = 0;
        }
        else
        {
            // hour actually holds whole minutes within the hour. E.g. 90500 ms gives hour 1 and
            // second 30, formatted as "01分30秒". 5000 ms gives hour 0 and second 5, so only "05秒".
            long hour = _lMilliseconds % 3600000 / 60000;
            long second = _lMilliseconds % 60000 / 1000;

            if( 0 != hour )
            {
                strResult = String.format( "%02d%s%02d%s", hour, "分", second, "秒" );
            }
            else
            {
                strResult = String.format( "%02d%s", second, "秒" );
            }
        }


        return strResult;
    }

    /* 退出点击的接口 */
    public interface lockClickListener {
        /**
         * Called from the down handler when the tap lands in the zone of the bottom hint; no null
         * check precedes the call.
         */
        void exitListener();
    }
}
