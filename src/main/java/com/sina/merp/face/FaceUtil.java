package com.sina.merp.face;

import android.graphics.Rect;

/**
 * 人脸坐标换算
 */
public class FaceUtil {

    /**
     * 把 width x height 图像中的矩形随图像顺时针旋转 90 度（旋转后图像为 height x width），在原对象上修改并返回
     */
    public static Rect RotateDeg90(Rect r, int width, int height) {
        int left = r.left;
        r.left = height - r.bottom;
        r.bottom = r.right;
        r.right = height - r.top;
        r.top = left;
        return r;
    }
}
