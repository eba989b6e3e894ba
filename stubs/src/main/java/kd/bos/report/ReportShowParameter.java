/* Stand-in of the host platform: what a report form is opened with (an optional query param). */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
	private ReportQueryParam reportQueryParam;

	public ReportQueryParam getReportQueryParam() {
		return reportQueryParam;
	}

	public void setReportQueryParam(ReportQueryParam reportQueryParam) {
		this.reportQueryParam = reportQueryParam;
	}
}
