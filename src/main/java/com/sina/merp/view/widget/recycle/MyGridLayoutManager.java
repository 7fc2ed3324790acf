package com.sina.merp.view.widget.recycle;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/** A grid layout manager whose vertical scrolling can be turned off, for a grid inside a scroll view. */
public class MyGridLayoutManager extends GridLayoutManager {

    private boolean scrollEnabled = true;

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
