/* Stand-in of the host platform: one filter condition of a report (field and value). */
package kd.bos.entity.report;

public class FilterItemInfo {

	private String propName;
	private Object value;

	public FilterItemInfo(String propName, Object value) {
		this.propName = propName;
		this.value = value;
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
}
