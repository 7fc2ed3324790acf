package com.sina.merp.view.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A section grid of the app catalogue. It sits inside a scroll view, so it measures to the
 * height of all its rows and leaves scrolling to the scroll view.
 */
public class OtherGridView4 extends GridView {

    public OtherGridView4(Context context) {
        super(context);
    }

    public OtherGridView4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherGridView4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
