/*
 * When run, builds a new Command, sets only its code, to 501, and passes it to the owning
 * ChannelManager's dispatch.
 */
package com.sina.push.channel;

import com.sina.push.model.Command;

/**
 * 未初始化时被唤起的保活：关闭通道，服务随之停止
 */
class KeepAliveRunnable implements Runnable {

    final ChannelManager manager;

    KeepAliveRunnable(ChannelManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Command command = new Command();
        command.setCmdCode(501);
        manager.dispatch(command);
    }
}
