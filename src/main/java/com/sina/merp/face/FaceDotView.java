/*
 * Draws a detection overlay on top of the camera preview. A caller hands over a FaceResultBean,
 * the view stores it and requests a redraw, and onDraw outlines the first face's position box and
 * plots its landmark points in green. Both shapes are converted from source coordinates, where x
 * runs 0..640 and y runs 0..480, into view pixels. The conversion swaps the axes, reverses each
 * one and scales by the size recorded in the last measure pass. Until a result arrives, or while
 * the result holds no faces, nothing is drawn.
 */
package com.sina.merp.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class FaceDotView extends View {

    /**
     * Filled paint for landmark dots; drawPoint renders each dot with a size that follows the
     * 5-pixel stroke width.
     */
    private Paint mPaint;
    /**
     * Outline-only paint for the face box, so the face under it stays visible.
     */
    private Paint mRactPaint;
    /**
     * View size in pixels saved by onMeasure and used as the scale target for every conversion;
     * before the first measure both are zero, so every shape collapses to the origin.
     */
    private int mViewWidth;
    private int mViewHeight;
    private FaceResultBean mFaceResultBean;

    public FaceDotView(Context context) {
        this(context, null);
    }

    public FaceDotView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceDotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(5f);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mRactPaint = new Paint();
        mRactPaint.setColor(Color.GREEN);
        mRactPaint.setStrokeWidth(5f);
        mRactPaint.setAntiAlias(true);
        mRactPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Stores only the newest result and schedules onDraw. Passing null clears the overlay on the
     * next draw, because onDraw then skips drawing.
     */
    public void drawFaceDot(FaceResultBean faceResultBean) {
        mFaceResultBean = faceResultBean;
        invalidate();
    }

    /**
     * resolveSize takes the parent's exact size for match_parent or fixed sizes. With wrap_content
     * it falls back to the suggested minimum, which leaves the view at zero size unless a minimum
     * size or a background is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        mViewHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(mViewWidth, mViewHeight);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the first face in the list is drawn; a null result or an empty list leaves the
        // canvas blank.
        if (mFaceResultBean != null && mFaceResultBean.getFace().size() > 0) {
            // The box is drawn before the dots so the dots land on top of its outline.
            drawFaceRect(mFaceResultBean.getFace().get(0), canvas);
            drawFaceDot(mFaceResultBean.getFace().get(0), canvas);
        }
    }

    /**
     * Plots 21 landmark points for one face: six for each eye and eyebrow side, four nose points
     * and five mouth points. Each one goes through doDraw's coordinate conversion.
     */
    private void drawFaceDot(FaceResultBean.FaceBean faceBean, Canvas canvas) {
        doDraw(faceBean.getLandmark().getLeft_eye_center().getX(), faceBean.getLandmark().getLeft_eye_center().getY(), canvas);
        doDraw(faceBean.getLandmark().getLeft_eye_left_corner().getX(), faceBean.getLandmark().getLeft_eye_left_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getLeft_eye_right_corner().getX(), faceBean.getLandmark().getLeft_eye_right_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getLeft_eyebrow_left_corner().getX(), faceBean.getLandmark().getLeft_eyebrow_left_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getLeft_eyebrow_middle().getX(), faceBean.getLandmark().getLeft_eyebrow_middle().getY(), canvas);
        doDraw(faceBean.getLandmark().getLeft_eyebrow_right_corner().getX(), faceBean.getLandmark().getLeft_eyebrow_right_corner().getY(), canvas);

        doDraw(faceBean.getLandmark().getRight_eye_center().getX(), faceBean.getLandmark().getRight_eye_center().getY(), canvas);
        doDraw(faceBean.getLandmark().getRight_eye_left_corner().getX(), faceBean.getLandmark().getRight_eye_left_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getRight_eye_right_corner().getX(), faceBean.getLandmark().getRight_eye_right_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getRight_eyebrow_left_corner().getX(), faceBean.getLandmark().getRight_eyebrow_left_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getRight_eyebrow_middle().getX(), faceBean.getLandmark().getRight_eyebrow_middle().getY(), canvas);
        doDraw(faceBean.getLandmark().getRight_eyebrow_right_corner().getX(), faceBean.getLandmark().getRight_eyebrow_right_corner().getY(), canvas);

        doDraw(faceBean.getLandmark().getNose_bottom().getX(), faceBean.getLandmark().getNose_bottom().getY(), canvas);
        doDraw(faceBean.getLandmark().getNose_left().getX(), faceBean.getLandmark().getNose_left().getY(), canvas);
        doDraw(faceBean.getLandmark().getNose_right().getX(), faceBean.getLandmark().getNose_right().getY(), canvas);
        doDraw(faceBean.getLandmark().getNose_top().getX(), faceBean.getLandmark().getNose_top().getY(), canvas);

        doDraw(faceBean.getLandmark().getMouth_left_corner().getX(), faceBean.getLandmark().getMouth_left_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getMouth_right_corner().getX(), faceBean.getLandmark().getMouth_right_corner().getY(), canvas);
        doDraw(faceBean.getLandmark().getMouth_lower_lip_bottom().getX(), faceBean.getLandmark().getMouth_lower_lip_bottom().getY(), canvas);
        doDraw(faceBean.getLandmark().getMouth_middle().getX(), faceBean.getLandmark().getMouth_middle().getY(), canvas);
        doDraw(faceBean.getLandmark().getMouth_upper_lip_top().getX(), faceBean.getLandmark().getMouth_upper_lip_top().getY(), canvas);
    }

    /**
     * Converts one source point to view pixels: source y becomes view x and source x becomes view
     * y, each measured from the far edge. Example on a 960x1280 view: x=160, y=120 gives realX =
     * (480-120)*960/480 = 720 and realY = (640-160)*1280/640 = 960.
     */
    private void doDraw(int x, int y, Canvas canvas){
        //显示方位需要镜像翻转
        float realX = (float) (480 - y) * mViewWidth / 480f;
        float realY = (float) (640 - x) * mViewHeight / 640f;
        canvas.drawPoint(realX, realY, mPaint);
    }

    private void drawFaceRect(FaceResultBean.FaceBean faceBean, Canvas canvas) {
        RectF faceRect = new RectF();

        //显示的方式需要镜像翻转;
        faceRect.left = (float) (480 - faceBean.getPosition().getBottom()) * mViewWidth / 480f;
        // Uses the same axis swap and reversal as doDraw. Because each axis is reversed, the
        // source bottom yields the left side and the source top yields the right side; likewise
        // source right gives top and source left gives bottom. This keeps left <= right and top <=
        // bottom whenever the source box is well ordered.
        faceRect.top = (float) (640 - faceBean.getPosition().getRight()) * mViewHeight / 640f;
        faceRect.right = (float) (480 - faceBean.getPosition().getTop()) * mViewWidth / 480f;
        faceRect.bottom = (float) (640 - faceBean.getPosition().getLeft()) * mViewHeight / 640f;
        canvas.drawRect(faceRect, mRactPaint);
    }
}
