/*
 * Stand-in for HoloGraphLibrary (com.echo.holographlibrary, the animated version), which no package
 * registry serves. Written from the app's calls: only the members the app uses, drawn plainly.
 */
package com.echo.holographlibrary;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/** Bars side by side, scaled to the largest value, each with its name below and value above. */
public class BarGraph extends View {

    /** Told the index of the bar the user touched. */
    public interface OnBarClickedListener {
        void onClick(int index);
    }

    private ArrayList<Bar> bars = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GoalAnimation animation = new GoalAnimation();
    private OnBarClickedListener listener;
    private int selectedIndex = -1;

    public BarGraph(Context context) {
        super(context);
    }

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars;
        postInvalidate();
    }

    public ArrayList<Bar> getBars() {
        return bars;
    }

    public void setOnBarClickedListener(OnBarClickedListener listener) {
        this.listener = listener;
    }

    public void setDuration(int duration) {
        animation.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        animation.interpolator = interpolator;
    }

    public void setAnimationListener(Animator.AnimatorListener listener) {
        animation.listener = listener;
    }

    /** Moves every bar from its value to its goal value, then calls the animation listener. */
    public void animateToGoalValues() {
        // This stub never reads mAnimateSpecial, so a bar marked 2 stays in the list and on screen
        // after the animation ends, although the field's own comment says such a bar goes away.
        final ArrayList<Bar> animated = new ArrayList<>(bars);
        for (Bar b : animated) {
            b.setOldValue(b.getValue());
        }
        animation.run(this, new GoalAnimation.Step() {
            @Override
            public void apply(float f) {
                for (Bar b : animated) {
                    b.setValue(b.getOldValue() + (b.getGoalValue() - b.getOldValue()) * f);
                }
            }
        });
    }

    private RectF barRect(int index, float max, float textSize) {
        int n = Math.max(1, bars.size());
        float slot = getWidth() / (float) n;
        float pad = slot * 0.15f;
        float bottom = getHeight() - textSize * 1.5f;
        float top = textSize * 1.5f;
        float h = max > 0 ? Math.max(0, bars.get(index).getValue()) / max * (bottom - top) : 0;
        return new RectF(index * slot + pad, bottom - h, (index + 1) * slot - pad, bottom);
    }

    private float max() {
        float max = 0;
        for (Bar b : bars) max = Math.max(max, b.getValue());
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = Math.max(12, getHeight() / 14f);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float max = max();
        for (int i = 0; i < bars.size(); i++) {
            Bar b = bars.get(i);
            RectF r = barRect(i, max, textSize);
            paint.setColor(i == selectedIndex ? b.getSelectedColor() : b.getColor());
            canvas.drawRect(r, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(b.getName() == null ? "" : b.getName(), r.centerX(), getHeight() - textSize * 0.3f, paint);
            canvas.drawText(Math.round(b.getValue()) + b.getValueSuffix(), r.centerX(), r.top - textSize * 0.3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = -1;
        if (!bars.isEmpty()) {
            index = (int) (event.getX() / (getWidth() / (float) bars.size()));
            if (index < 0 || index >= bars.size()) index = -1;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            selectedIndex = index;
            postInvalidate();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectedIndex = -1;
            postInvalidate();
            if (index >= 0 && listener != null) {
                listener.onClick(index);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
