/*
 * Runs the gross profit report as a background task. It takes outbound document ids, either the
 * list set beforehand or ones found by business date. It splits them into batches of the size
 * given by the batchnum filter and saves each batch's profit result. setSaloutIdList must be
 * called before execute to skip the date search, and buildResult builds the final data from the
 * task id.
 */
package kd.scmc.sm.report.thread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scmc.sm.report.SalGrossProfitRptXQuery;
import kd.scmc.sm.report.helper.SalGrossProfitRptHelper;

/**
 * 销售毛利表后台任务：按分批大小（过滤条件 batchnum）分批计算出库单的毛利并保存中间结果
 */
public class SalGrossProfitRptTaskRunnable extends SalReportTaskRunnable {

	private static final Log log = LogFactory.getLog(SalGrossProfitRptTaskRunnable.class);

	private boolean useSQL;

	private List<Long> saloutIdList;

	public void setUseSQL(boolean useSQL) {
		this.useSQL = useSQL;
	}

	public void setSaloutIdList(List<Long> saloutIdList) {
		this.saloutIdList = saloutIdList;
	}

	@Override
	protected void execute() throws Exception {
		log.info("SalGrossProfitRptTaskRunnable useSQL=" + useSQL);
		FilterInfo filterInfo = queryParam.getFilter();
		List<Long> ids = saloutIdList;
		if (ids == null) {
			// 未传入出库单时按出库日期查询
			QFilter[] dateFilters = SalGrossProfitRptHelper.getDateFilters(filterInfo, "biztime",
					"invdate_startdate", "invdate_enddate");
			// The remaining date filters are ORed into the first one, so a document matching any
			// date range is found.
			QFilter dateAllFilter = dateFilters[0];
			for (int i = 1; i < dateFilters.length; i++) {
				dateAllFilter.or(dateFilters[i]);
			}
			ids = SalGrossProfitRptXQuery.searchSaloutList(queryParam, dateAllFilter);
		}
		int batchNum = (int) filterInfo.getLong("batchnum");
		// Zero or a negative batch size means one batch with all ids; with no ids the loop does
		// not run.
		if (batchNum <= 0) {
			batchNum = ids.size();
		}
		for (int from = 0; from < ids.size(); from += batchNum) {
			// The sublist is copied so each batch is an independent list. For example, 25 ids with
			// batch size 10 give batches of 10, 10 and 5.
			List<Long> batch = new ArrayList<>(ids.subList(from, Math.min(from + batchNum, ids.size())));
			saveResult(SalGrossProfitRptXQuery.searchTotolProfit(queryParam, batch, true));
		}
	}

	@Override
	public DataSet buildResult() {
		return SalGrossProfitRptXQuery.buildTotalResult4Task(getTaskId(), queryParam);
	}
}
