/*
 * Runnable queued by PushLogger.flushTempLog that forwards the pending temp-log entry to the host
 * log helper, copies it into the persistent log in debug mode, and then empties the temp file. All
 * of this runs under manager.lockObject, so the pending entry cannot be replaced during the flush.
 * A temp file that is unresolved or empty makes the task do nothing.
 */
package com.sina.push.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.Map;

import org.json.JSONObject;

import com.sina.push.datacenter.PushSettings;

class TempLogFlushTask implements Runnable {

    final PushLogger manager;

    TempLogFlushTask(PushLogger manager) {
        this.manager = manager;

    }

    @Override
    public void run() {
        synchronized (manager.lockObject) {
            File tempLogFile = manager.resolveLogFile(true);

            FileOutputStream fos = null;
            FileLock fl = null;
            if (tempLogFile != null && tempLogFile.length() > 0) {
                try {
                    FileInputStream fis = new FileInputStream(tempLogFile);
                    InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                     
                    StringBuffer sb = new StringBuffer();
                    // Reads one char at a time while the reader reports ready. The text is
                    // expected to be the single JSON object written by TempLogWriteTask.
                    while (isr.ready()) {
                        sb.append((char) isr.read());
                    }
                    isr.close();
                    fis.close();
                    // A parse failure jumps to the catch and skips both the forwarding and the
                    // file copy. clearTempLog below still runs, so the unparsable content is
                    // discarded.
                    JSONObject content = new JSONObject(sb.toString());
                    Map<String, String> retMap = manager.jsonToMap(content);
                    if (retMap != null && retMap.size() > 0) {
                        manager.sendToWeiboLog(retMap);
                    }

                    if (PushSettings.debugEnabled) {
                        File logFile = manager.getLogFile();
                        if (logFile != null) {
                            fos = new FileOutputStream(logFile, true);
                            fl = fos.getChannel().lock();
                            long size = logFile.length();
                            // Uses the same comma-join rule as PushLogger.writeLogFile, so the
                            // persistent entries stay comma-separated. Here the raw temp text is
                            // appended without being re-serialized.
                            if (size > 0) {
                                String comma = ",";
                                fos.write(comma.getBytes());
                                fos.write(sb.toString().getBytes("UTF-8"));
                            } else {
                                fos.write(sb.toString().getBytes("UTF-8"));
                            }
                            fos.flush();
                            fos.close();
                        }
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
                }
                manager.clearTempLog();
            }
        }
    }

}
