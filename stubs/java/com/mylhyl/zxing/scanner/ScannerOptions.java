// Stand-in for zxingscanner's ScannerOptions: how a ScannerView draws its scan frame, corners, laser and tip.
package com.mylhyl.zxing.scanner;

public final class ScannerOptions {

    public enum LaserStyle {
        NONE,
        COLOR_LINE,
        RES_LINE,
        RES_GRID
    }

    private int frameCornerLength = 15;
    private int frameCornerWidth = 2;
    private int frameCornerColor = 0xFF00FF00;
    private boolean frameHide;
    private boolean frameCornerInside;
    private int frameTopMargin;
    private String tipText = "将二维码/条码放入框内，即可自动扫描";
    private LaserStyle laserStyle = LaserStyle.COLOR_LINE;
    private int laserResId;

    private ScannerOptions() {
    }

    /** Corner length in dp. */
    public int getFrameCornerLength() {
        return frameCornerLength;
    }

    /** Corner stroke width in dp. */
    public int getFrameCornerWidth() {
        return frameCornerWidth;
    }

    public int getFrameCornerColor() {
        return frameCornerColor;
    }

    public boolean isFrameHide() {
        return frameHide;
    }

    public boolean isFrameCornerInside() {
        return frameCornerInside;
    }

    /** Distance of the frame from the top in dp; 0 centres it. */
    public int getFrameTopMargin() {
        return frameTopMargin;
    }

    public String getTipText() {
        return tipText;
    }

    public LaserStyle getLaserStyle() {
        return laserStyle;
    }

    public int getLaserResId() {
        return laserResId;
    }

    public static final class Builder {
        private final ScannerOptions options = new ScannerOptions();

        public Builder setFrameCornerLength(int dp) {
            options.frameCornerLength = dp;
            return this;
        }

        public Builder setFrameCornerWidth(int dp) {
            options.frameCornerWidth = dp;
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            options.frameCornerColor = color;
            return this;
        }

        /** Hides the frame's border line; the corners stay. */
        public Builder setFrameHide(boolean hide) {
            options.frameHide = hide;
            return this;
        }

        /** Draws the corners inside the frame rather than around it. */
        public Builder setFrameCornerInside(boolean inside) {
            options.frameCornerInside = inside;
            return this;
        }

        public Builder setFrameTopMargin(int dp) {
            options.frameTopMargin = dp;
            return this;
        }

        public Builder setTipText(String text) {
            options.tipText = text;
            return this;
        }

        public Builder setLaserStyle(LaserStyle style, int resId) {
            options.laserStyle = style;
            options.laserResId = resId;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
