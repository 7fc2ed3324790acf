/*
 * Models the face photo upload reply: an outer object whose data member carries a single double,
 * similarity, read through getData().getSimilarity().
 */
package com.sina.merp.face;

/**
 * 人脸照片上传（比对）接口的返回：{"data":{"similarity":相似度}}，与 FaceRequestBean 的 passNum 比较
 */
public class FaceUpLoadBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private double similarity;

        public double getSimilarity() {
            return similarity;
        }
    }
}
