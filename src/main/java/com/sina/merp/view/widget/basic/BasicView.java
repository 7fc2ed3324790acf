/*
 * Leaf view whose refreshView just invalidates to schedule a redraw. refreshBitmap does nothing
 * because this class keeps no bitmap.
 */
package com.sina.merp.view.widget.basic;

import android.content.Context;
import android.view.View;

public abstract class BasicView extends View implements IRefreshable {

    public BasicView(Context context) {
        super(context);
    }

    @Override
    public void refreshView() {
        invalidate();
    }

    //empty method
    @Override
    public void refreshBitmap() {}
}
