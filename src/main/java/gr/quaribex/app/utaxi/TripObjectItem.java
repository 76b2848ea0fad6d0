/*
 * Holds one selectable trip-object entry; listName is read from resources when the object is
 * constructed, so the app context must be available then.
 */
package gr.quaribex.app.utaxi;

public class TripObjectItem {

    public int position;
    public String label;
    public boolean enabled;
    public String listName = MyApplication.getAppContext().getResources().getString(R.string.trip_object_list_name);
    public boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
