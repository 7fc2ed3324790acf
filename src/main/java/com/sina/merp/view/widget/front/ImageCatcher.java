/*
 * Downloads and decodes one image per call on a new background thread. It then posts the result to
 * a Handler on the main looper, so the callback runs on the UI thread.
 */
package com.sina.merp.view.widget.front;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches an image off the main thread and hands the bitmap, or null on failure, back on the main thread. */
public class ImageCatcher {

    public static abstract class Callback {
        public abstract void call(Bitmap bitmap);
    }

    public static void getBitmapFromUrl(final String url, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = con.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        con.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so that the anonymous Runnable can capture it.
                final Bitmap result = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.call(result);
                    }
                });
            }
        }.start();
    }
}
