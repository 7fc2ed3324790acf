package com.sina.merp.view.widget.basic;

/**
 * Refreshable Interface to notify GUI objects when{@link #refreshBitmap() bitmap} or{@link #refreshView() view}need to be rebuilt
 */
public interface IRefreshable {

    /**
     * reload the bitmaps
     */
    void refreshBitmap();

    /**
     * rebuild the view
     */
    void refreshView();
}
