/*
 * Turns a list row into a strip that scrolls sideways. The inflated content is measured wider than
 * this view by the width of its visible end buttons, and scrolling this view to the right brings
 * them into sight. The owning list feeds touch events to onRequireTouchEvent, which drags the
 * strip and, on release, animates it open or shut through a Scroller that computeScroll advances
 * frame by frame. Every change of open state goes through setOpen, which updates the shared
 * bSlideOn flag and tells the OnSlideListener.
 */
package com.sina.merp.view.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.sina.merp.R;

/**
 * A list row that slides left to show the buttons at its end (holder, top_holder and front_holder of
 * slide_view_merge). The row is laid out as wide as this view plus those buttons; the lists hand it their touch
 * events through onRequireTouchEvent.
 */
public class SlideView extends LinearLayout {

    public interface OnSlideListener {
        int SLIDE_STATUS_OFF = 0;
        int SLIDE_STATUS_START_SCROLL = 1;
        int SLIDE_STATUS_ON = 2;

        void onSlide(View view, int status);
    }

    /** True while a row stands open, so that a tap on the list closes it instead of opening the row. */
    public static boolean bSlideOn;

    /**
     * Ids of the end buttons. The widths of those that are not GONE add up to how far the row can
     * slide.
     */
    private static final int[] HOLDERS = {R.id.holder, R.id.top_holder, R.id.front_holder};

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final View mContent;
    private OnSlideListener mOnSlideListener;
    private boolean mSlideEnabled = true;
    /**
     * Set once a move passes the touch slop sideways, and cleared again on each down, up and
     * cancel.
     */
    private boolean mSliding;
    private boolean mOpen;
    private float mDownX, mDownY, mLastX;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mScroller = new Scroller(context);
        mTouchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated against this view but not attached, so mContent is the inflated root itself;
        // addView then attaches it as the only child.
        mContent = android.view.LayoutInflater.from(context).inflate(R.layout.slide_view_merge, this, false);
        addView(mContent);
    }

    public void setContentView(View view) {
        android.view.ViewGroup holder = (android.view.ViewGroup) mContent.findViewById(R.id.view_content);
        holder.removeAllViews();
        holder.addView(view);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mOnSlideListener = listener;
    }

    /** 0: the row doesn't slide (its buttons stay hidden); any other value: it slides. */
    public void setWidth(int width) {
        // Only zero matters: any other width turns sliding on, and turning it off closes the row
        // at once.
        mSlideEnabled = width != 0;
        if (!mSlideEnabled) {
            shrink();
        }
    }

    /** True while a sideways drag of this row is under way. */
    public boolean getSlidingStatus() {
        return mSliding;
    }

    /** True while the row stands open. */
    public boolean getSlideStatus() {
        return mOpen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int extra = holdersWidth();
        // Example: a 360 px wide row with 120 px of visible buttons measures its content at
        // exactly 480 px while this view reports 360, so maxScroll is 120.
        mContent.measure(MeasureSpec.makeMeasureSpec(width + extra, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT));
        setMeasuredDimension(width, mContent.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mContent.layout(0, 0, mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
    }

    private int holdersWidth() {
        int sum = 0;
        for (int id : HOLDERS) {
            View v = mContent.findViewById(id);
            if (v != null && v.getVisibility() != GONE) {
                // Measured UNSPECIFIED, so each button reports its natural width whatever space
                // the row has left.
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                sum += v.getMeasuredWidth();
            }
        }
        return sum;
    }

    private int maxScroll() {
        // This is zero until the row has been laid out, so a row without a layout can't slide.
        return Math.max(0, mContent.getMeasuredWidth() - getWidth());
    }

    public void onRequireTouchEvent(MotionEvent event) {
        if (!mSlideEnabled) {
            return;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownX = mLastX = x;
                mDownY = y;
                mSliding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The gesture counts as a slide only after it has moved more than the touch slop
                // sideways and farther sideways than up or down, so the list can still scroll
                // vertically. START_SCROLL is sent once per gesture.
                if (!mSliding && Math.abs(x - mDownX) > mTouchSlop && Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
                    mSliding = true;
                    if (mOnSlideListener != null) {
                        mOnSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
                    }
                }
                if (mSliding) {
                    // A finger moving left (x falling) raises scrollX and uncovers the buttons.
                    // The result is clamped to 0..maxScroll.
                    int to = (int) (getScrollX() + mLastX - x);
                    scrollTo(Math.max(0, Math.min(maxScroll(), to)), 0);
                }
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSliding) {
                    // Snaps to the nearer end: with maxScroll 120, a release at scrollX 61 opens
                    // the row and one at 60 closes it.
                    settle(getScrollX() > maxScroll() / 2);
                }
                mSliding = false;
                break;
            default:
                break;
        }
    }

    /** Opens the row to show its buttons. */
    public void smoothScrollDel() {
        // Posted, so the animation starts after the current message has been handled rather than
        // inside it.
        post(new Runnable() {
            @Override
            public void run() {
                settle(true);
            }
        });
    }

    /** Closes the row at once. */
    public void shrink() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        scrollTo(0, 0);
        setOpen(false);
    }

    public void smoothScrollTo(int destX, int destY) {
        // The duration is two milliseconds per pixel, so opening from 0 to 120 takes 240 ms; a
        // zero distance gives zero duration.
        mScroller.startScroll(getScrollX(), 0, destX - getScrollX(), 0, Math.abs(destX - getScrollX()) * 2);
        invalidate();
        // The new open state is reported when the animation starts, not when it ends.
        setOpen(destX != 0);
    }

    private void settle(boolean open) {
        smoothScrollTo(open ? maxScroll() : 0, 0);
    }

    private void setOpen(boolean open) {
        // Any row may set the shared flag, but a row clears it only if it was open itself, so
        // closing a row that is already closed leaves another open row's flag in place.
        if (open || mOpen) {
            bSlideOn = open;
        }
        mOpen = open;
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlide(this, open ? OnSlideListener.SLIDE_STATUS_ON : OnSlideListener.SLIDE_STATUS_OFF);
        }
    }

    @Override
    public void computeScroll() {
        // Applies one step of the running Scroller animation and asks for another frame, until
        // computeScrollOffset returns false.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
