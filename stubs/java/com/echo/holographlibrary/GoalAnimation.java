/*
 * Stand-in for HoloGraphLibrary (com.echo.holographlibrary, the animated version), which no package
 * registry serves. Written from the app's calls: only the members the app uses, drawn plainly.
 */
package com.echo.holographlibrary;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

/** Runs the move of a graph's values from where they are to their goal values. */
class GoalAnimation {
    int duration = 300;
    Interpolator interpolator;
    Animator.AnimatorListener listener;

    interface Step {
        /** Sets every value at fraction f (0 = old value, 1 = goal value). */
        void apply(float f);
    }

    void run(final View view, final Step step) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                step.apply((Float) animation.getAnimatedValue());
                view.postInvalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
