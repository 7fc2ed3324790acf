// Stand-in for the Baidu map SDK's UiSettings: the gesture switches of a map.
package com.baidu.mapapi.map;

public final class UiSettings {

    private boolean mRotateGesturesEnabled = true;
    private boolean mOverlookingGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        mOverlookingGesturesEnabled = enabled;
    }
}
