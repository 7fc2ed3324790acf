// Stand-in for the Baidu map SDK's Overlay: something added to a map and drawn on it, in zIndex order.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public abstract class Overlay {

    int zIndex;
    BaiduMap map;

    /** Redraws the map this overlay is on. */
    void changed() {
        if (map != null) {
            map.redraw();
        }
    }

    abstract void addPoints(List<LatLng> out);

    abstract void draw(Canvas canvas, MapView.Projection projection);
}
