/*
 * Holds one shift entry in public fields and loads a start-date label from the app's resources
 * when it is constructed. getNote returns an empty string for the exact note NO CALL, and
 * getCategoryIndex returns 0 only for PERSONAL and 1 for anything else.
 */
package gr.quaribex.app.utaxi;

import android.content.res.Resources;

public class ShiftItem {
	public int index;
	public int zone;
	public String category;
	public String driverName;
	public String plate;
	public String code;
	public String shiftTime;
	public String note = "";
    public String startDateLabel;
	public boolean hired;

	public ShiftItem() {
        Resources resources = MyApplication.getAppContext().getResources();
        startDateLabel = resources.getString(R.string.shift_object_list_startDate);
    }

	public String getNote() {
		if (note.matches("NO CALL")) {
			return "";
		}
		return note;
	}
	
	public int getCategoryIndex() {
		if (category.matches("PERSONAL")) {
			return 0;
		}
		return 1;
	}
}
