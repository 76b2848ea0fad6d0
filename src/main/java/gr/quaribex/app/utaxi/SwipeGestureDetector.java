/*
 * Turns raw touch events passed to handleTouch into swipe and double-tap callbacks on a
 * SwipeListener, using a platform GestureDetector with this object as its listener. After the
 * detector has seen an event, handleTouch rewrites that event's action according to touchMode, so
 * the caller sees a cancel whenever the detector consumed the event. In mode 2 a confirmed single
 * tap is sent back through the activity with a marker action. tapPending carries a tap-up from
 * onSingleTapUp to the next unconsumed event.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener 
{
	private int minSwipeDistance = 100;
	
	private int maxSwipeDistance = 350;
	
	private int minSwipeVelocity = 100;
	
	private int touchMode = 2;
	
	private boolean enabled = true;
	
	private Activity activity;
	
	private GestureDetector gestureDetector;
	
	private SwipeListener listener;
	
	public SwipeGestureDetector(Activity activity, SwipeListener listener) 
	{
		float density = activity.getResources().getDisplayMetrics().density;
		// Converts the dp thresholds to pixels, rounding to the nearest pixel; at density 2.0, 100
		// becomes (int)200.5 = 200 px and 350 becomes 700 px.
		minSwipeDistance = (int) (minSwipeDistance * density + 0.5f);
		maxSwipeDistance = (int) (maxSwipeDistance * density + 0.5f);
		minSwipeVelocity = (int) (minSwipeVelocity * density + 0.5f);
		this.activity = activity;
		this.gestureDetector = new GestureDetector(activity, this);
		this.listener = listener;
	}
	
	public void handleTouch(MotionEvent ev) 
	{
		try 
		{
			if (!this.enabled) return;
			
			boolean result = this.gestureDetector.onTouchEvent(ev);
			
			switch(this.touchMode) 
			{
			
			case 1:
			{
				// Mode 1 cancels every event once the detector has seen it.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
			
			case 2:
			{
				// -13 marks a tap re-dispatched from onSingleTapConfirmed
				if (ev.getAction() == -13)
				{
					ev.setAction(MotionEvent.ACTION_UP);
					return;
				}
				if (result) 
				{
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
				else
				{
					// A tap-up recorded by onSingleTapUp turns the next unconsumed event into
					// ACTION_DOWN, and only once.
					if (this.tapPending) 
					{
						ev.setAction(MotionEvent.ACTION_DOWN);
						this.tapPending = false;
					}
				}
			}
			break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) 
	{
		listener.onDoubleTapped();
		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) 
	{
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		// Only horizontal movement counts. At density 1, a 150 px leftward drag at 200 px/s passes
		// every check and reports 3, while a 400 px drag is rejected as longer than
		// maxSwipeDistance.
		float absDistX = Math.abs(e1.getX() - e2.getX());
		if (absDistX > maxSwipeDistance) return false;
		
		float absVelocity = Math.abs(velocityX);
		
		if (absVelocity > minSwipeVelocity && absDistX > minSwipeDistance) 
		{
			if (e1.getX() > e2.getX())
			{
				listener.onSwipe(3);
			}
			else if (e1.getX() < e2.getX())
			{
				listener.onSwipe(4);
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		if (this.touchMode == 2)
		{
			e.setAction(-13);
			this.activity.dispatchTouchEvent(e);
		}
		return false;
	}
	
	private boolean tapPending = false;
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		this.tapPending = true;
		return false;
	}
	
	interface SwipeListener 
	{
		void onSwipe(int direction);
		
		void onDoubleTapped();
	}
}
