/*
 * Holds the identifiers of one taxi together with its last location fix, filled field by field
 * through the setters. parseFix reads a JSON text with the keys valid, utcDate, lat and lon into
 * the LocationFix that the constructor creates. When the JSON is malformed or a key is missing,
 * parseFix resets the fix to invalid with an empty date and zero coordinates.
 */
package gr.quaribex.app.utaxi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaxiRecord class
 * holds the data of one taxi
 *
 */
public class TaxiRecord {
    public int id;
    public String shiftId;
    public String taxiId;
    public String plate;
    public String owner;
    public String driverId;
    public String serial;
    public String label;
    public String code;
    public String phone;
    /**
     * Created once in the constructor and then changed in place by parseFix, so a reference taken
     * from getFix shows every later parse.
     */
    public LocationFix fix;

    /**
     * Non-static inner class, so each instance belongs to the TaxiRecord that created it.
     */
    public class LocationFix {
        public boolean valid;
        public String utcDate;
        public Double latitude;
        public Double longitude;
    }

    public TaxiRecord(){
        fix = new LocationFix();
    }

    public String getShiftId() { return shiftId; }
    public String getTaxiId() { return taxiId; }
    public String getPlate() { return plate; }
    public LocationFix getFix() { return fix; }
    public int getId() { return id; }
    public String getDriverId() { return driverId; }
    public String getSerial() { return serial; }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }
    public void setTaxiId(String taxiId) {
        this.taxiId = taxiId;
    }
    public void setPlate(String plate) {
        this.plate = plate;
    }
    /**
     * Writes the four fields in order, so an error partway can leave some fields already set. The
     * catch then overwrites all four, so the fix never keeps a mix of old and new values.
     */
    public void parseFix(String fix) {
        try {
            JSONObject json = new JSONObject(fix);
            this.fix.valid = json.getBoolean("valid");
            this.fix.utcDate = json.getString("utcDate");
            this.fix.latitude = json.getDouble("lat");
            this.fix.longitude = json.getDouble("lon");
        } catch (JSONException e) {
            this.fix.valid = false;
            this.fix.utcDate = "";
            this.fix.latitude = 0.0;
            this.fix.longitude = 0.0;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
