/*
 * Holds the parameters for a shift object list; the constructor fills the start and end dates from
 * string resources and leaves the other fields at their defaults.
 */
package gr.quaribex.app.utaxi;

public class ShiftObjectListParams {
    public String startDate;
    public String label;
    public String description;
    public String endDate;
    public int index;
    public ShiftObjectListParams() {
        startDate = MyApplication.getAppContext().getResources().getString(R.string.shift_object_list_startDate);
        endDate = MyApplication.getAppContext().getResources().getString(R.string.shift_object_list_endDate);
    }
}
