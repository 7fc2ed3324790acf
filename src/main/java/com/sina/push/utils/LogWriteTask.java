/*
 * Appends one timestamped line to the owner's log file, opening the stream on first use, and then
 * asks the owner to rotate the file.
 */
package com.sina.push.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

class LogWriteTask implements Runnable {

    @SuppressWarnings("synthetic-access")
    final LogUtil.LogFileWriter owner;

    final String message;


    LogWriteTask(LogUtil.LogFileWriter ownerArg, String message) {
        owner = ownerArg;
        this.message = message;
    }


    @Override
    public void run() {
        try {
            // Writes only if a stream exists or open succeeds; encoding and I/O errors are caught
            // and ignored, so that message is dropped.
            if (owner.stream != null || owner.open(owner.logFile)) {
                if (owner.stream != null) {
                    // Line format is "[yyyy-MM-dd HH:mm:ss] message" followed by CRLF, encoded as
                    // UTF-8.
                    String msg =
                        "[" + owner.formatDate("yyyy-MM-dd HH:mm:ss") + "] " + message + "\r\n";
                    owner.stream.write(msg.getBytes("UTF-8"));
                    owner.stream.flush();
                }

                owner.rotate();
            }
        } catch (UnsupportedEncodingException err) {
        } catch (IOException err) {
        }
    }

}
