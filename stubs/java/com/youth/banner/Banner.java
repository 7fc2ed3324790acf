// Stand-in for the youth banner library's Banner.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A carousel of images loaded by the app's ImageLoader, with dot indicators, swipe and auto-play page changes in
 * the chosen Transformer animation, and tap callbacks.
 */
public class Banner extends FrameLayout {
    /** Indicator gravities, as the library numbers them. */
    private static final int GRAVITY_LEFT = 5;
    private static final int GRAVITY_RIGHT = 7;
    private static final long DELAY_TIME = 2000;
    private static final long SCROLL_TIME = 800;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FrameLayout mPages;
    private final LinearLayout mIndicator;
    private final List<Object> mImages = new ArrayList<Object>();
    private final List<ImageView> mImageViews = new ArrayList<ImageView>();
    private final int mTouchSlop;
    private ImageLoader mImageLoader;
    private OnBannerListener mListener;
    private Transformer mTransformer = Transformer.Default;
    private boolean mAutoPlay = true;
    private int mCurrent;
    private float mDownX;

    private final Runnable mAutoTask = new Runnable() {
        @Override
        public void run() {
            if (mImageViews.size() > 1 && mAutoPlay) {
                showPage((mCurrent + 1) % mImageViews.size(), true);
                mHandler.postDelayed(this, DELAY_TIME);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPages = new FrameLayout(context);
        addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new LinearLayout(context);
        mIndicator.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dp(10);
        mIndicator.setPadding(pad, pad, pad, pad);
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public Banner setIndicatorGravity(int type) {
        int horizontal = type == GRAVITY_LEFT ? Gravity.LEFT : type == GRAVITY_RIGHT ? Gravity.RIGHT
                : Gravity.CENTER_HORIZONTAL;
        LayoutParams lp = (LayoutParams) mIndicator.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | horizontal;
        mIndicator.setLayoutParams(lp);
        return this;
    }

    public Banner isAutoPlay(boolean isAutoPlay) {
        mAutoPlay = isAutoPlay;
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> imageUrls) {
        mImages.clear();
        if (imageUrls != null) {
            mImages.addAll(imageUrls);
        }
        return this;
    }

    public Banner setBannerAnimation(Transformer transformer) {
        mTransformer = transformer != null ? transformer : Transformer.Default;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        mListener = listener;
        return this;
    }

    /** Builds a page per image, loads them through the image loader and starts auto-play. */
    public Banner start() {
        stopAutoPlay();
        mPages.removeAllViews();
        mImageViews.clear();
        mIndicator.removeAllViews();
        for (Object image : mImages) {
            ImageView view = mImageLoader != null ? mImageLoader.createImageView(getContext())
                    : new ImageView(getContext());
            mPages.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mImageViews.add(view);
            if (mImageLoader != null) {
                mImageLoader.displayImage(getContext(), image, view);
            }
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.leftMargin = lp.rightMargin = dp(3);
            mIndicator.addView(dot, lp);
        }
        mIndicator.setVisibility(mImageViews.size() > 1 ? VISIBLE : GONE);
        mCurrent = 0;
        showPage(0, false);
        startAutoPlay();
        return this;
    }

    public void startAutoPlay() {
        mHandler.removeCallbacks(mAutoTask);
        if (mAutoPlay) {
            mHandler.postDelayed(mAutoTask, DELAY_TIME);
        }
    }

    public void stopAutoPlay() {
        mHandler.removeCallbacks(mAutoTask);
    }

    private void showPage(int index, boolean animate) {
        if (mImageViews.isEmpty()) {
            return;
        }
        boolean forward = index >= mCurrent;
        mCurrent = index;
        for (int i = 0; i < mImageViews.size(); i++) {
            ImageView view = mImageViews.get(i);
            view.animate().cancel();
            view.setScaleX(1f);
            view.setTranslationX(0f);
            view.setVisibility(i == index ? VISIBLE : GONE);
        }
        ImageView page = mImageViews.get(index);
        if (animate && getWidth() > 0) {
            // Only Accordion gets its own motion here, a scale-in from the leading edge; any other
            // Transformer falls back to a plain slide. The library instead gives each Transformer
            // its own page transform, applied while its ViewPager scrolls.
            if (mTransformer == Transformer.Accordion) {
                page.setPivotX(forward ? getWidth() : 0);
                page.setScaleX(0f);
                page.animate().scaleX(1f).setDuration(SCROLL_TIME).start();
            } else {
                page.setTranslationX(forward ? getWidth() : -getWidth());
                page.animate().translationX(0f).setDuration(SCROLL_TIME).start();
            }
        }
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == index ? Color.WHITE : 0x88FFFFFF);
            mIndicator.getChildAt(i).setBackground(dot);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                stopAutoPlay();
                break;
            // Any lift that has not moved past the touch slop counts as a tap on the current page,
            // and returning true consumes every event. The library pages by ViewPager drag and
            // reports taps through a click listener on each page.
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                int size = mImageViews.size();
                if (Math.abs(dx) > mTouchSlop && size > 1) {
                    showPage(dx < 0 ? (mCurrent + 1) % size : (mCurrent - 1 + size) % size, true);
                } else if (mListener != null && size > 0) {
                    mListener.OnBannerClick(mCurrent);
                }
                startAutoPlay();
                break;
            case MotionEvent.ACTION_CANCEL:
                startAutoPlay();
                break;
        }
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoPlay();
    }
}
