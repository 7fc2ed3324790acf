// Stand-in for the Baidu map SDK's MapStatusUpdate: a change to apply to the map status (here a new zoom level).
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    private final float mZoom;

    MapStatusUpdate(float zoom) {
        mZoom = zoom;
    }

    MapStatus applyTo(MapStatus status) {
        return new MapStatus(mZoom, status.target);
    }
}
