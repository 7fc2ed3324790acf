/*
 * Runnable queued by PushLogger.writeTempLog that replaces the temp-log file's content with one
 * entry's JSON, under manager.lockObject and an exclusive file lock. Only the latest entry remains
 * until TempLogFlushTask forwards it, and nothing is sent to the host log helper here.
 */
package com.sina.push.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

class TempLogWriteTask implements Runnable {

    final PushLogger manager;
    final MpsLog logEntry;

    TempLogWriteTask(PushLogger manager, MpsLog logEntry) {
        this.manager = manager;
        this.logEntry = logEntry;

    }

    @Override
    public void run() {
        synchronized (manager.lockObject) {
            File tempLogFile = manager.resolveLogFile(true);

            FileOutputStream fos = null;
            FileLock fl = null;
            if (tempLogFile != null) {
                try {
                    // This truncating stream provides the channel lock. writeLogFile opens its own
                    // truncating stream and writes JSON built from logEntry, because no content is
                    // passed in.
                    fos = new FileOutputStream(tempLogFile, false);
                    fl = fos.getChannel().lock();
                    manager.writeLogFile(tempLogFile, logEntry, true, null);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fl != null) {
                        try {
                            fl.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
