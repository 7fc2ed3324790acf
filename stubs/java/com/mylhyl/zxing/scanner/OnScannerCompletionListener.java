// Stand-in for zxingscanner's OnScannerCompletionListener: called on the main thread with each decoded code.
package com.mylhyl.zxing.scanner;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public interface OnScannerCompletionListener {
    /**
     * @param rawResult    the decoded code
     * @param parsedResult its content parsed by type (URL, text, ...)
     * @param barcode      a thumbnail of the frame area it was read from
     */
    void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}
