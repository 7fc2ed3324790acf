/*
 * Shuts down the owning PushManager's current wesync socket manager, skipping the shutdown when
 * none has been created yet.
 */
package com.sina.push;

class WesyncDisconnectTask implements Runnable{
    final PushManager owner;

    WesyncDisconnectTask(PushManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.wesyncSocketManager != null) {
            owner.wesyncSocketManager.shutdown();
        }
    }
}
