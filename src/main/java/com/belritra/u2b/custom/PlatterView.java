package com.belritra.u2b.custom;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Record on the player screen: its image turns once every 20 seconds while music plays.
 * initAnimation prepares the turn, startAnimation starts or resumes it, pauseAnimation holds it
 * at its current angle.
 */
public class PlatterView extends ImageView {
    private ObjectAnimator mAnimator;

    public PlatterView(Context context) {
        super(context);
    }

    public PlatterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlatterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initAnimation() {
        mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mAnimator.setDuration(20000);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void startAnimation() {
        if (mAnimator == null) {
            initAnimation();
        }
        if (mAnimator.isPaused()) {
            mAnimator.resume();
        } else if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    public void pauseAnimation() {
        if (mAnimator != null) {
            mAnimator.pause();
        }
    }
}
