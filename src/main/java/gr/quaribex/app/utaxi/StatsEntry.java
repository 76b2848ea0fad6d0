/*
 * Mutable record of one statistic: label, value, unit and selection flag.
 */
package gr.quaribex.app.utaxi;

public class StatsEntry {
	public boolean selected;
	public String unit;
	public String label;
	public String value;

	/**
	 * Parameter order is label, value, unit, unlike the field order.
	 */
	public StatsEntry(boolean selected, String label, String value, String unit) {
		this.selected = selected;
		this.unit = unit;
		this.label = label;
		this.value = value;
	};
}
