// Stand-in for recyclerview-v7's RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view group that creates and binds its adapter's view holders for the rows in view only, lays them out in
 * rows of spans as its LayoutManager says (a linear list or a grid, vertical or horizontal), applies its item
 * decorations, scrolls by touch, fling and code, and reuses holders by view type. Items change without
 * animation.
 */
public class RecyclerView extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int UNBOUNDED = Integer.MAX_VALUE / 4;
    /**
     * Up to eight holders of each view type are pooled, where the library's pool keeps five per
     * type by default.
     */
    private static final int MAX_POOLED_PER_TYPE = 8;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private ItemAnimator mItemAnimator;
    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<ItemDecoration>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private final SparseArray<ArrayList<ViewHolder>> mPool = new SparseArray<ArrayList<ViewHolder>>();
    /** Holders laid out in view, in adapter-position order (the same order as the children). */
    private final ArrayList<ViewHolder> mAttached = new ArrayList<ViewHolder>();
    private final State mState = new State();
    private final Rect mTmpRect = new Rect();

    /** First item of the first row in view, and that row's start relative to the padded start (<= 0). */
    private int mAnchorPos;
    private int mAnchorOffset;
    private int mLastLaidPos;
    private int mLayoutCross;
    private int mViewport;
    private int mMaxCross;

    private int mScrollState = SCROLL_STATE_IDLE;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private int mLastFling;
    private int mSmoothTarget = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    // ---- configuration ----

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerViews.remove(this);
        }
        stopScroll();
        removeAllViews();
        mAttached.clear();
        mPool.clear();
        mAnchorPos = 0;
        mAnchorOffset = 0;
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerViews.add(this);
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        mAnchorPos = 0;
        mAnchorOffset = 0;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    /**
     * Gives null until an animator is set, unlike the library, which starts with a
     * DefaultItemAnimator.
     */
    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        mItemDecorations.remove(decor);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    public int getScrollState() {
        return mScrollState;
    }

    // ---- holders and positions ----

    public ViewHolder getChildViewHolder(View child) {
        // A view that is not a direct child gives null or its stale holder here, where the library
        // throws IllegalArgumentException for a view that has another parent.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mViewHolder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h != null ? h.getAdapterPosition() : NO_POSITION;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h != null ? h.getLayoutPosition() : NO_POSITION;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (ViewHolder h : mAttached) {
            if (h.mPosition == position) {
                return h;
            }
        }
        return null;
    }

    void onDataSetChanged() {
        for (ViewHolder h : mAttached) {
            h.mBound = false;
        }
        for (int i = 0; i < mPool.size(); i++) {
            for (ViewHolder h : mPool.valueAt(i)) {
                h.mBound = false;
            }
        }
        requestLayout();
        invalidate();
    }

    void onItemRangeChanged(int start, int count) {
        for (ViewHolder h : mAttached) {
            if (h.mPosition >= start && h.mPosition < start + count) {
                h.mBound = false;
            }
        }
        requestLayout();
        invalidate();
    }

    // ---- measuring and layout ----

    private boolean isVertical() {
        return mLayout == null || mLayout.getOrientationInternal() == VERTICAL;
    }

    private int spanCount() {
        return Math.max(1, mLayout.getSpanCountInternal());
    }

    private int spanSize(int position) {
        return Math.max(1, Math.min(spanCount(), mLayout.getSpanSizeInternal(position)));
    }

    /** First item of the row that holds position. */
    private int rowStartOf(int position) {
        int spans = spanCount();
        if (spans == 1) {
            return position;
        }
        int start = 0;
        int used = 0;
        for (int i = 0; i <= position; i++) {
            int s = spanSize(i);
            if (used + s > spans) {
                start = i;
                used = 0;
            }
            used += s;
        }
        return start;
    }

    /** First item after the row that starts at rowStart. */
    private int nextRowStart(int rowStart) {
        int spans = spanCount();
        int count = mAdapter.getItemCount();
        int used = 0;
        int i = rowStart;
        while (i < count) {
            int s = spanSize(i);
            if (used > 0 && used + s > spans) {
                break;
            }
            used += s;
            i++;
        }
        return i;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null || mAdapter == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        boolean vert = isVertical();
        int mainSpec = vert ? heightSpec : widthSpec;
        int crossSpec = vert ? widthSpec : heightSpec;
        int mainPad = vert ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossPad = vert ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int crossMode = MeasureSpec.getMode(crossSpec);
        int mainMode = MeasureSpec.getMode(mainSpec);
        int crossSize = MeasureSpec.getSize(crossSpec);
        int mainSize = MeasureSpec.getSize(mainSpec);
        if (mainMode == MeasureSpec.EXACTLY && crossMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
            return;
        }
        mLayoutCross = crossMode == MeasureSpec.UNSPECIFIED ? UNBOUNDED : Math.max(0, crossSize - crossPad);
        mViewport = mainMode == MeasureSpec.EXACTLY ? Math.max(0, mainSize - mainPad)
                : mainMode == MeasureSpec.AT_MOST ? Math.max(0, mainSize - mainPad) : UNBOUNDED;
        int content = layoutItems();
        int measuredMain = mainMode == MeasureSpec.EXACTLY ? mainSize
                : mainMode == MeasureSpec.AT_MOST ? Math.min(mainSize, content + mainPad) : content + mainPad;
        int measuredCross = crossMode == MeasureSpec.EXACTLY ? crossSize
                : crossMode == MeasureSpec.AT_MOST ? Math.min(crossSize, mMaxCross + crossPad) : mMaxCross + crossPad;
        if (vert) {
            setMeasuredDimension(measuredCross, measuredMain);
        } else {
            setMeasuredDimension(measuredMain, measuredCross);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout == null || mAdapter == null) {
            return;
        }
        boolean vert = isVertical();
        int w = r - l - getPaddingLeft() - getPaddingRight();
        int h = b - t - getPaddingTop() - getPaddingBottom();
        mLayoutCross = Math.max(0, vert ? w : h);
        mViewport = Math.max(0, vert ? h : w);
        layoutItems();
    }

    /** Lays out the rows in view from the anchor; returns where the content laid out ends. */
    private int layoutItems() {
        int count = mAdapter.getItemCount();
        mState.mItemCount = count;
        if (count == 0) {
            mAnchorPos = 0;
            mAnchorOffset = 0;
            return fillPass();
        }
        if (mAnchorPos >= count) {
            mAnchorPos = rowStartOf(count - 1);
            mAnchorOffset = 0;
        }
        mAnchorPos = rowStartOf(mAnchorPos);
        normalizeBackward();
        int end = fillPass();
        if (mLastLaidPos >= count && end < mViewport && (mAnchorPos > 0 || mAnchorOffset < 0)) {
            mAnchorOffset += mViewport - end;
            normalizeBackward();
            end = fillPass();
        }
        return end;
    }

    /** Moves the anchor back over the rows that a positive offset has brought into view. */
    private void normalizeBackward() {
        while (mAnchorOffset > 0 && mAnchorPos > 0) {
            int prev = rowStartOf(mAnchorPos - 1);
            mAnchorOffset -= measureRow(prev);
            mAnchorPos = prev;
        }
        if (mAnchorPos == 0 && mAnchorOffset > 0) {
            mAnchorOffset = 0;
        }
    }

    private int measureRow(int rowStart) {
        int next = nextRowStart(rowStart);
        int extent = 0;
        for (int p = rowStart; p < next; p++) {
            ViewHolder h = null;
            for (ViewHolder a : mAttached) {
                if (a.mPosition == p && a.mBound) {
                    h = a;
                    break;
                }
            }
            boolean free = h == null;
            if (free) {
                h = obtain(p, null);
            }
            extent = Math.max(extent, measureHolder(h, p));
            if (free) {
                recycle(h, false);
            }
        }
        return extent;
    }

    private int fillPass() {
        boolean vert = isVertical();
        ArrayList<ViewHolder> old = new ArrayList<ViewHolder>(mAttached);
        Set<ViewHolder> wereChildren = new HashSet<ViewHolder>();
        for (ViewHolder h : old) {
            if (h.itemView.getParent() == this) {
                wereChildren.add(h);
            }
        }
        detachAllViewsFromParent();
        mAttached.clear();
        mMaxCross = 0;
        int count = mAdapter.getItemCount();
        int pos = mAnchorPos;
        int main = mAnchorOffset;
        int spans = count > 0 ? spanCount() : 1;
        int spanWidth = mLayoutCross / spans;
        int crossPad = vert ? getPaddingLeft() : getPaddingTop();
        int mainPad = vert ? getPaddingTop() : getPaddingLeft();
        List<ViewHolder> row = new ArrayList<ViewHolder>();
        while (pos < count && main < mViewport) {
            int next = nextRowStart(pos);
            row.clear();
            int extent = 0;
            for (int p = pos; p < next; p++) {
                ViewHolder h = obtain(p, old);
                extent = Math.max(extent, measureHolder(h, p));
                row.add(h);
            }
            if (main < 0 && main + extent <= 0 && next < count) {
                for (ViewHolder h : row) {
                    recycle(h, wereChildren.contains(h));
                }
                main += extent;
                pos = next;
                mAnchorPos = pos;
                mAnchorOffset = main;
                continue;
            }
            int spanIndex = 0;
            for (ViewHolder h : row) {
                View v = h.itemView;
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                Rect ins = lp.mDecorInsets;
                int c0 = crossPad + spanIndex * spanWidth + (vert ? ins.left + lp.leftMargin : ins.top + lp.topMargin);
                int m0 = mainPad + main + (vert ? ins.top + lp.topMargin : ins.left + lp.leftMargin);
                if (vert) {
                    v.layout(c0, m0, c0 + v.getMeasuredWidth(), m0 + v.getMeasuredHeight());
                } else {
                    v.layout(m0, c0, m0 + v.getMeasuredWidth(), c0 + v.getMeasuredHeight());
                }
                int crossEnd = spanIndex * spanWidth + (vert
                        ? v.getMeasuredWidth() + ins.left + ins.right + lp.leftMargin + lp.rightMargin
                        : v.getMeasuredHeight() + ins.top + ins.bottom + lp.topMargin + lp.bottomMargin);
                mMaxCross = Math.max(mMaxCross, crossEnd);
                spanIndex += spanSize(h.mPosition);
                if (wereChildren.contains(h)) {
                    attachViewToParent(v, -1, lp);
                } else {
                    addViewInLayout(v, -1, lp, true);
                }
                mAttached.add(h);
            }
            main += extent;
            pos = next;
        }
        mLastLaidPos = pos;
        for (ViewHolder h : old) {
            recycle(h, wereChildren.contains(h));
        }
        invalidate();
        return main;
    }

    /** The laid-out holder for this position, else a pooled or new one; binds it when it needs it. */
    private ViewHolder obtain(int position, List<ViewHolder> old) {
        int type = mAdapter.getItemViewType(position);
        ViewHolder h = null;
        if (old != null) {
            for (int i = 0; i < old.size(); i++) {
                ViewHolder o = old.get(i);
                if (o.mPosition == position && o.mItemViewType == type) {
                    h = old.remove(i);
                    break;
                }
            }
        }
        if (h == null) {
            ArrayList<ViewHolder> pooled = mPool.get(type);
            if (pooled != null && !pooled.isEmpty()) {
                h = pooled.remove(pooled.size() - 1);
            } else {
                h = mAdapter.onCreateViewHolder(this, type);
                h.mItemViewType = type;
            }
            h.mBound = false;
        }
        ViewGroup.LayoutParams vlp = h.itemView.getLayoutParams();
        LayoutParams lp;
        if (vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (vlp instanceof LayoutParams) {
            lp = (LayoutParams) vlp;
        } else {
            lp = generateLayoutParams(vlp);
        }
        lp.mViewHolder = h;
        h.itemView.setLayoutParams(lp);
        h.mPosition = position;
        if (!h.mBound) {
            mAdapter.onBindViewHolder(h, position);
            h.mBound = true;
        }
        return h;
    }

    private void recycle(ViewHolder h, boolean detachedChild) {
        if (detachedChild) {
            removeDetachedView(h.itemView, false);
        }
        h.mPosition = NO_POSITION;
        h.mBound = false;
        ArrayList<ViewHolder> pooled = mPool.get(h.mItemViewType);
        if (pooled == null) {
            pooled = new ArrayList<ViewHolder>();
            mPool.put(h.mItemViewType, pooled);
        }
        if (pooled.size() < MAX_POOLED_PER_TYPE && h.itemView.getParent() == null) {
            pooled.add(h);
        }
    }

    /** Measures the holder's view in its span slot; returns its extent along the scroll axis. */
    private int measureHolder(ViewHolder h, int position) {
        boolean vert = isVertical();
        View v = h.itemView;
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        Rect ins = lp.mDecorInsets;
        ins.set(0, 0, 0, 0);
        for (ItemDecoration d : mItemDecorations) {
            mTmpRect.set(0, 0, 0, 0);
            d.getItemOffsets(mTmpRect, v, this, mState);
            ins.left += mTmpRect.left;
            ins.top += mTmpRect.top;
            ins.right += mTmpRect.right;
            ins.bottom += mTmpRect.bottom;
        }
        int slot = mLayoutCross >= UNBOUNDED ? UNBOUNDED : (mLayoutCross / spanCount()) * spanSize(position);
        int crossUsed = vert ? ins.left + ins.right + lp.leftMargin + lp.rightMargin
                : ins.top + ins.bottom + lp.topMargin + lp.bottomMargin;
        int mainUsed = vert ? ins.top + ins.bottom + lp.topMargin + lp.bottomMargin
                : ins.left + ins.right + lp.leftMargin + lp.rightMargin;
        int crossSpec = childSpec(slot - crossUsed, vert ? lp.width : lp.height, true);
        int mainSpec = childSpec(mViewport - mainUsed, vert ? lp.height : lp.width, false);
        if (vert) {
            v.measure(crossSpec, mainSpec);
            return v.getMeasuredHeight() + mainUsed;
        }
        v.measure(mainSpec, crossSpec);
        return v.getMeasuredWidth() + mainUsed;
    }

    private static int childSpec(int avail, int dim, boolean cross) {
        avail = Math.max(0, avail);
        if (dim >= 0) {
            return MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY);
        }
        boolean bounded = avail < UNBOUNDED / 2;
        if (dim == ViewGroup.LayoutParams.MATCH_PARENT && bounded) {
            return MeasureSpec.makeMeasureSpec(avail, MeasureSpec.EXACTLY);
        }
        if (cross && bounded) {
            return MeasureSpec.makeMeasureSpec(avail, MeasureSpec.AT_MOST);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration d : mItemDecorations) {
            d.onDraw(c, this, mState);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration d : mItemDecorations) {
            d.onDrawOver(c, this, mState);
        }
    }

    // ---- scrolling ----

    private boolean canScrollAlongAxis() {
        return mLayout != null && (isVertical() ? mLayout.canScrollVertically() : mLayout.canScrollHorizontally());
    }

    private int mainStart(View v) {
        return isVertical() ? v.getTop() - getPaddingTop() : v.getLeft() - getPaddingLeft();
    }

    private int mainEnd(View v) {
        return isVertical() ? v.getBottom() - getPaddingTop() : v.getRight() - getPaddingLeft();
    }

    /** Scrolls the content by delta along the scroll axis; returns the distance actually scrolled. */
    int scrollByInternal(int delta) {
        if (delta == 0 || mAdapter == null || mLayout == null || mAdapter.getItemCount() == 0) {
            return 0;
        }
        int refPos = NO_POSITION;
        int refMain = 0;
        if (!mAttached.isEmpty()) {
            ViewHolder first = mAttached.get(0);
            refPos = first.mPosition;
            refMain = mainStart(first.itemView);
        }
        mAnchorOffset -= delta;
        layoutItems();
        int consumed = delta;
        ViewHolder ref = refPos == NO_POSITION ? null : findViewHolderForAdapterPosition(refPos);
        if (ref != null) {
            consumed = refMain - mainStart(ref.itemView);
        }
        if (consumed != 0) {
            boolean vert = isVertical();
            for (OnScrollListener l : new ArrayList<OnScrollListener>(mScrollListeners)) {
                l.onScrolled(this, vert ? 0 : consumed, vert ? consumed : 0);
            }
        }
        return consumed;
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!canScrollAlongAxis()) {
            return;
        }
        scrollByInternal(isVertical() ? y : x);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Like the library, a RecyclerView has no absolute scroll position.
    }

    public void scrollToPosition(int position) {
        if (mAdapter == null || mLayout == null || position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }
        stopScroll();
        // The item's row is always put at the start, whereas the library's linear manager leaves
        // an already fully visible item where it is and otherwise aligns it with the nearer edge.
        mAnchorPos = rowStartOf(position);
        mAnchorOffset = 0;
        requestLayout();
    }

    void scrollToPositionWithOffset(int position, int offset) {
        if (mAdapter == null || mLayout == null || position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }
        stopScroll();
        mAnchorPos = rowStartOf(position);
        mAnchorOffset = offset;
        requestLayout();
    }

    public void smoothScrollBy(int dx, int dy) {
        if (!canScrollAlongAxis()) {
            return;
        }
        stopScroll();
        mLastFling = 0;
        if (isVertical()) {
            // The scroller's default duration is used whatever the distance, where the library
            // works out a duration from the distance to scroll.
            mScroller.startScroll(0, 0, 0, dy);
        } else {
            mScroller.startScroll(0, 0, dx, 0);
        }
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(mFlinger);
    }

    public void smoothScrollToPosition(int position) {
        if (mAdapter == null || !canScrollAlongAxis() || position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }
        stopScroll();
        mSmoothTarget = position;
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(mFlinger);
    }

    public void stopScroll() {
        removeCallbacks(mFlinger);
        mScroller.abortAnimation();
        mSmoothTarget = NO_POSITION;
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void setScrollState(int state) {
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        for (OnScrollListener l : new ArrayList<OnScrollListener>(mScrollListeners)) {
            l.onScrollStateChanged(this, state);
        }
    }

    /** One step of a smooth scroll toward mSmoothTarget; returns whether more steps are needed. */
    private boolean stepTowardTarget() {
        if (mAttached.isEmpty()) {
            return false;
        }
        // Each frame moves a fixed eighth of the viewport, unlike the library's smooth scroller,
        // whose speed is set per pixel from the screen density.
        int step = Math.max(mViewport / 8, 1);
        ViewHolder first = mAttached.get(0);
        ViewHolder last = mAttached.get(mAttached.size() - 1);
        ViewHolder target = findViewHolderForAdapterPosition(mSmoothTarget);
        int delta;
        if (mSmoothTarget < first.mPosition) {
            delta = -step;
        } else if (mSmoothTarget > last.mPosition) {
            delta = step;
        } else if (target != null && mainStart(target.itemView) < 0) {
            delta = Math.max(mainStart(target.itemView), -step);
        } else if (target != null && mainEnd(target.itemView) > mViewport) {
            delta = Math.min(Math.min(mainEnd(target.itemView) - mViewport, mainStart(target.itemView)), step);
        } else {
            return false;
        }
        return delta != 0 && scrollByInternal(delta) != 0;
    }

    private final Runnable mFlinger = new Runnable() {
        @Override
        public void run() {
            if (mSmoothTarget != NO_POSITION) {
                if (stepTowardTarget()) {
                    postOnAnimation(this);
                } else {
                    mSmoothTarget = NO_POSITION;
                    setScrollState(SCROLL_STATE_IDLE);
                }
                return;
            }
            if (mScroller.computeScrollOffset()) {
                int cur = isVertical() ? mScroller.getCurrY() : mScroller.getCurrX();
                int delta = cur - mLastFling;
                mLastFling = cur;
                // Reaching an end stops the fling outright, where the library feeds the leftover
                // velocity into its edge glow.
                if (delta != 0 && scrollByInternal(delta) == 0) {
                    mScroller.abortAnimation();
                    setScrollState(SCROLL_STATE_IDLE);
                    return;
                }
                postOnAnimation(this);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    private void fling(int velocity) {
        if (Math.abs(velocity) < mMinFlingVelocity) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        velocity = Math.max(-mMaxFlingVelocity, Math.min(mMaxFlingVelocity, velocity));
        mLastFling = 0;
        if (isVertical()) {
            mScroller.fling(0, 0, 0, velocity, 0, 0, -UNBOUNDED, UNBOUNDED);
        } else {
            mScroller.fling(0, 0, velocity, 0, -UNBOUNDED, UNBOUNDED, 0, 0);
        }
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(mFlinger);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return isVertical() && canScrollAlongAxis() && canScrollContent(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !isVertical() && canScrollAlongAxis() && canScrollContent(direction);
    }

    private boolean canScrollContent(int direction) {
        if (mAdapter == null || mAttached.isEmpty()) {
            return false;
        }
        if (direction < 0) {
            return mAnchorPos > 0 || mainStart(mAttached.get(0).itemView) < 0;
        }
        return mLastLaidPos < mAdapter.getItemCount()
                || mainEnd(mAttached.get(mAttached.size() - 1).itemView) > mViewport;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!canScrollAlongAxis()) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastTouchX = e.getX();
                mDownY = mLastTouchY = e.getY();
                mDragging = mScrollState == SCROLL_STATE_SETTLING;
                if (mDragging) {
                    stopScroll();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    float d = isVertical() ? e.getY() - mDownY : e.getX() - mDownX;
                    if (Math.abs(d) > mTouchSlop) {
                        mDragging = true;
                        mLastTouchX = e.getX();
                        mLastTouchY = e.getY();
                        setScrollState(SCROLL_STATE_DRAGGING);
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                clearVelocity();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!canScrollAlongAxis()) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastTouchX = e.getX();
                mDownY = mLastTouchY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!mDragging) {
                    float d = isVertical() ? e.getY() - mDownY : e.getX() - mDownX;
                    if (Math.abs(d) > mTouchSlop) {
                        mDragging = true;
                        setScrollState(SCROLL_STATE_DRAGGING);
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (mDragging) {
                    // Only the first pointer is read, and the first drag step includes the slop
                    // distance, where the library follows the active pointer id and subtracts the
                    // touch slop so the content does not jump.
                    int delta = isVertical() ? Math.round(mLastTouchY - e.getY()) : Math.round(mLastTouchX - e.getX());
                    // The content scrolls directly, with no nested-scroll dispatch to parents,
                    // unlike the library, which offers each drag to a nested-scrolling parent
                    // first.
                    scrollByInternal(delta);
                }
                mLastTouchX = e.getX();
                mLastTouchY = e.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (mDragging && mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float v = isVertical() ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                    fling(-Math.round(v));
                } else {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                mDragging = false;
                clearVelocity();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                clearVelocity();
                setScrollState(SCROLL_STATE_IDLE);
                return true;
        }
        return false;
    }

    private void trackVelocity(MotionEvent e) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(e);
    }

    private void clearVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    // ---- layout params ----

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // ---- nested types ----

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public int getViewAdapterPosition() {
            return mViewHolder != null ? mViewHolder.getAdapterPosition() : NO_POSITION;
        }

        public int getViewLayoutPosition() {
            return mViewHolder != null ? mViewHolder.getLayoutPosition() : NO_POSITION;
        }
    }

    public static class State {
        int mItemCount;

        public int getItemCount() {
            return mItemCount;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        boolean mBound;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Both position getters return the same field, unlike the library, where they can differ
         * while adapter changes wait for the next layout.
         */
        public final int getAdapterPosition() {
            return mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mRecyclerViews = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<RecyclerView>(mRecyclerViews)) {
                rv.onDataSetChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView rv : new ArrayList<RecyclerView>(mRecyclerViews)) {
                rv.onItemRangeChanged(position, 1);
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null;
        }

        public int getItemCount() {
            Adapter a = mRecyclerView != null ? mRecyclerView.getAdapter() : null;
            return a != null ? a.getItemCount() : 0;
        }

        public int getPosition(View view) {
            return mRecyclerView != null ? mRecyclerView.getChildLayoutPosition(view) : NO_POSITION;
        }

        public View findViewByPosition(int position) {
            ViewHolder h = mRecyclerView != null ? mRecyclerView.findViewHolderForAdapterPosition(position) : null;
            return h != null ? h.itemView : null;
        }

        public void scrollToPosition(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(position);
            }
        }

        public void requestLayout() {
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }

        int getOrientationInternal() {
            return VERTICAL;
        }

        int getSpanCountInternal() {
            return 1;
        }

        int getSpanSizeInternal(int position) {
            return 1;
        }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Items here change without animation; an animator is only kept. */
    public abstract static class ItemAnimator {
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
