// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: builds map status updates.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(zoom);
    }
}
