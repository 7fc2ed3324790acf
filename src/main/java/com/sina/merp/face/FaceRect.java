/*
 * Holds one detected face: its box and key points in both processed and original-image
 * coordinates, plus a score.
 */
package com.sina.merp.face;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 人脸定位位置与关键点信息
 */
public class FaceRect {
    public Rect bound;              // 定位人脸的矩阵区域
    public Point[] point;           // 人脸关键点坐标
    public float score;             // 人脸检测精密度
    public Rect raw_bound;          // 定位人脸的矩阵区域(原始图像)
    public Point[] raw_point;        // 人脸关键点坐标（原始图像）
    /**
     * Only the two boxes are allocated; the point arrays stay null until assigned.
     */
    public FaceRect() {
        bound = new Rect();
        raw_bound = new Rect();
    }

    @Override
    public String toString() {
        return bound.toString();
    }
}
