/* Stand-in of the host platform: one filter condition of a report (field, value, compare type). */
package kd.bos.entity.report;

public class FilterItemInfo {

	private String propName;
	private Object value;
	private String compareType;

	public FilterItemInfo(String propName, Object value, String compareType) {
		this.propName = propName;
		this.value = value;
		this.compareType = compareType;
	}

	public String getPropName() {
		return propName;
	}

	public String getProperty() {
		return propName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getCompareType() {
		return compareType;
	}
}
