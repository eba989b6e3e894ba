/*
 * Template for the gross profit report step that attaches finance verification totals to prepared
 * outbound entries. handleDataSet calls the subclass hooks in a fixed order. First
 * getBusAndVerifyDataSet supplies the estimated and verification record sets, and the verification
 * rows are summed per entry and left-joined to the prepared rows. Then handldBusDataSet merges the
 * estimated data, null amounts become zero, and handldAmount shapes the returned result.
 */
package kd.scmc.sm.report.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 毛利销售报表后台类，处理财务暂估未核销与核销记录数据。
 */
public abstract class AbstractSalCrossProfitLogicX {

	private static final Log log = LogFactory.getLog(AbstractSalCrossProfitLogicX.class);
	public DataSet handleDataSet( List<Long> imEntryIds, Set<Long> imIds,
								  Map<Long, Set<Long>> orgToIDs, DataSet prepareDataSet, FilterInfo filterInfo) {

		log.info("取得暂估未核销和核销记录开始");
		// Index 1 must hold a dataset, since it is grouped below; index 0 goes to handldBusDataSet
		// as it is, unchecked.
		DataSet[] busAndVerifyDataSet = getBusAndVerifyDataSet(imEntryIds, imIds, orgToIDs, filterInfo);
		log.info("取得暂估未核销和核销记录结束");
		// 暂估未核销单据
		DataSet busDataSet = busAndVerifyDataSet[0];

		// 核销记录
		DataSet verifyDataSet = busAndVerifyDataSet[1];
		log.info("核销记录表核算信息汇总开始");
		// Summing per billentryid leaves one row per entry, so the join below matches each
		// prepared row at most once instead of repeating it for every verification record.
		GroupbyDataSet groupby = verifyDataSet.groupBy(new String[] { "billentryid" });
		groupby.sum("verbaseqty");
		groupby.sum("localverifyamt");
		groupby.sum("localverifyamtandtax");
		DataSet totalResult = groupby.finish();
		log.info("核销记录表核算信息汇总结束");
		log.info("销售出库与核结果记录关联开始");
		// The left join keeps entries that have no verification record; their three sums come out
		// null and are zeroed by the select further down.
		JoinDataSet join4Verify = prepareDataSet.join(totalResult, JoinType.LEFT);
		totalResult = join4Verify.on("inventryid", "billentryid")
				.select(SalGrossProfitRptHelper.getVerGroupFields(),
						new String[] { "verbaseqty", "localverifyamt", "localverifyamtandtax" })
				.finish();

		// 销售出库单条目的逻辑层
		log.info("继续暂估应收汇总逻辑开始");
		totalResult = handldBusDataSet(totalResult, busDataSet);
		log.info("继续暂估应收汇总逻辑结束");
		log.info("销售出库与核结果记录关联结束");

		log.info("整理金额开始");
		// Every column named here must exist after handldBusDataSet, including the three bus
		// columns. Each null becomes zero, so an entry never verified gets verbaseqty 0 and
		// localverifyamt 0.
		DataSet amountDataSet = totalResult.select(SalGrossProfitRptHelper.getSelectFieldAdd("group",
				"(CASE unitcost WHEN null THEN 0 ELSE unitcost  END) unitcost",
				"(CASE actualcost WHEN null THEN 0 ELSE actualcost END) actualcost",
				"(CASE adjustamt WHEN null THEN Cast(0 as BigDecimal) ELSE adjustamt END) adjustamt",
				"(CASE verbaseqty WHEN null THEN Cast(0 as BigDecimal) ELSE verbaseqty END) verbaseqty",
				"(CASE localverifyamt WHEN null THEN Cast(0 as BigDecimal) ELSE localverifyamt END) localverifyamt",
				"(CASE localverifyamtandtax WHEN null THEN Cast(0 as BigDecimal) ELSE localverifyamtandtax END) localverifyamtandtax",
				"(CASE busqty WHEN null THEN Cast(0 as BigDecimal) ELSE busqty END) busqty",
				"(CASE busamountandtax WHEN null THEN Cast(0 as BigDecimal) ELSE busamountandtax END) busamountandtax",
				"(CASE busamount WHEN null THEN Cast(0 as BigDecimal) ELSE busamount END) busamount"));
		log.info("整理金额中");
		totalResult = handldAmount(amountDataSet);
		log.info("整理金额结束");

		return totalResult;
	}

	/**
	 * Must return at least two datasets: estimated unverified records at index 0, and verification
	 * records with billentryid, verbaseqty, localverifyamt and localverifyamtandtax at index 1.
	 */
	protected abstract DataSet[] getBusAndVerifyDataSet(List<Long> imEntryIds, Set<Long> imIds,
			Map<Long, Set<Long>> orgToIDs, FilterInfo filterInfo);

	/**
	 * 处理销售出库相关单据
	 */
	protected abstract DataSet handldBusDataSet(DataSet totalResult, DataSet busDataSet);

	protected abstract DataSet handldAmount(DataSet amountDataSet);

}
