/*
 * Builds Trip records with fixed millisecond times and checks the arithmetic of merging shifts and
 * of duration deductions.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import org.junit.Test;

/** The monitoring records: a shift's legs make its trip time, and a day merges its shifts. */
public class TripTest {

    private static final long MIN = 60000L;
    /**
     * A fixed instant, so every time is DAY plus whole minutes and no result depends on the clock.
     */
    private static final long DAY = 1800000000000L;

    /**
     * recalculateDuration and updateSegmentTime run only after the times and the single leg are
     * set, so duration and segment time include them.
     */
    private static Trip shift(int from, int to, String leg, int legFrom, int legTo) {
        Trip shift = new Trip();
        shift.setStartTime(new Date(DAY + from * MIN));
        shift.setBeginTime(new Date(DAY + from * MIN));
        shift.setEndTime(new Date(DAY + to * MIN));
        shift.recalculateDuration();
        shift.startLeg();
        shift.getCurrentLeg().setLabel(leg);
        shift.setCurrentLegStart(new Date(DAY + legFrom * MIN));
        shift.setCurrentLegEnd(new Date(DAY + legTo * MIN));
        shift.addCurrentLeg();
        shift.updateSegmentTime();
        return shift;
    }

    @Test
    public void aDaySumsItsShiftsAndTheirLegsAndSpansFromTheFirstStartToTheLastEnd() {
        Trip day = shift(600, 720, "Trip", 610, 640);
        day.mergeWith(shift(480, 540, "Break", 500, 515));
        // Shifts of 120 and 60 min give 180; legs of 30 and 15 min give 45; the span runs from
        // minute 480 to 720.
        assertEquals(180 * MIN, day.getDuration());
        assertEquals(45 * MIN, day.getSegmentTime());
        assertEquals(new Date(DAY + 480 * MIN), day.getBeginTime());
        assertEquals(new Date(DAY + 720 * MIN), day.getEndTime());
    }

    @Test
    public void deductionsAddUpAndAreClearedBeforeTheyAreAppliedAgain() {
        Trip shift = shift(600, 720, "Break", 610, 640);
        long leg = shift.legs.get(0).updateDuration();
        shift.trimDuration(leg);
        shift.trimEnd(leg);
        assertEquals("01:30", shift.formatAdjustedDuration());
        assertEquals("00:00", shift.formatAdjustedSegmentTime());
        // A second trimDuration adds to the first: 120 - 30 - 30 = 60 min.
        shift.trimDuration(leg);
        assertEquals("01:00", shift.formatAdjustedDuration());
        shift.clearAdjustments();
        assertEquals("02:00", shift.formatAdjustedDuration());
        assertEquals("00:30", shift.formatAdjustedSegmentTime());
        assertEquals("00:30", shift.legs.get(0).formatLegDuration());
    }
}
