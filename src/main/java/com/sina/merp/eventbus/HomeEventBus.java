/*
 * Carries one int code, set in the constructor and read by getCode.
 */
package com.sina.merp.eventbus;

/**
 * 首页 EventBus 事件
 *
 */

public class HomeEventBus {

    private int mCode;

    public HomeEventBus(int code) {
        mCode=code;
    }

    public int getCode(){
        return mCode;
    }
}
