/* Stand-in of the host platform: the context of one report run, shared by its data plug-ins. */
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataCtx {

	private final Map<String, Object> params = new HashMap<>();
	private ReportQueryParam queryParam;
	private ReportConf reportConf;
	private JobSession currentJob;
	private final GroupPlan groupPlan = new GroupPlan();
	private final Set<String> showKeyCols = new LinkedHashSet<>();
	private final Set<String> showQtyCols = new LinkedHashSet<>();
	private final Set<String> sumKeyCols = new LinkedHashSet<>();

	public Map<String, Object> getParams() {
		return params;
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public ReportConf getReportConf() {
		return reportConf;
	}

	public void setReportConf(ReportConf reportConf) {
		this.reportConf = reportConf;
	}

	public JobSession getCurrentJob() {
		return currentJob;
	}

	public void setCurrentJob(JobSession currentJob) {
		this.currentJob = currentJob;
	}

	/** The common filter typed on the report list: none, the stand-in report list has no filter box. */
	public FilterItemInfo getCommonFs() {
		return null;
	}

	public GroupPlan getGroupPlan() {
		return groupPlan;
	}

	public Set<String> getShowKeyCols() {
		return showKeyCols;
	}

	public Set<String> getShowQtyCols() {
		return showQtyCols;
	}

	public Set<String> getSumKeyCols() {
		return sumKeyCols;
	}
}
