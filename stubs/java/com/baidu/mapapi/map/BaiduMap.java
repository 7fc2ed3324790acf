// Stand-in for the Baidu map SDK's BaiduMap: keeps the map status, settings and overlays, and has its MapView redraw them.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;
    private static final float DEFAULT_ZOOM = 12f;

    private final MapView mView;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final UiSettings mUiSettings = new UiSettings();
    private volatile MapStatus mStatus = new MapStatus(DEFAULT_ZOOM, null);
    private boolean mTrafficEnabled;
    private OnMapStatusChangeListener mListener;

    BaiduMap(MapView view) {
        mView = view;
    }

    public MapStatus getMapStatus() {
        return mStatus;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        MapStatus next = update.applyTo(mStatus);
        mStatus = new MapStatus(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.target);
        OnMapStatusChangeListener listener = mListener;
        // All three callbacks fire at once on the calling thread before the redraw, whereas the
        // SDK reports them as the map actually moves.
        if (listener != null) {
            listener.onMapStatusChangeStart(mStatus);
            listener.onMapStatusChange(mStatus);
            listener.onMapStatusChangeFinish(mStatus);
        }
        redraw();
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * These settings only store the switches here, since this plain map takes no gestures; the
     * SDK's UiSettings turns the map's gestures on and off.
     */
    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mListener = listener;
    }

    /** The plain map has no traffic data; the switch is only kept. */
    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        synchronized (mOverlays) {
            mOverlays.add(overlay);
        }
        redraw();
        return overlay;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<Overlay>();
        for (OverlayOptions o : options) {
            added.add(addOverlay(o));
        }
        return added;
    }

    public void clear() {
        synchronized (mOverlays) {
            for (Overlay o : mOverlays) {
                o.map = null;
            }
            mOverlays.clear();
        }
        redraw();
    }

    /** The overlays, lowest zIndex first (added order among equals). */
    List<Overlay> getOverlays() {
        List<Overlay> copy;
        synchronized (mOverlays) {
            copy = new ArrayList<Overlay>(mOverlays);
        }
        Collections.sort(copy, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return Integer.compare(a.zIndex, b.zIndex);
            }
        });
        return copy;
    }

    void redraw() {
        mView.postInvalidate();
    }
}
