/*
 * Runs a liveness check on camera frames: each NV21 frame given to parseData4FaceRec is tracked by
 * FaceDetector, parsed from JSON with Gson and handed to the callback. When exactly one face
 * covers at least a tenth of the frame, a step machine asks for an open mouth, then a head shake,
 * then a nod, advancing recStep on each pass and ending at FACE_STEP_CUT. startActiveRec must run
 * first and a callback must be set before frames arrive; reset returns to the first step, and
 * release frees the detector.
 */
package com.sina.merp.face;

import android.content.Context;

import com.google.gson.Gson;
import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.util.Accelerometer;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态人脸识别核心类
 *
 */

public class FaceActiveController {

    private Context mContext;
    private FaceDetector mFaceDetector;
    private Accelerometer mAccelerometer;
    // 是否响应人脸识别
    private boolean isActiveRec;

    // 人脸活体检测 步骤
    private int recStep = FACE_STEP_NORMAL;

    /**
     * Negative codes are only reported through stepCallback; recStep itself only ever holds
     * NORMAL, the three action steps or CUT.
     */
    public static final int FACE_STEP_COUNT_ERROR = -1; // 检出多张人脸，请保证只有一个人脸
    public static final int FACE_STEP_COUNT_ERROR_ZERO = -2; // 未检出人脸
    public static final int FACE_STEP_CDISTANCE_ERROR = -3; // 距离太远

    public static final int FACE_STEP_NORMAL = 0; // 初始
    public static final int FACE_STEP_OPEN_MOUTH = 1; // 张张嘴
    public static final int FACE_STEP_SHACK_HEAD = 2; // 摇摇头
    public static final int FACE_STEP_NOD = 3; // 点点头

    public static final int FACE_STEP_CUT = 10; // 动作完成，准备对比

    /**
     * resultCallback gets every parsed detector result; stepCallback gets a code from the
     * constants above with a prompt.
     */
    public interface FaceResultCallback{
        void resultCallback(FaceResultBean faceResult);
        void stepCallback(int errorCode,String msg);
    }

    private FaceResultCallback mFaceResultCallback;

    public boolean isActiveRec(){
        return isActiveRec;
    }
    public int getRecStep(){
        return recStep;
    }

    /**
     * Returns to the first step and reseeds both nod entries with zero ratio and time, because
     * recNod reads them without a null check.
     */
    public void reset(){
        recStep = FACE_STEP_NORMAL;

        shakeMap.clear();
        nodFaceCacheBeanMap.clear();
        nodFaceCacheBeanMap.put(NOD_HEAD_MIN, new NodFaceCacheBean(0,0));
        nodFaceCacheBeanMap.put(NOD_HEAD_MAX, new NodFaceCacheBean(0,0));
    }

    public void setFaceResultCallback(FaceResultCallback faceResultCallback) {
        mFaceResultCallback = faceResultCallback;
    }

    public FaceActiveController(Context context){
        mContext = context;
        mFaceDetector = FaceDetector.createDetector(mContext, "");
        mAccelerometer = new Accelerometer(mContext);
        isActiveRec = false;

        shakeMap = new HashMap<>();
        nodFaceCacheBeanMap = new HashMap<>();
        nodFaceCacheBeanMap.put(NOD_HEAD_MIN, new NodFaceCacheBean(0,0));
        nodFaceCacheBeanMap.put(NOD_HEAD_MAX, new NodFaceCacheBean(0,0));
    }

    public void startActiveRec(){
        if(isActiveRec == false){
            mAccelerometer.start();
            isActiveRec = true;
        }
    }

    public void stopActiveRec(){
        if(isActiveRec == true){
            isActiveRec = false;
            mAccelerometer.stop();
        }
    }

    /**
     * Synchronized so frames from different threads do not interleave updates to recStep and the
     * caches; frames must be 640 by 480, the size passed to trackNV21.
     */
    public synchronized void parseData4FaceRec(byte[] data) {
        if(isActiveRec){
            int direction = Accelerometer.getDirection();
            // Converts the accelerometer direction into the rotation given to the detector: 0
            // stays 0, 1 becomes 3, 2 stays 2 and 3 becomes 1.
            direction = (4-direction) % 4;
            if (null != mFaceDetector) {
                String result = mFaceDetector.trackNV21(data, 640, 480, 1, direction);
                FaceResultBean faceResult = new Gson().fromJson(result, FaceResultBean.class);
                mFaceResultCallback.resultCallback(faceResult);

                checkFaceConfig(faceResult);
            }
        }
    }


    /**
     * Only a single face is checked further; zero or several faces are reported as errors and the
     * step stays unchanged.
     */
    private void checkFaceConfig(FaceResultBean faceResult) {
        if(mFaceResultCallback != null){
            if(faceResult.getFace().size() == 0){
                mFaceResultCallback.stepCallback(FACE_STEP_COUNT_ERROR_ZERO,"未检出人脸");
            }else if(faceResult.getFace().size() > 1){
                mFaceResultCallback.stepCallback(FACE_STEP_COUNT_ERROR,"获取到多张人脸："+faceResult.getFace().size());
            }else if(faceResult.getFace().size() == 1){
                FaceResultBean.FaceBean faceBean = faceResult.getFace().get(0);
                // Fraction of the 640x480 frame (307200 pixels) covered by the face box: a 150 by
                // 200 box gives 30000/307200, about 0.098, below 0.1 and so reported as too far.
                float scacle = (float)Math.abs(faceBean.getPosition().getRight() - faceBean.getPosition().getLeft())*Math.abs(faceBean.getPosition().getBottom() - faceBean.getPosition().getTop()) / (640*480);
                if(scacle < 0.1){
                    mFaceResultCallback.stepCallback(FACE_STEP_CDISTANCE_ERROR,"距离太远");
                }else{
                    doActiveRec(faceBean);
                }
            }
        }
    }

    private static final String NOD_HEAD_MIN = "nod_head_min";
    private static final String NOD_HEAD_MAX = "nod_head_max";
    private static final String SHAKE_HEAD_LEFT = "shake_head_left";
    private static final String SHAKE_HEAD_RIGHT = "shake_head_right";

    // 点头
    private Map<String,NodFaceCacheBean> nodFaceCacheBeanMap;
    // 摇头左右
    private Map<String,Long> shakeMap;
    /**
     * Prompts again on every accepted frame for the current step; the first accepted frame just
     * moves NORMAL to OPEN_MOUTH, and CUT repeats its prompt until reset.
     */
    private void doActiveRec(FaceResultBean.FaceBean faceBean) {
        if (recStep == FACE_STEP_NORMAL) {
            recStep = FACE_STEP_OPEN_MOUTH;
        }else if(recStep == FACE_STEP_OPEN_MOUTH){
            mFaceResultCallback.stepCallback(FACE_STEP_OPEN_MOUTH,"请张张嘴");
            recMouth(faceBean);
       }else if(recStep == FACE_STEP_SHACK_HEAD){
            mFaceResultCallback.stepCallback(FACE_STEP_SHACK_HEAD,"请左右摇摇头");
            recShake(faceBean);
       }else if(recStep == FACE_STEP_NOD){
            mFaceResultCallback.stepCallback(FACE_STEP_NOD,"请上下点点头");
            recNod(faceBean);
       }else if(recStep == FACE_STEP_CUT){
            mFaceResultCallback.stepCallback(FACE_STEP_CUT,"即将完成对比，请把脸部对准扫描框");
       }
    }

    /**
     * Measures how far the nose top sits horizontally from the nostrils' midpoint, as a percentage
     * of the nostril distance, and keeps the largest and smallest values with their times.
     */
    private void recNod(FaceResultBean.FaceBean faceBean) {
        FaceResultBean.FaceBean.LandmarkBean landmarkNod = faceBean.getLandmark();
        float r_x = landmarkNod.getNose_left().getX();
        float l_x = landmarkNod.getNose_right().getX();

        // The nostrils' distance, so a face whose nostrils share a Y value does not divide by 0.
        float left_right_distance = getPointDistance(landmarkNod.getNose_left().getX(), landmarkNod.getNose_right().getX(),
                landmarkNod.getNose_left().getY(), landmarkNod.getNose_right().getY());
        float noseCenter_x = (r_x + l_x)/2;
        float noseTop_x = landmarkNod.getNose_top().getX();
        // Example: nostrils at x 300 and 340 on one row give distance 40 and midpoint 320; a nose
        // top at x 328 gives 8/40*100 = 20.
        float diff = Math.abs(noseTop_x - noseCenter_x)/left_right_distance*100;

        if(nodFaceCacheBeanMap.get(NOD_HEAD_MAX).getNodRatio() < diff){
            nodFaceCacheBeanMap.put(NOD_HEAD_MAX, new NodFaceCacheBean(System.currentTimeMillis(),diff));
        }

        if(nodFaceCacheBeanMap.get(NOD_HEAD_MIN).getNodRatio() == 0 || nodFaceCacheBeanMap.get(NOD_HEAD_MIN).getNodRatio() > diff){
            nodFaceCacheBeanMap.put(NOD_HEAD_MIN, new NodFaceCacheBean(System.currentTimeMillis(),diff));
        }

        // 最大与最小比值相差足够大且间隔小于 2s，算一次点头
        if(nodFaceCacheBeanMap.get(NOD_HEAD_MAX).getNodRatio()-nodFaceCacheBeanMap.get(NOD_HEAD_MIN).getNodRatio() > 15 && Math.abs(nodFaceCacheBeanMap.get(NOD_HEAD_MAX).getCurrentTime()-nodFaceCacheBeanMap.get(NOD_HEAD_MIN).getCurrentTime()) < 2000){
            // Example: a max of 32 and a min of 12 recorded 1500 ms apart give a spread of 20,
            // over 15, so the step passes.
            passRec();
        }

    }

    /**
     * reset runs first because it sets recStep back to NORMAL; setting CUT afterwards keeps the
     * finished state.
     */
    private void passRec() {
        reset();
        recStep = FACE_STEP_CUT;
    }

    /**
     * Compares each nostril's distance to the nose top; when one side exceeds the other by more
     * than 1.25 times, that side's time is stamped in shakeMap.
     */
    private void recShake(FaceResultBean.FaceBean faceBean) {
        FaceResultBean.FaceBean.LandmarkBean landmarkShake = faceBean.getLandmark();
        float distanceLeft = getPointDistance(landmarkShake.getNose_left().getX(),landmarkShake.getNose_top().getX(),landmarkShake.getNose_left().getY(),landmarkShake.getNose_top().getY());
        float distanceRight = getPointDistance(landmarkShake.getNose_right().getX(),landmarkShake.getNose_top().getX(),landmarkShake.getNose_right().getY(),landmarkShake.getNose_top().getY());

        if((distanceLeft/distanceRight > 1.25)){
            shakeMap.put(SHAKE_HEAD_LEFT,System.currentTimeMillis());
        }

        if((distanceRight / distanceLeft > 1.25)){
            shakeMap.put(SHAKE_HEAD_RIGHT,System.currentTimeMillis());
        }

        // The map only holds these two keys, so size 2 means both turns were seen; their latest
        // stamps must be under 3000 ms apart.
        if(shakeMap.size() == 2  && Math.abs(shakeMap.get(SHAKE_HEAD_RIGHT)-shakeMap.get(SHAKE_HEAD_LEFT)) < 3000){
            recStep = FACE_STEP_NOD;
            shakeMap.clear();
        }
    }

    /**
     * Passes when the lip opening divided by the mouth width exceeds 0.618, e.g. 40 over 60 gives
     * 0.67.
     */
    private void recMouth(FaceResultBean.FaceBean faceBean) {
        FaceResultBean.FaceBean.LandmarkBean landmarkMouth = faceBean.getLandmark();
        float distanceUpDown = getPointDistance(landmarkMouth.getMouth_upper_lip_top().getX(),landmarkMouth.getMouth_lower_lip_bottom().getX(),landmarkMouth.getMouth_upper_lip_top().getY(),landmarkMouth.getMouth_lower_lip_bottom().getY());
        float distanceLeftRight = getPointDistance(landmarkMouth.getMouth_left_corner().getX(),landmarkMouth.getMouth_right_corner().getX(),landmarkMouth.getMouth_left_corner().getY(),landmarkMouth.getMouth_right_corner().getY());

        if((distanceUpDown/distanceLeftRight > 0.618)){
            recStep = FACE_STEP_SHACK_HEAD;
        }
    }

    private float getPointDistance(int x1, int x2, int y1, int y2) {
        return (float)Math.sqrt((Math.pow(Math.abs(x1-x2),2))+Math.pow(Math.abs(y1-y2),2));
    }

    /**
     * Destroys the detector and nulls it, so later frames skip tracking; the accelerometer is
     * stopped but kept.
     */
    public void release() {
        if (null != mFaceDetector) {
            mFaceDetector.destroy();
            mFaceDetector = null;
        }
        if (null != mAccelerometer) {
            mAccelerometer.stop();
        }
    }
}
