package com.sina.merp.view.widget.basic;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the {@link IRefreshable} children of a layout. Layouts using it
 * should override addView(View) and removeAllViews() to register and clear them.
 */
public class RefreshableLayoutManager {

    /**
     * Refreshed in insertion order. A child added twice is refreshed twice.
     */
    private List<IRefreshable> refreshableList = new ArrayList<IRefreshable>();

    public void addRefreshable(View child) {
        // Children that are not IRefreshable are silently ignored.
        if (child instanceof IRefreshable) {
            refreshableList.add((IRefreshable) child);
        }
    }


    public void clearRefreshable() {
        refreshableList.clear();
    }


    public void refreshAllBitmap() {
        for (IRefreshable refreshable : refreshableList) {
            refreshable.refreshBitmap();
        }
    }


    public void refreshAllView() {
        for (IRefreshable refreshable : refreshableList) {
            refreshable.refreshView();
        }
    }

}
