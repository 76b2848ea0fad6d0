/*
 * Calls SwipeGestureDetector.onFling directly with events differing only in x, recording each
 * reported direction in a list.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureDetectorTest {

    /**
     * Filled by the listener in call order and compared whole at the end.
     */
    private final List<Integer> swipes = new ArrayList<>();

    private SwipeGestureDetector detector() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new SwipeGestureDetector(activity, new SwipeGestureDetector.SwipeListener() {
            public void onSwipe(int direction) { swipes.add(direction); }
            public void onDoubleTapped() { }
        });
    }

    private static MotionEvent at(float x) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0);
    }

    @Test
    public void flingsGiveTheirDirectionAndTooLongOrSlowOnesAreIgnored() {
        SwipeGestureDetector detector = detector();
        // Thresholds scale with the density; at density 1 a 200 px fling lies between 100 and 350.
        detector.onFling(at(300), at(100), 500, 0);
        // The leftward and rightward 200 px flings are the only ones reported, as 3 then 4.
        detector.onFling(at(100), at(300), 500, 0);
        // 400 px is past the upper distance bound: false, nothing recorded.
        assertFalse(detector.onFling(at(0), at(400), 500, 0));
        // In range but too slow at 50: also false.
        assertFalse(detector.onFling(at(100), at(300), 50, 0));
        assertEquals(List.of(3, 4), swipes);
    }
}
