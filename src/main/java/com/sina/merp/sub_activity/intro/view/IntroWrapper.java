/*
 * Builds the full-screen intro as a ViewFlipper holding one IntroPageView per image in imageRes,
 * sized from IntroPixelHelper's screen size. A touch listener tracks the down and up points.
 * Horizontal swipes of at least a quarter of the screen width flip pages, and currentIndex is kept
 * in step with the flipper. On the last page, a touch lifted inside rectHit calls
 * IntroController.toMain. A ConfirmButton is added only to the last page, so leaving the intro
 * goes through toMain in both paths.
 */
package com.sina.merp.sub_activity.intro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.sina.merp.R;
import com.sina.merp.sub_activity.intro.IntroActivity;
import com.sina.merp.sub_activity.intro.IntroController;
import com.sina.merp.sub_activity.intro.helper.IntroPixelHelper;
import com.sina.merp.sub_activity.intro.view.sub.ConfirmButton;
import com.sina.merp.sub_activity.intro.view.sub.IntroPageView;

public class IntroWrapper extends RelativeLayout {
    private ViewFlipper viewFlipper = null;  //Intro的容器

    /**
     * These are fractions of the screen size that define rectHit. On a 1080x1920 screen the rect
     * spans x 324..756 and y 1344..1632.
     */
    private final float topMargin = 0.7f;
    private final float bottomMargin = 0.85f;
    private final float leftMargin = 0.3f;
    private final float rightMargin = 0.7f;

    Rect rectHit = new Rect(); //命中区域

    private int[] imageRes = new int[]{R.mipmap.p1, R.mipmap.p2, R.mipmap.p3, R.mipmap.p4};
    /**
     * This must mirror the flipper's displayed child. It changes only together with showNext and
     * showPrevious.
     */
    int currentIndex = 0;

    public IntroWrapper(Context context) {
        super(context);
        init();
    }

    private void init() {
        int width = IntroPixelHelper.getScreenWidth();
        int height = IntroPixelHelper.getScreenHeight();
        rectHit.top = (int) (topMargin * height);
        rectHit.bottom = (int) (bottomMargin * height);
        rectHit.left = (int) (leftMargin * width);
        rectHit.right = (int) (rightMargin * width);
        viewFlipper = new ViewFlipper(getContext());
        viewFlipper.setLayoutParams(new LayoutParams(width, height));
        for (int i = 0; i < imageRes.length; i++) {
            int res = imageRes[i];
            final int current = i;

            IntroPageView eachView = IntroPageView.createView(getContext(), width, height, res,
                    new IntroPageView.Initor() {
                        @Override
                        public void init(IntroPageView view) {
                            if (current == imageRes.length - 1) {
                                // Only the final page receives the confirm button. Its size comes
                                // from the full screen dimensions.
                                view.addView(new ConfirmButton(view, width, height));
                            }

                        }
                    });
            // Each pass of the loop sets a new listener that replaces the previous one. The
            // listener set in the final pass is the one that stays active.
            viewFlipper.setOnTouchListener(new OnTouchListener() {

                private float lastX;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            float currentX = event.getX();
                            float currentY = event.getY();
                            boolean isLast = currentIndex == imageRes.length - 1;
                            // A tap inside the hit rect on the last page finishes the intro
                            // without being treated as a swipe. After the break the listener
                            // returns true.
                            if (isLast && rectHit.contains((int)currentX, (int)currentY)){
                                IntroController.toMain();
                                break;
                            }
                            /*手指移动范围没有达到屏幕宽度的1/4就不动
                             * */
                            if (Math.abs(currentX - lastX) < IntroPixelHelper.getScreenWidth() / 4) {
                                return true;
                            }

                            boolean isFirst = currentIndex == 0;
                            // 向右滑动，显示上一页
                            if (currentX > lastX) {
                                // The animations are set before the first-page check, so a right
                                // swipe on page 0 still updates them but does not move.
                                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_leftright));
                                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_leftright));
                                if(isFirst){
                                    return true;
                                }
                                viewFlipper.showPrevious();
                                currentIndex--;
                            } else if (currentX < lastX) {// next
                                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_rightleft));
                                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_rightleft));
                                // A left swipe on the last page does not wrap around to the first.
                                if(isLast){
                                    return true;
                                }
                                viewFlipper.showNext();
                                currentIndex++;
                            }
                            return true;
                    }
                    return true;
                }

            });
            viewFlipper.addView(eachView);
        }
        addView(viewFlipper);

    }


    /**
     * Used by IntroActivity.onCreate. It does not assign the static IntroActivity.wrapper.
     */
    public static void loadView(IntroActivity introActivity) {
        IntroWrapper wrapper = new IntroWrapper(introActivity);
        introActivity.setContentView(wrapper);
    }

}
