/*
 * RelativeLayout base that records IRefreshable children added through addView(View) in a
 * RefreshableLayoutManager. refreshBitmap and refreshView are forwarded to them.
 */
package com.sina.merp.view.widget.basic;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BasicRelativeLayout extends RelativeLayout implements IRefreshable {

    private RefreshableLayoutManager manager = new RefreshableLayoutManager();

    public BasicRelativeLayout(Context context) {
        super(context);
    }

    @Override
    public void refreshBitmap() {
        manager.refreshAllBitmap();
    }

    @Override
    public void refreshView() {
        manager.refreshAllView();
    }

    @Override
    public void addView(View child) {
        // Only this overload registers children. The other inherited addView overloads bypass the
        // manager.
        super.addView(child);
        manager.addRefreshable(child);
    }


    @Override
    public void removeAllViews() {
        manager.clearRefreshable();
        super.removeAllViews();
    }
}
