// Stand-in for the Baidu map SDK's Marker: an icon at a position, drawn with its bottom centre on the point.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Marker extends Overlay {

    private volatile LatLng mPosition;
    private final BitmapDescriptor mIcon;
    /** Dragging needs gestures, which the plain map does not take. */
    private final boolean mDraggable;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Marker(LatLng position, BitmapDescriptor icon, boolean draggable) {
        mPosition = position;
        mIcon = icon;
        mDraggable = draggable;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        changed();
    }

    @Override
    void addPoints(List<LatLng> out) {
        out.add(mPosition);
    }

    @Override
    void draw(Canvas canvas, MapView.Projection projection) {
        PointF p = projection.toScreen(mPosition);
        Bitmap bitmap = mIcon == null ? null : mIcon.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
        } else {
            mPaint.setColor(0xFFE53935);
            canvas.drawCircle(p.x, p.y, 8, mPaint);
        }
    }
}
