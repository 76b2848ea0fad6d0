/*
 * Holds one booking's timing: begin and end clock times, a total duration, a segment time summed
 * from its legs, and optional trimmed versions of both. recalculateDuration derives the duration
 * from begin and end and records any gap between their time zone offsets. Each Leg reuses that gap
 * when its end falls before its start. updateSegmentTime sums the durations of the legs added
 * through startLeg, the current-leg setters and addCurrentLeg. Durations live in Date objects
 * whose millisecond value is the span itself, and the format methods turn them into HH:mm text.
 */
package gr.quaribex.app.utaxi;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Trip implements Cloneable, Serializable {
//POJO
	//Booking label
	private String label;
	// Start time - start booking time
	// End time - end booking time
	private Date startTime, endTime, duration;
	private Date beginTime, segmentTime, adjustedDuration, adjustedEndTime;
	/**
	 * Holds the absolute gap between the time zone offsets at begin and end. recalculateDuration
	 * sets it only when the two offsets differ, and it is 0 until then.
	 */
	private long offsetAdjustment = 0;
	protected ArrayList<Leg> legs= new ArrayList<>();
	private Leg currentLeg;
	private ArrayList<Integer> flags;
	// Number of legs counted as trips (MonitorFragment skips breaks, locks, empty/special trips and shift-off).
	private int tripCount = 0;



	/**
	 * This is an inner (non-static) class, so updateDuration can read the enclosing trip's
	 * offsetAdjustment.
	 */
	protected class Leg implements Cloneable, Serializable {
		private Date legStart, legEnd, legDuration; 
		private String label;

		public Leg() {
		}

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (Exception e) {
			}
			return null;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getLabel() {
			return this.label;
		}

		public void setLegStart(Date start){
			this.legStart = start;
		}

		public void setLegEnd(Date end){
			this.legEnd = end;
		}

		public long updateDuration(){
			long duration = this.legEnd.getTime() - this.legStart.getTime();
			// For example, an end 40 minutes before the start with a one-hour offsetAdjustment
			// gives a duration of 20 minutes.
			if (duration < 0 && offsetAdjustment != 0L) {
				duration = this.legEnd.getTime() + offsetAdjustment - this.legStart.getTime();
			}
			this.legDuration = toDate(duration);

			return duration;
		}

		public String formatLegStart() {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			return formatter.format(legStart);
		}

		public String formatLegEnd() {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			return formatter.format(legEnd);
		}

		public long getSpan() {
			return legEnd.getTime() - legStart.getTime();
		}

		public String formatLegDuration() {
			long hours,minutes, diff = 0;

			// Each call recomputes the leg duration. For example, 65 minutes gives hours 1 and
			// minutes 5.
			long diffInSeconds = TimeUnit.SECONDS.toHours(updateDuration() / 1000);
			hours = diffInSeconds;
			diffInSeconds = TimeUnit.SECONDS.toMinutes(updateDuration() / 1000) - (TimeUnit.SECONDS.toHours(updateDuration() / 1000) * 60);
			minutes = diffInSeconds;
			String timeFull = String.valueOf(hours) + ":" + String.valueOf(minutes);
			SimpleDateFormat formatSource = new SimpleDateFormat("HH:mm");
			SimpleDateFormat formatDest = new SimpleDateFormat("HH:mm");
			String timeDest = "";

			try {
				// The parse and format round trip zero-pads "1:5" to "01:05". A ParseException
				// leaves the empty string.
				diff = formatSource.parse(timeFull).getTime();
				timeDest = formatDest.format(diff);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return timeDest;

		}

	}

	private void addToDuration(long value) {
		duration = new Date(getDuration() + value);
	}

	private void addToSegmentTime(long value) {
		segmentTime = new Date(getSegmentTime() + value);
	}

	private long sumLegDurations(){
		long temp = 0;
		for (int i = 0; i < legs.size(); i++) {
			temp += legs.get(i).updateDuration();
		}
		return temp;
	}

	/**
	 * Used for spans as well as instants: the Date carries a millisecond count, not a calendar
	 * time.
	 */
	public static Date toDate(long ts) {
		Date d = new Date();
		d.setTime(ts);
		return d;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setStartTime(Date start){
		this.startTime = start;
	}

	public void setEndTime(Date end){
		this.endTime = end;
	}
	public void setCurrentLegEnd(Date end){
		getCurrentLeg().setLegEnd(end);
	}

	public void setBeginTime(Date start){
		this.beginTime = start;
	}

	public void setCurrentLegStart(Date start){
		getCurrentLeg().setLegStart(start);
	}

	public void addCurrentLeg() {
		// Adds the current leg and clears it, so setCurrentLegStart and setCurrentLegEnd throw
		// until startLeg creates a new leg.
		legs.add(getCurrentLeg());
		resetCurrentLeg();
	}

	public void trimDuration(long trimValue) {
		// Trims stack: the first starts from duration and later ones from the previous result. For
		// example, 60 minutes trimmed by 10 and then by 5 gives 45 until clearAdjustments runs.
		Date t = adjustedDuration != null ? adjustedDuration : duration;
		adjustedDuration = toDate(t.getTime() - trimValue);
	}

	public void trimEnd(long trimValue) {
		// Uses the same stacking as trimDuration, but applies it to the summed leg time that
		// getSegmentTime returns.
		Date t = adjustedEndTime != null ? adjustedEndTime : segmentTime;
		adjustedEndTime = toDate(t.getTime() - trimValue);
	}

	public void clearAdjustments() {
		adjustedDuration = null;
		adjustedEndTime = null;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the legs list, the flags
			// list and the Date objects with this trip.
			return super.clone();
		} catch (Exception e) {
		}
		return null;
	}


	public void recalculateDuration(){
		TimeZone tz = TimeZone.getDefault();

		// Needs both endTime and beginTime set; otherwise a NullPointerException is thrown.
		long offsetEndTime = tz.getOffset(this.endTime.getTime());
		long offsetStartTime = tz.getOffset(this.beginTime.getTime());

		long temp = 0;
		if (offsetEndTime != offsetStartTime) {
			temp = offsetEndTime - offsetStartTime;
			if (temp <= 0)
				temp = offsetStartTime - offsetEndTime;
			offsetAdjustment = temp;
		}

		long durationInMillis = endTime.getTime() - beginTime.getTime();
		// Add offset difference
		long oDiff = offsetEndTime - offsetStartTime;
		// For example, with begin at offset +2h, end at +3h and 4h apart by the millisecond clock,
		// temp is 1h and the duration becomes 5h. With the offsets reversed, the duration becomes
		// 3h.
		if (oDiff > 0)
			duration = toDate(durationInMillis + temp);
		else
			duration = toDate(durationInMillis - temp);
	}
	
	public void updateSegmentTime() {
		segmentTime = toDate(sumLegDurations());
	}
	
	public void updateCurrentLegDuration(){
		getCurrentLeg().updateDuration();
	}
	
	public void mergeWith(Trip r){

		// Widens this trip to span both trips. Begin, end, duration and segment time must be set
		// on both.
		if (getBeginTime().getTime() > r.getBeginTime().getTime())
			setBeginTime(r.getBeginTime());
		if (getEndTime().getTime() < r.getEndTime().getTime())
			setEndTime(r.getEndTime());
		// sum values, not overlap!
		addToDuration(r.getDuration());
		addToSegmentTime(r.getSegmentTime());

	}
	
	public void startLeg(){
		this.currentLeg =new Leg();
	}

	public List<Integer> getFlags(){
		return this.flags;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public long getAdjustedDuration() {
		return adjustedDuration == null ? getDuration() : adjustedDuration.getTime();
	}

	public long getDuration() {
		return duration.getTime();
	}

	public Date getBeginTime() {
		return beginTime;
	}
	
	public long getSegmentTime(){
		return segmentTime.getTime();
	}
	public String formatStartDate(){
		SimpleDateFormat dt = new SimpleDateFormat(FormatUtils.datePattern());
		return dt.format(startTime);
	}

	public String formatEndClock(){
		SimpleDateFormat dt = new SimpleDateFormat("HH:mm");
		return dt.format(endTime);
	}
	
	public String formatBeginClock(){
		SimpleDateFormat dt = new SimpleDateFormat("HH:mm");
		return dt.format(beginTime);
	}
	
	
	public String formatDuration() {
		String time;
		long hours, minutes;

		long diffInSeconds = TimeUnit.SECONDS.toHours(getDuration() / 1000);
		hours = diffInSeconds;
		diffInSeconds = TimeUnit.SECONDS.toMinutes(getDuration() / 1000) - (TimeUnit.SECONDS.toHours(getDuration() / 1000) * 60);
		minutes = diffInSeconds;
		// Hours get three digits only from 100 on. For example, 3h 5m gives "03:05" and 125h 7m
		// gives "125:07".
		if(hours >= 100)
			time = String.format("%03d", hours) + ":" +
				String.format("%02d", minutes);
		else 
			time = String.format("%02d", hours) + ":" +
					String.format("%02d", minutes);
		return time;
	}

	public String formatAdjustedDuration() {
		String time;
		long hours, minutes;

		long diffInSeconds = TimeUnit.SECONDS.toHours(getAdjustedDuration() / 1000);
		hours = diffInSeconds;
		diffInSeconds = TimeUnit.SECONDS.toMinutes(getAdjustedDuration() / 1000) - (TimeUnit.SECONDS.toHours(getAdjustedDuration() / 1000) * 60);
		minutes = diffInSeconds;
		if(hours >= 100)
			time = String.format("%03d", hours) + ":" +
					String.format("%02d", minutes);
		else
			time = String.format("%02d", hours) + ":" +
					String.format("%02d", minutes);
		return time;
	}
	
	public String formatAdjustedSegmentTime() {
		String time;
		long hours, minutes;

		// getAdjustedEndTime returns the trimmed segment time as a span in milliseconds, which is
		// formatted here the same way as in formatDuration.
		long diffInSeconds = TimeUnit.SECONDS.toHours(getAdjustedEndTime() / 1000);
		hours = diffInSeconds;
		diffInSeconds = TimeUnit.SECONDS.toMinutes(getAdjustedEndTime() / 1000) - (TimeUnit.SECONDS.toHours(getAdjustedEndTime() / 1000) * 60);
		minutes = diffInSeconds;
		if(hours >= 100)
			time = String.format("%03d", hours) + ":" +
				String.format("%02d", minutes);
		else
				time = String.format("%02d", hours) + ":" +
						String.format("%02d", minutes);
		return time;
	}
	
	public long getAdjustedEndTime(){
		return adjustedEndTime == null ? getSegmentTime() : adjustedEndTime.getTime();
	}

	public Leg getCurrentLeg(){
		return this.currentLeg;
	}

	public void addFlag(int flag) {
		// The list is created on the first flag, so getFlags returns null for a trip with no
		// flags.
		if (this.flags == null)
			this.flags = new ArrayList<>();
		this.flags.add(flag);
	}

	public void countTrip() {
		tripCount++;
	}

	protected void resetCurrentLeg(){
		this.currentLeg = null;
	}
}
