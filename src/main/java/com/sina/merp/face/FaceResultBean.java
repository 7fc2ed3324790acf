/*
 * Holds the face-tracking JSON once Gson has read it: a status code and a list of faces, each with
 * a box, a score and named points. Gson fills the private fields by name, and only getters are
 * exposed, so callers read the objects but do not build them. Any key missing from the JSON leaves
 * its field at null or zero.
 */
package com.sina.merp.face;

import java.util.List;

/**
 * 讯飞 FaceDetector.trackNV21 返回的 JSON（Gson 解析）：
 * {"ret":0,"face":[{"position":{"left","top","right","bottom"},"score","landmark":{"名称":{"x","y"}}}]}，
 * 坐标为预览帧像素。
 */
public class FaceResultBean {

    /**
     * The status as the tracker reports it; this class does not interpret it.
     */
    private int ret;
    /**
     * Null when the JSON has no "face" key, so callers must check it before iterating.
     */
    private List<FaceBean> face;

    public int getRet() {
        return ret;
    }

    public List<FaceBean> getFace() {
        return face;
    }

    public static class FaceBean {

        /**
         * A box in frame pixels; its size comes from the edges, for example left 100 and right 260
         * give a width of 160.
         */
        private PositionBean position;
        /**
         * Kept as a double, so fractional scores are read without loss.
         */
        private double score;
        /**
         * Null when the tracker sends no landmarks for this face.
         */
        private LandmarkBean landmark;

        public PositionBean getPosition() {
            return position;
        }

        public double getScore() {
            return score;
        }

        public LandmarkBean getLandmark() {
            return landmark;
        }

        public static class PositionBean {

            private int left;
            private int top;
            private int right;
            private int bottom;

            public int getLeft() {
                return left;
            }

            public int getTop() {
                return top;
            }

            public int getRight() {
                return right;
            }

            public int getBottom() {
                return bottom;
            }
        }

        public static class LandmarkBean {

            /**
             * Each field name must match its JSON key exactly, because Gson maps by name; renaming
             * a field makes that point read as null.
             */
            private PointBean left_eye_center;
            private PointBean right_eye_center;
            private PointBean left_eye_left_corner;
            private PointBean left_eye_right_corner;
            private PointBean right_eye_left_corner;
            private PointBean right_eye_right_corner;
            private PointBean left_eyebrow_left_corner;
            private PointBean left_eyebrow_middle;
            private PointBean left_eyebrow_right_corner;
            private PointBean right_eyebrow_left_corner;
            private PointBean right_eyebrow_middle;
            private PointBean right_eyebrow_right_corner;
            private PointBean nose_bottom;
            private PointBean nose_left;
            private PointBean nose_right;
            private PointBean nose_top;
            private PointBean mouth_left_corner;
            private PointBean mouth_right_corner;
            private PointBean mouth_lower_lip_bottom;
            private PointBean mouth_middle;
            /**
             * A point that is missing from the JSON stays null, so each getter's result needs a
             * null check before getX or getY.
             */
            private PointBean mouth_upper_lip_top;

            public PointBean getLeft_eye_center() {
                return left_eye_center;
            }

            public PointBean getRight_eye_center() {
                return right_eye_center;
            }

            public PointBean getLeft_eye_left_corner() {
                return left_eye_left_corner;
            }

            public PointBean getLeft_eye_right_corner() {
                return left_eye_right_corner;
            }

            public PointBean getRight_eye_left_corner() {
                return right_eye_left_corner;
            }

            public PointBean getRight_eye_right_corner() {
                return right_eye_right_corner;
            }

            public PointBean getLeft_eyebrow_left_corner() {
                return left_eyebrow_left_corner;
            }

            public PointBean getLeft_eyebrow_middle() {
                return left_eyebrow_middle;
            }

            public PointBean getLeft_eyebrow_right_corner() {
                return left_eyebrow_right_corner;
            }

            public PointBean getRight_eyebrow_left_corner() {
                return right_eyebrow_left_corner;
            }

            public PointBean getRight_eyebrow_middle() {
                return right_eyebrow_middle;
            }

            public PointBean getRight_eyebrow_right_corner() {
                return right_eyebrow_right_corner;
            }

            public PointBean getNose_bottom() {
                return nose_bottom;
            }

            public PointBean getNose_left() {
                return nose_left;
            }

            public PointBean getNose_right() {
                return nose_right;
            }

            public PointBean getNose_top() {
                return nose_top;
            }

            public PointBean getMouth_left_corner() {
                return mouth_left_corner;
            }

            public PointBean getMouth_right_corner() {
                return mouth_right_corner;
            }

            public PointBean getMouth_lower_lip_bottom() {
                return mouth_lower_lip_bottom;
            }

            public PointBean getMouth_middle() {
                return mouth_middle;
            }

            public PointBean getMouth_upper_lip_top() {
                return mouth_upper_lip_top;
            }

            public static class PointBean {

                /**
                 * Plain ints in the same pixel space as the position box, so points and box can be
                 * compared directly.
                 */
                private int x;
                private int y;

                public int getX() {
                    return x;
                }

                public int getY() {
                    return y;
                }
            }
        }
    }
}
