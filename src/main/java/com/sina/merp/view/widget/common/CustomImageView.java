/*
 * Draws a bitmap inside the view's padded area in one of four modes chosen by drawMode, optionally
 * masked to a rounded rectangle or an ellipse, then strokes a border around that area. onDraw
 * recomputes rectScreen from padding and size on every pass, clears the per-draw source rect and
 * mask path, and dispatches to one mode method. Each mode method lazily fills rectImage and
 * rectImgDraw, then draws. Masking draws into an offscreen layer and erases everything outside the
 * mask path with a CLEAR paint. setImage and setDrawMode drop the cached rects so the next draw
 * recomputes them.
 */
package com.sina.merp.view.widget.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sina.merp.MerpApplication;
import com.sina.merp.utils.DensityUtil;

public class CustomImageView extends View {

    /**
     * Mode codes compared in onDraw; any other value draws no bitmap, though the background and
     * border are still drawn.
     */
    public final static int DRAW_IMAGE_MODE_FITCENTER = 1;
    public final static int DRAW_IMAGE_MODE_TWIST = 2;
    public final static int DRAW_IMAGE_MODE_CUTOUT = 3;
    public final static int DRAW_IMAGE_MODE_CENTER = 4;

    // Flag value passed to saveLayerAlpha (HAS_ALPHA_LAYER_SAVE_FLAG)
    private final static int LAYER_SAVE_FLAG = 4;

    protected int drawMode = DRAW_IMAGE_MODE_FITCENTER;
    protected Bitmap image;
    protected Paint mViewPaint, mBorderPaint , mFillPaint;
    /**
     * backColor and borderColor use 0 to mean off: onDraw skips the background fill, or the whole
     * border block, when they are 0.
     */
    protected int backColor;
    protected int borderColor;
    /**
     * Fill for the ellipse drawn in head mode when no image is set; it is drawn only when the
     * border is enabled.
     */
    protected int headFillColor = 0xc834a2ad;
    protected int borderWidth = 2;
    /**
     * Mask path, cleared at the start of every draw and rebuilt on the next masked draw, so it
     * follows the current rectScreen size and mask mode.
     */
    protected Path m_roundPath = new Path();
    /**
     * Within this class it gets its CLEAR transfer mode only in setRoundedImage or setHeadImage,
     * the same calls that set the flags enabling the masked branches.
     */
    protected Paint m_roundPaint = new Paint();
    /**
     * Corner radius for the rounded mask and the rounded border, in pixels once setRoundRectAngle
     * has run; the default 10 is used as is.
     */
    protected float m_fRoundRectAngle = 10;
    protected RectF rectScreen = null, rectBorder = null;
    /**
     * rectImage is the bitmap's full bounds. rectImgDraw is a source rect in most modes but a
     * destination rect in center mode. rectImage is cached until setImage or setDrawMode sets it
     * to null; rectImgDraw is cleared at the start of every draw.
     */
    protected Rect rectImage = null, rectImgDraw = null;

    /**
     * When both flags are set, the rounded mask wins in the masked draw modes, and the border is
     * drawn as a rounded rect.
     */
    protected boolean m_bRoundedImage = false,
            m_bHeadImage = false;
    
    /**
     * Adds anti-aliasing and bitmap filtering to the canvas before the unmasked draws.
     */
    protected PaintFlagsDrawFilter m_filter = null;

    public CustomImageView(Context context) {
        super(context);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mViewPaint = new Paint();
        mViewPaint.setAntiAlias(true);
        mBorderPaint = new Paint();
        mFillPaint = new Paint();
        backColor = 0;
        borderColor  = 0;
        borderWidth = 2;
        
        m_filter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

 
    /**
     * Turns on the rounded-rectangle mask; the CLEAR mode makes drawing the mask path erase pixels
     * rather than paint them.
     */
    public void setRoundedImage() {
        m_bRoundedImage = true;
        m_roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        m_roundPaint.setAntiAlias(true);
    }

    /**
     * Stores DensityUtil.dip2px of nAngle, computed with the application context rather than the
     * view's, as the radius; it takes effect on the next draw, when the mask path is rebuilt.
     */
    public void setRoundRectAngle(int nAngle) {
        Context ctx = MerpApplication.getContext();
        m_fRoundRectAngle = DensityUtil.dip2px(ctx, nAngle);
    }

    /**
     * Turns on the elliptical mask and sets an opaque gray 1-px border, which also enables the
     * placeholder fill drawn when no image is set.
     */
    public void setHeadImage() {
        m_bHeadImage = true;
        m_roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        m_roundPaint.setAntiAlias(true);
        borderColor = Color.argb(255, 190, 190, 190);
        borderWidth = 1;
    }

    /**
     * Scales the bitmap to fit wholly inside rectScreen, keeping its aspect ratio: it picks the
     * smaller scale and maps a source rect of the screen's shape, centred on the bitmap, onto
     * rectScreen.
     */
    protected void onDrawFitCenter(Canvas canvas, Bitmap bitmap) {
    	
        if (rectImage == null) {
            rectImage = new Rect();
            rectImage.left = 0;
            rectImage.top = 0;
            rectImage.right = bitmap.getWidth();
            rectImage.bottom = bitmap.getHeight();

        }
        if (rectImgDraw == null) {
            rectImgDraw = new Rect();
            // Float division, since rectScreen.width() is a float. Example: a 200x100 bitmap in a
            // 100x100 screen gives scales 0.5 and 1.0, so imageScale is 0.5.
            float imageScaleW = rectScreen.width() / rectImage.width();
            float imageScaleH = rectScreen.height() / rectImage.height();
            float imageScale = Math.min(imageScaleW, imageScaleH);

            // virScWidth and virScHeight are the screen size in bitmap pixels: 200 and 200 in the
            // example.
            float virScWidth = rectScreen.width() / imageScale;
            float virScHeight = rectScreen.height() / imageScale;
            // The cast applies before the integer halving. Example: left = 0/2 = 0, top = -100/2 =
            // -50, right = 200, bottom = 150, a 200x200 source rect reaching 50 px past the bitmap
            // above and below, so the square screen keeps the bitmap's shape.
            rectImgDraw.left = (int) (rectImage.width() - virScWidth) / 2;
            rectImgDraw.top = (int) (rectImage.height() - virScHeight) / 2;
            rectImgDraw.right = rectImage.width() - rectImgDraw.left;
            rectImgDraw.bottom = rectImage.height() - rectImgDraw.top;
        }

        if( m_bRoundedImage ){
            // The offscreen layer confines the CLEAR erase to this draw; drawing the mask straight
            // onto the canvas would also erase the background already drawn there.
            int saveCount = canvas.saveLayerAlpha(rectScreen.left, rectScreen.top, rectScreen.right,
                    rectScreen.bottom, 0xFF, LAYER_SAVE_FLAG);
            // The path was reset in onDraw, so it is rebuilt here for the current rectScreen;
            // INVERSE_WINDING fills everything outside the rounded rect, which is the part that
            // gets erased.
            if( m_roundPath.isEmpty() ) {
                m_roundPath.addRoundRect(rectScreen, m_fRoundRectAngle,m_fRoundRectAngle, Path.Direction.CW);
                m_roundPath.setFillType(Path.FillType.INVERSE_WINDING);
            }
            
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
            // Erases the corners outside the rounded rect before restoreToCount composites the
            // layer back.
            canvas.drawPath(m_roundPath, m_roundPaint);
            canvas.restoreToCount(saveCount);
        }else if( m_bHeadImage ){
            int saveCount = canvas.saveLayerAlpha(rectScreen.left, rectScreen.top, rectScreen.right,
                    rectScreen.bottom, 0xFF, LAYER_SAVE_FLAG);
            if( m_roundPath.isEmpty() ) {
                // Radii of half the width and height turn the rounded rect into an ellipse, a
                // circle when rectScreen is square.
                float fXRadius = rectScreen.width()/2f;
                float fYRadius = rectScreen.height()/2f;
                m_roundPath.addRoundRect(rectScreen, fXRadius, fYRadius, Path.Direction.CW);
                m_roundPath.setFillType(Path.FillType.INVERSE_WINDING);
            }
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
            canvas.drawPath(m_roundPath, m_roundPaint);
            canvas.restoreToCount(saveCount);
        }else {
            // No layer is used here, so the filter adds smoothing to the scaled bitmap.
            canvas.setDrawFilter(m_filter);
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
        }
        
    }

    /**
     * Stretches the whole bitmap over rectScreen without keeping the aspect ratio: rectImgDraw is
     * still null from onDraw, and a null source rect makes drawBitmap use the entire bitmap.
     */
    protected void onDrawTwist(Canvas canvas, Bitmap bitmap) {
        if (rectImage == null) {
            rectImage = new Rect();
            rectImage.left = 0;
            rectImage.top = 0;
            rectImage.right = bitmap.getWidth();
            rectImage.bottom = bitmap.getHeight();
        }
               
        // Same rounded and elliptical masking as in fit-center mode.
        if( m_bRoundedImage ){
            int saveCount = canvas.saveLayerAlpha(rectScreen.left, rectScreen.top, rectScreen.right,
                    rectScreen.bottom, 0xFF, LAYER_SAVE_FLAG);
            if( m_roundPath.isEmpty() ) {
                m_roundPath.addRoundRect(rectScreen, m_fRoundRectAngle,m_fRoundRectAngle, Path.Direction.CW);
                m_roundPath.setFillType(Path.FillType.INVERSE_WINDING);
            }
            
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
            canvas.drawPath(m_roundPath, m_roundPaint);
            canvas.restoreToCount(saveCount);
        }else if( m_bHeadImage ){
            int saveCount = canvas.saveLayerAlpha(rectScreen.left, rectScreen.top, rectScreen.right,
                    rectScreen.bottom, 0xFF, LAYER_SAVE_FLAG);
            if( m_roundPath.isEmpty() ) {
                float fXRadius = rectScreen.width()/2f;
                float fYRadius = rectScreen.height()/2f;
                m_roundPath.addRoundRect(rectScreen, fXRadius, fYRadius, Path.Direction.CW);
                m_roundPath.setFillType(Path.FillType.INVERSE_WINDING);
            }
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
            canvas.drawPath(m_roundPath, m_roundPaint);
            canvas.restoreToCount(saveCount);
        }else {
            canvas.setDrawFilter(m_filter);
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
        }
    }

    /**
     * Scales the bitmap to cover rectScreen while keeping its aspect ratio, and crops the overflow
     * equally on both sides by using the larger scale.
     */
    protected void onDrawCutout(Canvas canvas, Bitmap bitmap) {
        if (rectImage == null) {
            rectImage = new Rect();
            rectImage.left = 0;
            rectImage.top = 0;
            rectImage.right = bitmap.getWidth();
            rectImage.bottom = bitmap.getHeight();
        }
        if (rectImgDraw == null) {
            rectImgDraw = new Rect();
            float imageScaleW = rectScreen.width() / rectImage.width();
            float imageScaleH = rectScreen.height() / rectImage.height();
            // Example: a 200x100 bitmap in a 100x100 screen gives scales 0.5 and 1.0, so
            // imageScale is 1.0 and the screen spans 100x100 bitmap pixels.
            float imageScale = Math.max(imageScaleW, imageScaleH);

            float virScWidth = rectScreen.width() / imageScale;
            float virScHeight = rectScreen.height() / imageScale;

            // Adding 0.5 before the cast rounds to nearest. Example: left = 50, top = 0, right =
            // 150, bottom = 100, the middle square of the bitmap.
            rectImgDraw.left = (int) ((rectImage.width() - virScWidth) / 2f + 0.5f);
            rectImgDraw.top = (int) ((rectImage.height() - virScHeight) / 2f + 0.5f);
            rectImgDraw.right = (int) (rectImage.width() - rectImgDraw.left + 0.5f);
            rectImgDraw.bottom = (int) (rectImage.height() - rectImgDraw.top + 0.5f);
        }

        if( m_bRoundedImage ){
            int saveCount = canvas.saveLayerAlpha(rectScreen.left, rectScreen.top, rectScreen.right,
                    rectScreen.bottom, 0xFF, LAYER_SAVE_FLAG);
            if( m_roundPath.isEmpty() ) {
                m_roundPath.addRoundRect(rectScreen, m_fRoundRectAngle,m_fRoundRectAngle, Path.Direction.CW);
                m_roundPath.setFillType(Path.FillType.INVERSE_WINDING);
            }
            
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
            canvas.drawPath(m_roundPath, m_roundPaint);
            canvas.restoreToCount(saveCount);
        }
        else if( m_bHeadImage ){
            int saveCount = canvas.saveLayerAlpha(rectScreen.left, rectScreen.top, rectScreen.right,
                    rectScreen.bottom, 0xFF, LAYER_SAVE_FLAG);
            if( m_roundPath.isEmpty() ) {
                float fXRadius = rectScreen.width()/2f;
                float fYRadius = rectScreen.height()/2f;
                m_roundPath.addRoundRect(rectScreen, fXRadius, fYRadius, Path.Direction.CW);
                m_roundPath.setFillType(Path.FillType.INVERSE_WINDING);
            }
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
            canvas.drawPath(m_roundPath, m_roundPaint);
            canvas.restoreToCount(saveCount);
        }
        else {
            canvas.setDrawFilter(m_filter);
            canvas.drawBitmap(bitmap, rectImgDraw, rectScreen, mViewPaint);
        }
    }

    /**
     * Native size, centred. Offsets are measured from the content area's top-left corner, after
     * the left and top padding. A bitmap larger than the screen is clipped equally on
     * both sides. No mask is applied in this mode.
     */
    protected void onDrawCenter(Canvas canvas, Bitmap bitmap) {
        if (rectImage == null) {
            rectImage = new Rect();
            rectImage.left = 0;
            rectImage.top = 0;
            rectImage.right = bitmap.getWidth();
            rectImage.bottom = bitmap.getHeight();
        }
        if (rectImgDraw == null) {
            rectImgDraw = new Rect();
            // Integer offsets, negative when the bitmap is larger. Example: a 50x30 bitmap in a
            // 100x100 screen with padding 10,10 gives offsets 25 and 35, so the destination is
            // left 35, top 45, right 85, bottom 75.
            int nXOffset = (int) (rectScreen.width() - rectImage.width()) / 2;
            int nYOffset = (int) (rectScreen.height() - rectImage.height()) / 2;
            rectImgDraw.top = nYOffset + (int) rectScreen.top;
            rectImgDraw.bottom = rectImgDraw.top + rectImage.height();
            rectImgDraw.left = nXOffset + (int) rectScreen.left;
            rectImgDraw.right = rectImgDraw.left + rectImage.width();
        }
        canvas.setDrawFilter(m_filter);
        // Here rectImage is the source and rectImgDraw the destination, at the same size, so no
        // scaling happens.
        canvas.drawBitmap(bitmap, rectImage, rectImgDraw, mViewPaint);
    }

    /**
     * Order matters: background, then rectScreen, then the reset of per-draw state, then the
     * bitmap, and the border last so it lies on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (backColor != 0)
            canvas.drawColor(backColor);
        // rectScreen is reused across draws and is null after setImage or setDrawMode.
        if (rectScreen == null) {
            rectScreen = new RectF();
        }

        rectScreen.left = getPaddingLeft();
        rectScreen.top = getPaddingTop();

        ViewGroup.LayoutParams    imageLayoutParam  = getLayoutParams();
        // Until layout gives a size, the layout params width and height stand in; right and bottom
        // are absolute coordinates, so only the right and bottom padding are subtracted from the
        // full size.
        if( 0 == getWidth() )
            rectScreen.right = imageLayoutParam.width - getPaddingRight();
        else
            rectScreen.right = getWidth() - getPaddingRight();
        if( 0 == getHeight() )
            rectScreen.bottom = imageLayoutParam.height - getPaddingBottom();
        else
            rectScreen.bottom = getHeight() - getPaddingBottom();
        // Cleared on each pass so the source rect and the mask follow size or padding changes;
        // rectImage, which depends only on the bitmap, is kept.
        rectImgDraw = null;
        m_roundPath.reset();
        
        if( null != image ){
            // A recycled bitmap is skipped, leaving only the background and the border.
            if( !image.isRecycled() ){
                switch( drawMode ){
                case DRAW_IMAGE_MODE_FITCENTER:
                    onDrawFitCenter(canvas,image);
                    break;
                case DRAW_IMAGE_MODE_TWIST:
                    onDrawTwist(canvas,image);
                    break;
                case DRAW_IMAGE_MODE_CUTOUT:
                    onDrawCutout(canvas,image);
                    break;
                case DRAW_IMAGE_MODE_CENTER:
                    onDrawCenter(canvas,image);
                    break;
                default:
                    break;
                }
            }
        }

        // A color of 0, or a width of 0 or less, skips both the border and the head placeholder
        // fill.
        if (borderColor != 0 && borderWidth > 0) {
            if (rectScreen == null) {
                rectScreen = new RectF();
                rectScreen.left = getPaddingLeft();
                rectScreen.top = getPaddingTop();
                imageLayoutParam  = getLayoutParams();
                if( 0 == getWidth() )
                    rectScreen.right = imageLayoutParam.width - getPaddingRight();
                else
                    rectScreen.right = getWidth() - getPaddingRight();
                if( 0 == getHeight() )
                    rectScreen.bottom = imageLayoutParam.height - getPaddingBottom();
                else
                    rectScreen.bottom = getHeight() - getPaddingBottom();
            }
            if (rectBorder == null)
                rectBorder = new RectF();
            rectBorder.set(rectScreen);
            // Insetting by half the stroke keeps the centred stroke inside rectScreen: with width
            // 2 the rect moves in 1 px, and the stroke covers the outer 2 px.
            rectBorder.inset(borderWidth / 2f, borderWidth / 2f);

            mBorderPaint.setStrokeWidth(borderWidth);

            // Placeholder: with no bitmap in head mode, the ellipse is filled with headFillColor
            // beneath the border.
            if( null == image && m_bHeadImage){
                mFillPaint.setColor(headFillColor);
                mFillPaint.setStyle(Paint.Style.FILL);
                mFillPaint.setAntiAlias(true);
                float fXRadius = rectBorder.width()/2f;
                float fYRadius = rectBorder.height()/2f;
                canvas.drawRoundRect(rectBorder, fXRadius, fYRadius, mFillPaint);
            }
            
            mBorderPaint.setColor(borderColor);
            mBorderPaint.setStyle(Paint.Style.STROKE);   
            mBorderPaint.setAntiAlias(true);
            // The border shape matches the mask: an ellipse for head mode alone, a rounded rect
            // whenever the rounded flag is set, and a plain rect otherwise.
            if( m_bHeadImage && !m_bRoundedImage ){
                float fXRadius = rectBorder.width()/2f;
                float fYRadius = rectBorder.height()/2f;
                canvas.drawRoundRect(rectBorder, fXRadius, fYRadius, mBorderPaint);
            }
            else if (m_bRoundedImage)
                canvas.drawRoundRect(rectBorder, m_fRoundRectAngle,
                        m_fRoundRectAngle, mBorderPaint);
            else
                canvas.drawRect(rectBorder.left, rectBorder.top,
                        rectBorder.right, rectBorder.bottom, mBorderPaint);
        }

    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Drops all cached rects so the next draw recomputes them for the new bitmap; the change shows
     * on the next draw.
     */
    public void setImage(Bitmap image) {
        rectScreen = null;
        rectImage = null;
        rectImgDraw = null;
        this.image = null;
        this.image = image;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public int getDrawMode() {
        return drawMode;
    }

    /**
     * Clears the cached rects like setImage, so the new mode computes its own on the next draw.
     */
    public void setDrawMode(int drawMode) {
        rectScreen = null;
        rectImage = null;
        rectImgDraw = null;
        this.drawMode = drawMode;
    }
}
