/*
 * Each state is known by getStateId, and run returns an int code that the calling loop acts on.
 */
package com.sina.push.control.state;

/**
 * 长连接状态机的一个状态：1连接认证，2登录，3数据收发
 */
public interface PushState {

    int getStateId();

    /**
     * @return 给定状态与本状态是同一状态时为true
     */
    boolean canEnterFrom(PushState state);

    /**
     * 执行本状态，返回给SocketPushTask运行循环的结果码
     * （0继续，1中断，17重新注册GDID，33/49/64停止，48等待重连，80解析错误）
     */
    int run();
}
