package gr.quaribex.app.utaxi;

/**
 * The detail row of one taxi in the taxi lists: written by MyApplication.loadTaxiDetails, shown
 * by TaxiExpandableAdapter.
 */
public class TaxiDetailRow {
    /** State label and state text (free, hired, closed). */
    public String title, state;
    public String driverIdLabel, driverIdValue;
    public String driverIdLabelAlt, driverIdValueAlt;
    public String taxiIdLabelAlt, taxiIdValueAlt;
    public String taxiIdLabel, taxiIdValue;
    public String cardIdLabel, cardIdValue;
    /** Last GPS: the value is the show-map text when the taxi has a position. */
    public String text2Label, text2Value;
    public String text3Label, text3Value;
    public String text4Label, text4Value;
    public String text5Label, text5Value;
    public String text6Label, text6Value;
    public String text7Label, text7Value;
    /** The taxi serial number: written, but the adapter has no row for it. */
    public String taxiSerialLabel, taxiSerialValue;
    public String shiftsText;
    public int shiftsIconRes;
}
