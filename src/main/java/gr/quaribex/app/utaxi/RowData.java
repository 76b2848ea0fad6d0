/*
 * Mutable holder for one list row's title, subtitle, description and selection flag; the fields
 * are public and can also be set through the setters.
 */
package gr.quaribex.app.utaxi;

public class RowData {
	public String title;
	public String subtitle;
	public String description;
	public boolean selected = false;

	public void setTitle(String value) {
		this.title = value;
	}

	public void setSelected(boolean value) {
		this.selected = value;
	}

	public void setSubtitle(String value) {
		this.subtitle = value;
	}
	public void setDescription(String value) {
		this.description = value;
	}
	
}
