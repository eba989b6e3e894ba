/* Stand-in of the host platform: the report list control, holding the result rows and its hyperlink listeners. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
	private final ReportListModel reportModel = new ReportListModel();

	public ReportList(String key) {
		super(key);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return hyperClickListeners;
	}

	public ReportListModel getReportModel() {
		return reportModel;
	}
}
