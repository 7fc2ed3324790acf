/*
 * Runnable queued by PushLogger.writeLog that forwards one entry to the host log helper and, in
 * debug mode, also appends it to the persistent log file. Everything runs under
 * manager.lockObject, so it never interleaves with the temp-log tasks. The JSON built by
 * logToWeibo is reused for the file write, so the entry is serialized once. The temp log file is
 * emptied in both branches before anything is appended.
 */
package com.sina.push.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import org.json.JSONObject;

import com.sina.push.datacenter.PushSettings;

class PushLogWriteTask implements Runnable {

    final PushLogger manager;
    final MpsLog logEntry;

    PushLogWriteTask(PushLogger manager, MpsLog logEntry) {
        this.manager = manager;
        this.logEntry = logEntry;
    }

    @Override
    public void run() {

        synchronized (manager.lockObject) {
            FileOutputStream fos = null;
            FileLock fl = null;
            JSONObject jsonObject = manager.logToWeibo(logEntry);

            if (!PushSettings.debugEnabled) {
                manager.clearTempLog();
            } else {

                try {
                    File logFile = manager.getLogFile();

                    manager.clearTempLog();

                    // A null file means storage or user settings rule out file logging, so the
                    // entry reaches only the host log helper.
                    if (logFile != null) {
                        fos = new FileOutputStream(logFile, true);
                        // The exclusive lock on this append stream's channel is held while
                        // writeLogFile opens its own stream on the same file and appends; it is
                        // released in finally.
                        fl = fos.getChannel().lock();
                        manager.writeLogFile(logFile, logEntry, false, jsonObject);
                    }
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
