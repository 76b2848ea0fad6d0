/*
 * Plain data holder for one shift or trip record, with public fields plus setters and getters that
 * read and write them directly. Integer fields such as distance, duration and waitTime are stored
 * without conversion, and fare is kept as text.
 */
package gr.quaribex.app.utaxi;

public class ShiftInfo {
	/**
	 * id has no setter in this class and is read only through getId2, because getId returns
	 * plateNumber.
	 */
	public int id, status, tripCount, passengerCount, distance, duration, waitTime;
	public String driverName, phone, startTime, endTime, currency;
	public String startDate,
				  endDate,
				  fare,
				  startAddress, 
				  endAddress,
				  note,
				  email,
				  code,
			      label,
			      description,
			      plateNumber,
			      taxiId;
	
    public void setCurrency(String currency) { this.currency = currency; }
    public void setStatus(int status) { this.status = status; }
    public void setDriverName(String str) { this.driverName = str; }
    public void setPhone(String str) { this.phone = str; }
    public void setStartTime(String str) { this.startTime = str; }
    public void setStartDate(String str) { this.startDate = str; }
    public void setEndTime(String str) { this.endTime = str; }
    public void setTripCount(int i) { this.tripCount = i; }
    public void setWaitTime(int i) { this.waitTime = i; }
    public void setNote(String str) { this.note = str; }
    public void setTaxiId(String str) { this.taxiId = str; }
    public void setStartAddress(String str) { this.startAddress = str; }
    public void setEndDate(String str) { this.endDate = str; }
    public void setPassengerCount(int i) { this.passengerCount = i; }
    public void setDuration(int i) { this.duration = i; }
    public void setFare(String str) { this.fare = str; }
    public void setEndAddress(String str) { this.endAddress = str; }
    public void setDistance(int i) { this.distance = i; }
    public void setEmail(String str) { this.email = str; }
    public void setCode(String str) { this.code = str; }
    public void setLabel(String str) { this.label = str; }
    
    /**
     * getId returns plateNumber, not the numeric id field, which getId2 returns.
     */
    public String getId() { return this.plateNumber; }
    public String getDescription() { return this.description; }
    public String getCurrency() { return this.currency; }
    public int getStatus() { return this.status; }
    public String getDriverName() { return this.driverName; }
    public String getPhone() { return this.phone; }
    public String getStartTime() { return this.startTime; }
    public String getStartDate() { return this.startDate; }
    public String getEndTime() { return this.endTime; }
    public int getTripCount() { return this.tripCount; }
    public int getWaitTime() { return this.waitTime; }
    
    
    public void setPlateNumber(String s) { this.plateNumber = s; }
    public void setDescription(String s) { this.description = s; }
    
    
	
    /**
     * The numeric id is reached through getId2, and it stays 0 unless the public field is written
     * directly.
     */
    public int getId2() { return this.id; }
    public String getNote() { return this.note; }
    public String getTaxiId() { return this.taxiId; }
    public String getStartAddress() { return this.startAddress; }
    public String getEndDate() { return this.endDate; }
    public int getPassengerCount() { return this.passengerCount; }
    public int getDuration() { return this.duration; }
    public String getFare() { return this.fare; }
    public String getEndAddress() { return this.endAddress; }
    public int getDistance() { return this.distance; }
    public String getEmail() { return this.email; }
    public String getCode() { return this.code; }
    public String getLabel() { return this.label; }
}
