/*
 * LinearLayout base that records in a RefreshableLayoutManager each child added through
 * addView(View) that implements IRefreshable. refreshBitmap and refreshView then fan out to those
 * children.
 */
package com.sina.merp.view.widget.basic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BasicLinearLayout extends LinearLayout implements IRefreshable{

    private RefreshableLayoutManager manager = new RefreshableLayoutManager();


    public BasicLinearLayout(Context context) {
        super(context);
    }


    public BasicLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshBitmap() {
        manager.refreshAllBitmap();
    }

    @Override
    public void refreshView() {
        manager.refreshAllView();
    }


    /**
     * Only this one-argument overload registers the child. The other inherited addView overloads
     * bypass the manager.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        manager.addRefreshable(child);
    }


    @Override
    public void removeAllViews() {
        // Clears the list before the removal so that removed children are no longer refreshed.
        manager.clearRefreshable();
        super.removeAllViews();
    }
}
