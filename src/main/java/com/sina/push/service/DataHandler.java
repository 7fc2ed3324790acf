/*
 * Sends outgoing messages on one background thread. Callers enqueue, and the thread takes messages
 * in FIFO order and forwards each to the current PushController according to its concrete type.
 * start must run before anything is sent, and messages queued earlier wait. stop ends the thread
 * and drops whatever is queued. setPushController may be called at any time, because each message
 * reads the controller once.
 */
package com.sina.push.service;

import com.sina.push.control.PushController;
import com.sina.push.service.message.BusinessServiceMessage;
import com.sina.push.service.message.ClickFeedBackServiceMsg;
import com.sina.push.service.message.DeleteFeedBackServiceMsg;
import com.sina.push.service.message.HeartBeatServiceMsg;
import com.sina.push.service.message.ServiceMessage;
import com.sina.push.service.message.SmartHeartBeatServiceMsg;
import com.sina.push.service.message.UploadServiceMessage;
import com.sina.push.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 上行数据处理模块：在自己的线程里把排队的消息经PushController发到长连接上。
 * MessageDispatcher是它的下行对应。
 */
public class DataHandler {

    private final SinaPushService service;
    /**
     * Unbounded, so enqueue never blocks; the loop thread is the only consumer.
     */
    private final LinkedBlockingQueue<ServiceMessage> queue = new LinkedBlockingQueue<ServiceMessage>();
    /**
     * Volatile so the write in stop is seen by the loop thread without locking.
     */
    private volatile boolean running = false;
    private volatile PushController controller;
    private Thread thread;

    public DataHandler(SinaPushService service) {
        this.service = service;
    }

    /**
     * 由通道在启动时设置，消息经它发送
     */
    public void setPushController(PushController controller) {
        this.controller = controller;
    }

    public synchronized void start() {
        // Repeated calls while running do nothing, so there is only one loop thread per start-stop
        // cycle.
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "Data-handler");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        queue.clear();
        if (thread != null) {
            // The interrupt wakes a thread blocked in take; clearing running alone would leave it
            // waiting until the next message arrived.
            thread.interrupt();
            thread = null;
        }
    }

    public void enqueue(ServiceMessage message) {
        // Null is dropped here because LinkedBlockingQueue rejects null with an exception.
        if (message == null) {
            return;
        }
        LogUtil.debug("DataHandler.enqueue:[type=" + message.getType() + "]");
        queue.add(message);
    }

    /**
     * 连接断开时丢弃尚未发送的消息
     */
    public void clear() {
        queue.clear();
    }

    private void loop() {
        while (running) {
            ServiceMessage message;
            try {
                // Blocks until a message arrives; an interrupt from stop ends the loop.
                message = queue.take();
            } catch (InterruptedException e) {
                LogUtil.debug("DataHandler interrupted");
                return;
            }
            // While the service is stopping, taken messages are discarded rather than requeued.
            if (service.isStopRequested()) {
                LogUtil.warning("DataHandler: ignore messages when ShutDown");
                continue;
            }
            try {
                // A failure on one message is logged and the loop goes on to the next.
                handle(message);
            } catch (Exception e) {
                LogUtil.error("DataHandler handle error", e);
            }
        }
    }

    private void handle(ServiceMessage message) {
        // Read once so the null check and the send use the same controller even if another thread
        // replaces it.
        PushController pc = controller;
        if (pc == null) {
            LogUtil.warning("DataHandler: no channel, drop message type=" + message.getType());
            return;
        }
        // Dispatch is by class; types with no branch here, such as AidServiceMsg,
        // PushServiceMessage or GdidServiceMsg, are taken and dropped without notice.
        if (message instanceof UploadServiceMessage) {
            pc.upload(((UploadServiceMessage) message).getMessage());
        } else if (message instanceof BusinessServiceMessage) {
            pc.sendBusinessMessage(((BusinessServiceMessage) message).getMessage());
        } else if (message instanceof HeartBeatServiceMsg) {
            pc.sendHeartBeat(((HeartBeatServiceMsg) message).getMessage());
        } else if (message instanceof SmartHeartBeatServiceMsg) {
            pc.sendSmartHeartBeat(((SmartHeartBeatServiceMsg) message).getMessage());
        } else if (message instanceof ClickFeedBackServiceMsg) {
            pc.sendClickFeedback(((ClickFeedBackServiceMsg) message).getMessage());
        } else if (message instanceof DeleteFeedBackServiceMsg) {
            pc.sendDeleteFeedback(((DeleteFeedBackServiceMsg) message).getMessage());
        }
    }
}
