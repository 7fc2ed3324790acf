/*
 * Runnable that calls reset on one log entry while holding the logger's lockObject, so it cannot
 * overlap a file-writing task.
 */
package com.sina.push.utils;

class LogResetTask implements Runnable {

    final PushLogger manager;
    final MpsLog logEntry;

    LogResetTask(PushLogger manager, MpsLog logEntry) {
        this.manager = manager;
        this.logEntry = logEntry;
    }

    @Override
    public void run() {
        synchronized (manager.lockObject) {
            logEntry.reset();
        }
    }

}
