/*
 * Scroller that multiplies the duration passed to startScroll by a settable factor before
 * scrolling, so a 250 ms scroll at factor 2 runs for 500 ms.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FactorScroller extends Scroller {
	private double scrollFactor = 1;

	public FactorScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	/**
	 * The scaled duration is truncated to int when applied; a factor of 1 leaves durations
	 * unchanged.
	 */
	public void setScrollFactor(double factor) {
		scrollFactor = factor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Scale the received duration by the scroll factor
		super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
	}
}
