/*
 * Subclasses read the object given to the constructor from mUserObject inside run().
 */
package com.garvira.comm.utils;

/**
 * 携带一个用户对象的 Runnable。
 */
public abstract class SPRunnable<T> implements Runnable {
    protected T mUserObject;

    public SPRunnable(T userObject) {
        mUserObject = userObject;
    }
}
