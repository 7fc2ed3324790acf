package com.sina.merp.editapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.sina.merp.R;
import com.sina.merp.data.CityBean;

import java.util.List;

/**
 * Keeps the title of the category at the top of the catalogue list in view while its apps scroll
 * under it; the next title pushes it up. When the top category changes, the CheckListener is told
 * its index (0 = first category of the list), so the category strip follows the list.
 */
public class ItemHeaderDecoration extends RecyclerView.ItemDecoration {
    /**
     * Index of the category the strip shows, as a string. Shared with the screen, which sets it
     * when the strip is tapped.
     */
    private static String currentTag = "0";

    private final List<CityBean> mDatas;
    private CheckListener mCheckListener;
    private final Paint mBgPaint = new Paint();
    private final Paint mLinePaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTitleHeight;
    private final int mTextLeft;

    public ItemHeaderDecoration(Context context, List<CityBean> datas) {
        mDatas = datas;
        mBgPaint.setColor(context.getResources().getColor(R.color.white));
        mLinePaint.setColor(context.getResources().getColor(R.color.line));
        mTextPaint.setColor(context.getResources().getColor(R.color.text_grey));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
        mTitleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                context.getResources().getDisplayMetrics());
        mTextLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
    }

    public static void setCurrentTag(String tag) {
        currentTag = tag;
    }

    public void setCheckListener(CheckListener listener) {
        mCheckListener = listener;
    }

    /**
     * Title rows carry type_id "99".
     */
    static boolean isTitleRow(CityBean bean) {
        return "99".equals(bean.getType_id());
    }

    /**
     * Row of the title of the category that holds row position, or -1 above the first title.
     */
    private int titleRowOf(int position) {
        for (int i = position; i >= 0; i--) {
            if (isTitleRow(mDatas.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private int categoryOf(int titleRow) {
        int index = -1;
        for (int i = 0; i <= titleRow; i++) {
            if (isTitleRow(mDatas.get(i))) {
                index++;
            }
        }
        return index;
    }

    @Override
    public void onDrawOver(Canvas c, final RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() == 0) {
            return;
        }
        int first = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (first == RecyclerView.NO_POSITION || first >= mDatas.size()) {
            return;
        }
        int titleRow = titleRowOf(first);
        if (titleRow < 0) {
            return;
        }
        int height = mTitleHeight;
        View titleView = parent.getLayoutManager().findViewByPosition(titleRow);
        if (titleView != null && titleView.getHeight() > 0) {
            height = titleView.getHeight();
        }
        int top = parent.getPaddingTop();
        // The next title, once it reaches the bottom of the sticky one, pushes it up.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            if (pos > first && pos < mDatas.size() && isTitleRow(mDatas.get(pos))) {
                if (child.getTop() < top + height) {
                    top = child.getTop() - height;
                }
                break;
            }
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        c.drawRect(left, top, right, top + height, mBgPaint);
        c.drawRect(left, top + height - 1, right, top + height, mLinePaint);
        String name = mDatas.get(titleRow).getName();
        if (name != null) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float baseline = top + (height - fm.bottom - fm.top) / 2;
            c.drawText(name, left + mTextLeft, baseline, mTextPaint);
        }

        final int category = categoryOf(titleRow);
        if (!String.valueOf(category).equals(currentTag)) {
            currentTag = String.valueOf(category);
            if (mCheckListener != null) {
                // Told after this frame, since the listener moves other views.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        mCheckListener.check(category, false);
                    }
                });
            }
        }
    }
}
