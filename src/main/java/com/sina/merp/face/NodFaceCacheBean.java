/*
 * A mutable pair of a long timestamp and a float ratio, exposed through getCurrentTime and
 * getNodRatio with matching setters.
 */
package com.sina.merp.face;

public class NodFaceCacheBean {

    private long mCurrentTime;
    private float mRatio;

    public NodFaceCacheBean(long currentTime, float ratio) {
        mCurrentTime = currentTime;
        mRatio = ratio;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
    }

    public float getNodRatio() {
        return mRatio;
    }

    public void setNodRatio(float ratio) {
        mRatio = ratio;
    }
}
