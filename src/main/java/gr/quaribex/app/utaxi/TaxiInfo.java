/*
 * Holds one taxi's status snapshot as public fields with plain setters and getters: counters,
 * identifiers, driver and shift details and a GPS fix. The only logic is parsePosition, which
 * fills the nested fix from a JSON string and sets it to null when the string cannot be read, so
 * the position may be absent after a parse.
 */
package gr.quaribex.app.utaxi;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxiInfo {
	/**
	 * Non-static inner class, so every fix belongs to an enclosing TaxiInfo; lat and lon are boxed
	 * and stay null until a parse sets them.
	 */
	public class GpsFix{
		public Double lon;
		public Double lat;
		public boolean valid;
		public String utcDate;
	}

	public String location;
	public int status;
	public int tripCount;
	public int hours;
	public int distance;
	public int breakCount;
	public String taxiNumber;
	public String licensePlate;
	/**
	 * lastUpdate and comment start as empty strings, unlike the other text fields, which start as
	 * null.
	 */
	public String lastUpdate = "";
	/**
	 * Created eagerly so getPosition returns a non-null fix until a failed parse replaces it with
	 * null.
	 */
	public GpsFix position = new GpsFix();
	public String address;

	public String vehicleModel;
	public String driverName;
	public String zone;
	public String shiftName;
	public String comment = "";
	public String note;

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTripCount(int tripCount) {
		this.tripCount = tripCount;
	}

	public void setBreakCount(int breakCount) {
		this.breakCount = breakCount;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setShiftName(String shiftName) {
		this.shiftName = shiftName;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getComment() {
		return comment;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}

	public String getZone() {
		return zone;
	}

	public int getHours() {
		return hours;
	}

	public GpsFix getPosition() {
		return position;
	}

	public String getLicensePlate() {
		return licensePlate;
	}

	public int getDistance() {
		return distance;
	}

	public String getTaxiNumber() {
		return taxiNumber;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public int getStatus() {
		return status;
	}

	public int getTripCount() {
		return tripCount;
	}

	public int getBreakCount() {
		return breakCount;
	}

	public String getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public String getShiftName() {
		return shiftName;
	}

	public String getNote() {
		return note;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}



	/**
	 * Expects an object with valid, utcDate, lat and lon; a missing key, a wrong type or malformed
	 * text throws JSONException, which nulls position and drops fields already written, so
	 * getPosition callers must handle null.
	 */
	public void parsePosition(String value) {
		// Rebuilds the fix after an earlier failure nulled it, so a later good string restores a
		// position.
		if (position == null) position = new GpsFix();
		try{
			JSONObject json = new JSONObject(value);
			position.valid = json.getBoolean("valid");
			position.utcDate = json.getString("utcDate");
			position.lat = json.getDouble("lat");
			position.lon = json.getDouble("lon");
		}catch(JSONException e){
			position = null;
		}
	}

	public void setLicensePlate(String licensePlate) {
		this.licensePlate = licensePlate;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setTaxiNumber(String taxiNumber) {
		this.taxiNumber = taxiNumber;
	}
}
