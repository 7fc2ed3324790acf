// Stand-in for the iFlytek MSC SDK's FaceDetector: finds faces in an NV21 frame by skin colour, answers the SDK's JSON.
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Answers {"ret", "face":[{"position", "score", "landmark"}]}. Landmarks sit on the found face box: the mouth where
 * the lower face is dark (an open mouth), the nose tip shifted by where the skin lies in the box (head turn or nod).
 */
public class FaceDetector {

    /** ret when the frame is missing or shorter than width x height NV21. */
    private static final int ERROR_INVALID_DATA = 10109;

    /** Fixed landmarks as (across, up) fractions of the face box, measured from its centre. */
    private static final String[] FIXED_NAMES = {
            "left_eye_center", "right_eye_center",
            "left_eye_left_corner", "left_eye_right_corner", "right_eye_left_corner", "right_eye_right_corner",
            "left_eyebrow_left_corner", "left_eyebrow_middle", "left_eyebrow_right_corner",
            "right_eyebrow_left_corner", "right_eyebrow_middle", "right_eyebrow_right_corner",
            "nose_left", "nose_right", "nose_bottom"};
    private static final float[] FIXED_U = {-0.2f, 0.2f, -0.28f, -0.12f, 0.12f, 0.28f,
            -0.3f, -0.2f, -0.1f, 0.1f, 0.2f, 0.3f, -0.09f, 0.09f, 0f};
    private static final float[] FIXED_V = {0.15f, 0.15f, 0.15f, 0.15f, 0.15f, 0.15f,
            0.25f, 0.28f, 0.25f, 0.25f, 0.28f, 0.25f, -0.1f, -0.1f, -0.13f};

    private boolean mDestroyed;

    private FaceDetector() {
    }

    /** Null until SpeechUtility.createUtility has registered the app. */
    public static FaceDetector createDetector(Context context, String params) {
        if (SpeechUtility.getUtility() == null) {
            return null;
        }
        return new FaceDetector();
    }

    /**
     * direction is the quarter turn of the frame (see Accelerometer): 0 leaves the frame upright,
     * and each step turns the face's up axis a quarter further.
     */
    public synchronized String trackNV21(byte[] nv21, int width, int height, int isAlign, int direction) {
        JSONObject result = new JSONObject();
        JSONArray faces = new JSONArray();
        int ret = 0;
        try {
            if (mDestroyed || nv21 == null || width < 2 || height < 2 || nv21.length < width * height * 3 / 2) {
                ret = ERROR_INVALID_DATA;
            } else {
                for (Blob blob : findSkinBlobs(nv21, width, height)) {
                    faces.put(describe(blob, nv21, width, isAlign == 1, direction));
                }
            }
            result.put("ret", ret);
            result.put("face", faces);
        } catch (JSONException e) {
            // Only finite numbers are put, so this does not happen.
        }
        return result.toString();
    }

    public synchronized boolean destroy() {
        mDestroyed = true;
        return true;
    }

    private static class Blob {
        int count, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        long sumX, sumY, sumLuma;
    }

    /** Skin-coloured regions on the half-size chroma grid, biggest first, big and solid enough to be faces. */
    private static List<Blob> findSkinBlobs(byte[] nv21, int width, int height) {
        int cw = width / 2, ch = height / 2, n = cw * ch;
        boolean[] skin = new boolean[n];
        int uvBase = width * height;
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int uv = uvBase + cy * width + cx * 2;
                int v = nv21[uv] & 0xff, u = nv21[uv + 1] & 0xff;
                int y = nv21[cy * 2 * width + cx * 2] & 0xff;
                skin[cy * cw + cx] = y >= 50 && u >= 77 && u <= 127 && v >= 133 && v <= 173;
            }
        }
        List<Blob> blobs = new ArrayList<Blob>();
        boolean[] seen = new boolean[n];
        int[] stack = new int[n];
        for (int start = 0; start < n; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            Blob b = new Blob();
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int i = stack[--top];
                int cx = i % cw, cy = i / cw;
                b.count++;
                b.sumX += cx;
                b.sumY += cy;
                b.sumLuma += nv21[cy * 2 * width + cx * 2] & 0xff;
                b.minX = Math.min(b.minX, cx);
                b.maxX = Math.max(b.maxX, cx);
                b.minY = Math.min(b.minY, cy);
                b.maxY = Math.max(b.maxY, cy);
                if (cx > 0 && skin[i - 1] && !seen[i - 1]) { seen[i - 1] = true; stack[top++] = i - 1; }
                if (cx < cw - 1 && skin[i + 1] && !seen[i + 1]) { seen[i + 1] = true; stack[top++] = i + 1; }
                if (cy > 0 && skin[i - cw] && !seen[i - cw]) { seen[i - cw] = true; stack[top++] = i - cw; }
                if (cy < ch - 1 && skin[i + cw] && !seen[i + cw]) { seen[i + cw] = true; stack[top++] = i + cw; }
            }
            int boxArea = (b.maxX - b.minX + 1) * (b.maxY - b.minY + 1);
            if (b.count * 50 >= n && b.count * 10 >= boxArea * 3) {
                blobs.add(b);
            }
        }
        Collections.sort(blobs, new Comparator<Blob>() {
            @Override
            public int compare(Blob a, Blob b) {
                return b.count - a.count;
            }
        });
        return blobs;
    }

    private static JSONObject describe(Blob b, byte[] nv21, int width, boolean align, int direction) throws JSONException {
        int left = b.minX * 2, top = b.minY * 2, right = (b.maxX + 1) * 2, bottom = (b.maxY + 1) * 2;
        JSONObject face = new JSONObject();
        JSONObject position = new JSONObject();
        position.put("left", left);
        position.put("top", top);
        position.put("right", right);
        position.put("bottom", bottom);
        face.put("position", position);
        face.put("score", Math.round(1000.0 * b.count / ((b.maxX - b.minX + 1) * (b.maxY - b.minY + 1))) / 1000.0);
        if (!align) {
            return face;
        }

        // Face axes in frame coordinates: up starts as -y and turns a quarter per step.
        int ux = 0, uy = -1, rx = 1, ry = 0;
        for (int k = (4 - (direction & 3)) % 4; k > 0; k--) {
            int t = ux; ux = -uy; uy = t;
            t = rx; rx = -ry; ry = t;
        }
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        float faceW = rx != 0 ? right - left : bottom - top;
        float faceH = rx != 0 ? bottom - top : right - left;

        // Where the skin lies in the box tells which way the head is turned or tilted.
        float gx = ((float) b.sumX / b.count + 0.5f) * 2, gy = ((float) b.sumY / b.count + 0.5f) * 2;
        float yaw = clamp(((gx - cx) * rx + (gy - cy) * ry) / (faceW / 2));
        float pitch = clamp(((gx - cx) * ux + (gy - cy) * uy) / (faceH / 2));

        // The mouth is the dark part of the lower face.
        float darkLimit = 0.65f * b.sumLuma / b.count;
        float mMinU = 1, mMaxU = -1, mMinV = 1, mMaxV = -1;
        int dark = 0;
        for (int y = b.minY; y <= b.maxY; y++) {
            for (int x = b.minX; x <= b.maxX; x++) {
                float px = (x + 0.5f) * 2 - cx, py = (y + 0.5f) * 2 - cy;
                float u = (px * rx + py * ry) / faceW, v = (px * ux + py * uy) / faceH;
                if (u < -0.25f || u > 0.25f || v < -0.42f || v > -0.12f) {
                    continue;
                }
                if ((nv21[y * 2 * width + x * 2] & 0xff) < darkLimit) {
                    dark++;
                    mMinU = Math.min(mMinU, u);
                    mMaxU = Math.max(mMaxU, u);
                    mMinV = Math.min(mMinV, v);
                    mMaxV = Math.max(mMaxV, v);
                }
            }
        }
        float mouthU = 0, mouthV = -0.28f, mouthW = 0.36f, mouthH = 0.08f;
        if (dark >= 4) {
            mouthU = (mMinU + mMaxU) / 2;
            mouthV = (mMinV + mMaxV) / 2;
            mouthW = Math.max(mMaxU - mMinU, 0.2f);
            mouthH = Math.max(mMaxV - mMinV, 0.06f);
        }

        JSONObject landmark = new JSONObject();
        for (int i = 0; i < FIXED_NAMES.length; i++) {
            landmark.put(FIXED_NAMES[i], point(cx, cy, rx, ry, ux, uy, faceW, faceH, FIXED_U[i], FIXED_V[i]));
        }
        landmark.put("nose_top", point(cx, cy, rx, ry, ux, uy, faceW, faceH, yaw * 0.12f, -0.02f + pitch * 0.08f));
        landmark.put("mouth_middle", point(cx, cy, rx, ry, ux, uy, faceW, faceH, mouthU, mouthV));
        landmark.put("mouth_left_corner", point(cx, cy, rx, ry, ux, uy, faceW, faceH, mouthU - mouthW / 2, mouthV));
        landmark.put("mouth_right_corner", point(cx, cy, rx, ry, ux, uy, faceW, faceH, mouthU + mouthW / 2, mouthV));
        landmark.put("mouth_upper_lip_top", point(cx, cy, rx, ry, ux, uy, faceW, faceH, mouthU, mouthV + mouthH / 2));
        landmark.put("mouth_lower_lip_bottom", point(cx, cy, rx, ry, ux, uy, faceW, faceH, mouthU, mouthV - mouthH / 2));
        face.put("landmark", landmark);
        return face;
    }

    private static JSONObject point(float cx, float cy, int rx, int ry, int ux, int uy, float faceW, float faceH,
                                    float u, float v) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("x", Math.round(cx + rx * u * faceW + ux * v * faceH));
        p.put("y", Math.round(cy + ry * u * faceW + uy * v * faceH));
        return p;
    }

    private static float clamp(float f) {
        return Float.isNaN(f) ? 0 : Math.max(-1f, Math.min(1f, f));
    }
}
