/* Stand-in of the host platform: a report's configuration (source blocks, join blocks, data plug-ins). */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportConf {

	private final List<SrcBlockConf> srcBlockConf = new ArrayList<>();
	private final List<JoinBlockConf> joinBlockConf = new ArrayList<>();
	private final List<IReportDataHandle> plugins = new ArrayList<>();

	public List<SrcBlockConf> getSrcBlockConf() {
		return srcBlockConf;
	}

	public List<JoinBlockConf> getJoinBlockConf() {
		return joinBlockConf;
	}

	public List<IReportDataHandle> getPlugins() {
		return plugins;
	}
}
