/* Stand-in of the host platform: a report column bound to a field, which can be hidden. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

	private String fieldKey;
	private boolean hide;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
}
