/* Stand-in of the host platform: splits a block query into chunks of days on a date field. */
package kd.bplat.scmc.report.core;

public class FsSplitListener {

	private final String splitField;
	private final int days;

	public FsSplitListener(String splitField, int days, int maxCount) {
		this.splitField = splitField;
		this.days = days;
	}

	public String getSplitField() {
		return splitField;
	}

	public int getDays() {
		return days;
	}
}
