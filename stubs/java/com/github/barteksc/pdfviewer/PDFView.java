// Stand-in for android-pdf-viewer's PDFView.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;

/**
 * Renders a PDF file with the platform's PdfRenderer as a vertical strip of pages fitted to the view's width,
 * scrolled by dragging and flinging, and reports load, page changes and errors to its listeners.
 */
public class PDFView extends View {
    private static final int PAGE_SPACING_DP = 4;

    private ParcelFileDescriptor mFd;
    private PdfRenderer mRenderer;
    private int[] mPageWidths = new int[0];
    private int[] mPageHeights = new int[0];
    private int mOffset;
    private int mCurrentPage = -1;
    private OnErrorListener mOnError;
    private OnPageChangeListener mOnPageChange;
    private final LruCache<Integer, Bitmap> mCache = new LruCache<Integer, Bitmap>(4) {
        @Override
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            oldValue.recycle();
        }
    };
    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFling;
    private final int mMaxFling;
    private VelocityTracker mVelocity;
    private float mLastY;
    private float mDownY;
    private boolean mDragging;
    private final Rect mDst = new Rect();

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        setBackgroundColor(Color.LTGRAY);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return mPageWidths.length;
    }

    public int getCurrentPage() {
        return Math.max(mCurrentPage, 0);
    }

    /** Scrolls so that page (0-based) starts at the top. */
    public void jumpTo(int page) {
        if (page < 0 || page >= getPageCount()) {
            return;
        }
        mScroller.abortAnimation();
        int y = 0;
        for (int i = 0; i < page; i++) {
            y += scaledHeight(i) + spacing();
        }
        setOffset(y);
    }

    public void recycle() {
        mCache.evictAll();
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFd != null) {
            try {
                mFd.close();
            } catch (IOException ignored) {
            }
            mFd = null;
        }
        mPageWidths = new int[0];
        mPageHeights = new int[0];
        mOffset = 0;
        mCurrentPage = -1;
    }

    /**
     * The library decodes the document in a background task and reports loadComplete later; this
     * stub opens the file, measures every page and calls loadComplete on the calling thread, all
     * before load() returns.
     */
    private void open(File file, int defaultPage, OnLoadCompleteListener onLoad) {
        recycle();
        try {
            mFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFd);
            int count = mRenderer.getPageCount();
            mPageWidths = new int[count];
            mPageHeights = new int[count];
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = mRenderer.openPage(i);
                mPageWidths[i] = page.getWidth();
                mPageHeights[i] = page.getHeight();
                page.close();
            }
        } catch (Throwable t) {
            recycle();
            if (mOnError != null) {
                mOnError.onError(t);
                return;
            }
            // With no error listener the library only logs the failure, but this stub throws, so a
            // bad file reaches the caller of load() as an IllegalStateException.
            throw new IllegalStateException("Cannot open " + file, t);
        }
        if (onLoad != null) {
            onLoad.loadComplete(getPageCount());
        }
        if (getWidth() > 0) {
            jumpTo(defaultPage);
        } else {
            final int page = defaultPage;
            post(new Runnable() {
                @Override
                public void run() {
                    jumpTo(page);
                }
            });
        }
        updateCurrentPage();
        invalidate();
    }

    private int spacing() {
        return Math.round(PAGE_SPACING_DP * getResources().getDisplayMetrics().density);
    }

    private int scaledHeight(int page) {
        if (mPageWidths[page] == 0) {
            return 0;
        }
        return (int) ((long) mPageHeights[page] * getWidth() / mPageWidths[page]);
    }

    private int contentHeight() {
        int h = 0;
        for (int i = 0; i < getPageCount(); i++) {
            h += scaledHeight(i) + spacing();
        }
        return h;
    }

    private void setOffset(int offset) {
        int max = Math.max(0, contentHeight() - getHeight());
        mOffset = Math.max(0, Math.min(offset, max));
        updateCurrentPage();
        invalidate();
    }

    private void updateCurrentPage() {
        if (getPageCount() == 0) {
            return;
        }
        int middle = mOffset + getHeight() / 2;
        int y = 0;
        int page = getPageCount() - 1;
        for (int i = 0; i < getPageCount(); i++) {
            y += scaledHeight(i) + spacing();
            if (middle < y) {
                page = i;
                break;
            }
        }
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mOnPageChange != null) {
                mOnPageChange.onPageChanged(page, getPageCount());
            }
        }
    }

    private Bitmap pageBitmap(int index, int width, int height) {
        Bitmap bitmap = mCache.get(index);
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        PdfRenderer.Page page = mRenderer.openPage(index);
        try {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
        mCache.put(index, bitmap);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCache.evictAll();
        setOffset(mOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer == null || getWidth() == 0) {
            return;
        }
        int y = -mOffset;
        for (int i = 0; i < getPageCount() && y < getHeight(); i++) {
            int h = scaledHeight(i);
            if (y + h > 0 && h > 0) {
                try {
                    Bitmap bitmap = pageBitmap(i, getWidth(), h);
                    mDst.set(0, y, getWidth(), y + h);
                    canvas.drawBitmap(bitmap, null, mDst, null);
                } catch (RuntimeException e) {
                    if (mOnError != null) {
                        mOnError.onError(e);
                    }
                    recycle();
                    return;
                }
            }
            y += h + spacing();
        }
    }

    /**
     * Only vertical drag and fling are handled here; the library's pinch and double-tap zoom and
     * its horizontal swiping do nothing in this stub.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mDownY = mLastY = e.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(e.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    setOffset(mOffset + Math.round(mLastY - e.getY()));
                }
                mLastY = e.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocity.computeCurrentVelocity(1000, mMaxFling);
                    int v = -Math.round(mVelocity.getYVelocity());
                    if (Math.abs(v) >= mMinFling) {
                        mScroller.fling(0, mOffset, 0, v, 0, 0, 0, Math.max(0, contentHeight() - getHeight()));
                        postInvalidateOnAnimation();
                    }
                } else {
                    performClick();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mVelocity.recycle();
                mVelocity = null;
                return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            setOffset(mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? mOffset > 0 : mOffset < contentHeight() - getHeight();
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    /**
     * The library's Configurator also has options such as swipe direction, spacing and password;
     * this stub keeps only the default page and three listeners, so a password-protected file
     * fails to open.
     */
    public class Configurator {
        private final File mFile;
        private int mDefaultPage;
        private OnErrorListener mErrorListener;
        private OnPageChangeListener mPageChangeListener;
        private OnLoadCompleteListener mLoadListener;

        private Configurator(File file) {
            mFile = file;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            mErrorListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mLoadListener = listener;
            return this;
        }

        public void load() {
            mOnError = mErrorListener;
            mOnPageChange = mPageChangeListener;
            open(mFile, mDefaultPage, mLoadListener);
        }
    }
}
