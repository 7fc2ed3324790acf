/*
 * Turns the face detector's JSON reply into one FaceRect per entry of its face array, in array
 * order, filling in the bound, the score and the landmark points. Any JSON error makes the whole
 * result null, including a required key missing from a single face.
 */
package com.sina.merp.face;

import android.graphics.Point;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 解析讯飞 FaceDetector 的 JSON 结果
 */
public class ParseResult {

    /**
     * 每张人脸一个 FaceRect：position 为 bound，score，landmark 的各点为 point。
     * 结果为空、无法解析或 ret 非 0 时返回 null。
     */
    public static FaceRect[] parseResult(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            JSONObject joResult = new JSONObject(result);
            // Because optInt defaults to -1, a reply without ret is rejected the same way as a
            // nonzero ret.
            if (joResult.optInt("ret", -1) != 0) {
                return null;
            }
            JSONArray items = joResult.optJSONArray("face");
            if (items == null) {
                // A successful reply with no face array gives an empty array rather than null, so
                // callers can tell no faces apart from a failed parse.
                return new FaceRect[0];
            }
            FaceRect[] faces = new FaceRect[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                FaceRect face = new FaceRect();
                JSONObject position = item.getJSONObject("position");
                face.bound.set(position.getInt("left"), position.getInt("top"),
                        position.getInt("right"), position.getInt("bottom"));
                // A face without a score gets 0.
                face.score = (float) item.optDouble("score", 0);
                JSONObject landmark = item.optJSONObject("landmark");
                if (landmark != null) {
                    face.point = new Point[landmark.length()];
                    int k = 0;
                    // The iteration order of keys() decides which landmark lands at which index; a
                    // face without a landmark object has its point field left untouched here.
                    Iterator<String> keys = landmark.keys();
                    while (keys.hasNext()) {
                        JSONObject p = landmark.getJSONObject(keys.next());
                        face.point[k++] = new Point(p.getInt("x"), p.getInt("y"));
                    }
                }
                faces[i] = face;
            }
            return faces;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
