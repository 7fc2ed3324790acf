// Stand-in for the Baidu map SDK's Polyline: a line through points, drawn as a stroked path.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {

    private final List<LatLng> mPoints;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Polyline(List<LatLng> points, int width, int color) {
        mPoints = points;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(width);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(color);
    }

    @Override
    void addPoints(List<LatLng> out) {
        out.addAll(mPoints);
    }

    @Override
    void draw(Canvas canvas, MapView.Projection projection) {
        Path path = new Path();
        for (int i = 0; i < mPoints.size(); i++) {
            PointF p = projection.toScreen(mPoints.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        canvas.drawPath(path, mPaint);
    }
}
