/*
 * Holds a driver's name and count, plus an enabled flag and a code. Only the name, the count and
 * the enabled flag can be read back.
 */
package gr.quaribex.app.utaxi;

public class DriverItem {
	private String name;
	private int count;
	private boolean enabled = false;
	private String code = "0";

	public DriverItem() {}

	/**
	 * Leaves enabled false and code at its "0" default.
	 */
	public DriverItem(String driverName, int driverCount) {
		this.name = driverName;
		this.count = driverCount;
	}

	public DriverItem(String driverName, int driverCount, boolean enabled, String code) {
		this.name = driverName;
		this.count = driverCount;
		this.enabled = enabled;
		this.code = code;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}
}
