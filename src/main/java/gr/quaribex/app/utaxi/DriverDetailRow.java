package gr.quaribex.app.utaxi;

/**
 * The detail row of one driver in the drivers list: written by MyApplication.buildDriverRows,
 * shown by DriverListAdapter. Rows 1..9 are label/value pairs; row 1 shows the secondary pair
 * (driver key) instead when the Insika_2 preference is on.
 */
public class DriverDetailRow {
    public String label1, value1;
    public String label2, value2;
    public String label3, value3;
    public String label4, value4;
    public String label5, value5;
    public String label6, value6;
    public String label7, value7;
    public String label8, value8;
    public String label9, value9;
    public String secondaryLabel1, secondaryValue1;
    /** The owner id: written, but DriverListAdapter has no row for it. */
    public String ownerLabel, ownerValue;

    public String editText;
    public int editIconRes;
    public String monitorText;
    public int monitorIconRes;
    public String shiftsText;
    public int shiftsIconRes;
}
