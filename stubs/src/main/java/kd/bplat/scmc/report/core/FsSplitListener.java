/* Stand-in of the host platform: splits a block query into chunks of days on a date field. */
package kd.bplat.scmc.report.core;

public class FsSplitListener {

	private final String splitField;
	private final int days;
	private final int maxCount;

	public FsSplitListener(String splitField, int days, int maxCount) {
		this.splitField = splitField;
		this.days = days;
		this.maxCount = maxCount;
	}

	public String getSplitField() {
		return splitField;
	}

	public int getDays() {
		return days;
	}

	public int getMaxCount() {
		return maxCount;
	}
}
