// Stand-in for android-pdf-viewer's OnPageChangeListener: called when another page becomes the current one.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    /** page is 0-based. */
    void onPageChanged(int page, int pageCount);
}
