/*
 * Stand-in for HoloGraphLibrary (com.echo.holographlibrary, the animated version), which no package
 * registry serves. Written from the app's calls: only the members the app uses, drawn plainly.
 */
package com.echo.holographlibrary;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/** A ring of slices sized by their values, with an optional picture in the middle. */
public class PieGraph extends View {

    /** Told the index of the slice the user touched. */
    public interface OnSliceClickedListener {
        void onClick(int index);
    }

    private final ArrayList<PieSlice> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GoalAnimation animation = new GoalAnimation();
    private OnSliceClickedListener listener;
    private Bitmap backgroundBitmap;
    private int selectedIndex = -1;

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        postInvalidate();
    }

    public ArrayList<PieSlice> getSlices() {
        return slices;
    }

    public void setOnSliceClickedListener(OnSliceClickedListener listener) {
        this.listener = listener;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        postInvalidate();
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

    /** Moves every slice from its value to its goal value, then calls the animation listener. */
    public void animateToGoalValues() {
        for (PieSlice s : slices) {
            s.setOldValue(s.getValue());
        }
        animation.run(this, new GoalAnimation.Step() {
            @Override
            public void apply(float f) {
                for (PieSlice s : slices) {
                    s.setValue(s.getOldValue() + (s.getGoalValue() - s.getOldValue()) * f);
                }
            }
        });
    }

    private float total() {
        float total = 0;
        for (PieSlice s : slices) total += Math.max(0, s.getValue());
        return total;
    }

    private RectF oval() {
        float size = Math.min(getWidth(), getHeight()) - 8;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        return new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF oval = oval();
        float total = total();
        float angle = 270;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < slices.size(); i++) {
            PieSlice s = slices.get(i);
            float sweep = total > 0 ? Math.max(0, s.getValue()) / total * 360 : 0;
            paint.setColor(i == selectedIndex ? s.getSelectedColor() : s.getColor());
            // Each slice is drawn as a solid wedge to the centre (useCenter true), so the disc has
            // no hole; HoloGraphLibrary's PieGraph instead cuts every slice as a ring of set
            // thickness with padding between slices. Here the middle is hidden only when a bitmap
            // is set: on a 400 px oval, inner is 100, so the picture fills a 200 px square over
            // the wedges' tips.
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        // the hole in the middle, with the picture when there is one
        float inner = oval.width() / 4;
        if (backgroundBitmap != null) {
            RectF dst = new RectF(oval.centerX() - inner, oval.centerY() - inner, oval.centerX() + inner, oval.centerY() + inner);
            canvas.drawBitmap(backgroundBitmap, null, dst, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = sliceAt(event.getX(), event.getY());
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

    private int sliceAt(float x, float y) {
        RectF oval = oval();
        double dx = x - oval.centerX(), dy = y - oval.centerY();
        float total = total();
        if (total <= 0 || Math.hypot(dx, dy) > oval.width() / 2) return -1;
        double a = Math.toDegrees(Math.atan2(dy, dx)) - 270;
        a = ((a % 360) + 360) % 360;
        double angle = 0;
        for (int i = 0; i < slices.size(); i++) {
            angle += Math.max(0, slices.get(i).getValue()) / total * 360;
            if (a <= angle) return i;
        }
        return -1;
    }
}
