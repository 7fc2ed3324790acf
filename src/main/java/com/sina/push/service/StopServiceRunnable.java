/*
 * Stops the service captured at construction by calling stopSelf whenever the runnable is run.
 */
package com.sina.push.service;

/**
 * 延迟停止SinaPushService
 */
class StopServiceRunnable implements Runnable {

    final SinaPushService service;

    StopServiceRunnable(SinaPushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopSelf();
    }
}
