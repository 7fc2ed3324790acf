// Stand-in for android-pdf-viewer's OnErrorListener: called when the document cannot be opened or rendered.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
