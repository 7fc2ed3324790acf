// Stand-in for the Baidu map SDK's MapView: a plain view, no tiles, that draws its map's overlays as shapes (Web Mercator).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int BACKGROUND = 0xFFF2EFE9;

    private final BaiduMap mMap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        mMap = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void onDestroy() {
        // In this stub it only removes the overlays, while the SDK's onDestroy also releases the
        // map view's own resources.
        mMap.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND);
        List<Overlay> overlays = mMap.getOverlays();
        Projection projection = new Projection(mMap.getMapStatus(), overlays, getWidth(), getHeight(),
                getResources().getDisplayMetrics().density);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, projection);
        }
    }

    /** Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each level. */
    static final class Projection {
        private final double mScale;
        private final double mCenterX, mCenterY;
        private final float mHalfWidth, mHalfHeight;

        Projection(MapStatus status, List<Overlay> overlays, int width, int height, float density) {
            mScale = 256.0 * density * Math.pow(2, status.zoom);
            mHalfWidth = width / 2f;
            mHalfHeight = height / 2f;
            LatLng center = status.target;
            if (center == null) {
                List<LatLng> points = new ArrayList<LatLng>();
                for (Overlay o : overlays) {
                    o.addPoints(points);
                }
                double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
                for (LatLng p : points) {
                    minLat = Math.min(minLat, p.latitude);
                    maxLat = Math.max(maxLat, p.latitude);
                    minLng = Math.min(minLng, p.longitude);
                    maxLng = Math.max(maxLng, p.longitude);
                }
                center = points.isEmpty() ? new LatLng(0, 0) : new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
            }
            mCenterX = worldX(center.longitude);
            mCenterY = worldY(center.latitude);
        }

        private double worldX(double longitude) {
            return (longitude + 180.0) / 360.0 * mScale;
        }

        private double worldY(double latitude) {
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mScale;
        }

        PointF toScreen(LatLng point) {
            return new PointF((float) (worldX(point.longitude) - mCenterX) + mHalfWidth,
                    (float) (worldY(point.latitude) - mCenterY) + mHalfHeight);
        }
    }
}
