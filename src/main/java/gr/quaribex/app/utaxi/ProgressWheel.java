/*
 * Draws an indeterminate spinner as a custom View. A main-thread Runnable advances the arc angle
 * and reposts itself about every 16 ms while the spinning flag is set, and onDraw paints the rim,
 * the arc at that angle and the centred text. startSpinning and stopSpinning set the flag and post
 * or remove the runnable. Detaching from the window drops the posted loop, and reattaching
 * restarts it if the flag is still set; spin, resetProgress and reset are plain aliases.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator shown while a request runs: an arc that turns around a faint circle, with an
 * optional text (for example "Loading...") in the middle.
 */
public class ProgressWheel extends View {
    /**
     * Sweep of the moving arc in degrees, a quarter of the circle.
     */
    private static final int ARC_LENGTH = 90;
    /**
     * Degrees advanced per frame; with a 16 ms delay that is about 8*1000/16 = 500 degrees a
     * second, so one turn takes roughly 0.7 s.
     */
    private static final int STEP = 8;
    private static final long FRAME_DELAY = 16;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String text = "";
    /**
     * Start angle of the arc, kept in 0..359 by the modulo in spinner.
     */
    private int progress = 0;
    private boolean spinning = false;

    private final Runnable spinner = new Runnable() {
        @Override
        public void run() {
            if (spinning) {
                // Wraps at a full turn: from 352, 352+8 = 360 becomes 0.
                progress = (progress + STEP) % 360;
                invalidate();
                // The runnable reposts itself, so the loop lasts until spinning is cleared or the
                // callback is removed.
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        // A 4 dp stroke converted to pixels; on a density-2 screen it is 8 px.
        rimPaint.setStrokeWidth(4 * density);
        rimPaint.setColor(Color.argb(0x40, 0x80, 0x80, 0x80));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(4 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
        textPaint.setColor(Color.DKGRAY);
        // scaledDensity includes the user's font scale, so the 12 sp text follows that setting.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Text drawn in the centre of the wheel. */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    /** Starts turning the arc; calling it again while spinning does nothing. */
    public void startSpinning() {
        if (!spinning) {
            spinning = true;
            // Dropping any pending post first keeps a single loop running; two loops would double
            // the speed.
            removeCallbacks(spinner);
            post(spinner);
        }
    }

    public void spin() {
        startSpinning();
    }

    public void stopSpinning() {
        // Clearing the flag alone would stop the loop only at its next run; removing the callback
        // stops it now, and the arc stays drawn where it halted.
        spinning = false;
        removeCallbacks(spinner);
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    /** Puts the arc back at its start position and clears the text. */
    public void resetCount() {
        progress = 0;
        text = "";
        invalidate();
    }

    public void resetProgress() {
        resetCount();
    }

    public void reset() {
        resetCount();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop while off the window but keeps spinning set, so onAttachedToWindow can
        // restart it.
        removeCallbacks(spinner);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (spinning) {
            removeCallbacks(spinner);
            post(spinner);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for an 80 dp square; resolveSize lets an exact parent size, or a smaller at-most
        // limit, win.
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barPaint.getStrokeWidth();
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        // Square side is the smaller padded dimension minus one stroke width per side, so the
        // stroke is not clipped; 160x200 px with no padding and an 8 px stroke gives 144.
        if (side <= 0) {
            return;
        }
        // Centres the square in the padded area: with 160x200 and side 144, left = (160-144)/2 = 8
        // and top = (200-144)/2 = 28.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2f;
        bounds.set(left, top, left + side, top + side);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Canvas angles start at three o'clock and run clockwise, so subtracting 90 puts the arc
        // at twelve o'clock when progress is 0.
        canvas.drawArc(bounds, progress - 90, ARC_LENGTH, false, barPaint);
        if (text.length() > 0) {
            // ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // until the glyphs sit centred on the circle.
            float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, bounds.centerX(), y, textPaint);
        }
    }
}
