/*
 * Builds the older DataSet-based gross profit step that offsets provisional receivable rows
 * against verification rows. Verification records of revenue confirmation bills and provisional
 * receivable bills with billstatus C that are not fully invoiced are each queried within the
 * receivable date range. Each set is inner-joined to the prepared outbound rows by entry id. When
 * both sets have rows, they are loaded into MidResultInfo per outbound entry, and its match step
 * rewrites the provisional receivable rows. Later, provisional quantities and amounts are summed
 * per group, and price and amount are recomputed from the remaining quantity.
 */
package kd.scmc.sm.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sm.report.pojo.MidResultInfo;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DeductLogic extends AbstractSalCrossProfitLogic {
	private static final Log LOG = LogFactory.getLog(DeductLogic.class);

	/**
	 * 以销售出库为基准整理核销记录和暂估应收单记录，并进行抵扣
	 */
	@Override
	protected DataSet[] getBusAndVerifyDataSet(DataSet prepareDataSet, FilterInfo filterInfo) {
		LOG.info("核心的一段抵扣逻辑开始");

		LOG.info("以销售出库为基准整理核销记录开始");
		QFilter filter4Verify = SalGrossProfitRptHelper.getDateFilter(filterInfo,
				"entry.e_billdate", "ardate_startdate", "ardate_enddate")
				.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));
		DataSet verifyDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ar_verifyrecord",
				SalGrossProfitRptHelper.getVerifySelectors(), new QFilter[] { filter4Verify }, SalGrossProfitRptHelper.getVerifySort());
		// The inner join drops outbound entries without verification and keeps inventryid plus the
		// verification alias fields.
		JoinDataSet join4Verify = prepareDataSet.join(verifyDataSet, JoinType.INNER);
		DataSet result4Verify = join4Verify.on("inventryid", "billentryid").select(new String[] { "inventryid" },
				SalGrossProfitRptHelper.getVerifyAlisFields()).finish();
		result4Verify = result4Verify.orderBy(SalGrossProfitRptHelper.getVerifySortFields());

		LOG.info("以销售出库为基准整理核销记录结束");

		LOG.info("以销售出库整理暂估应收单记录开始");
		QFilter filter4Bus = SalGrossProfitRptHelper.getDateFilter(filterInfo, "bizdate",
				"ardate_startdate", "ardate_enddate");
		filter4Bus.and(new QFilter("billstatus", "=", "C"));
		filter4Bus.and(new QFilter("isfullinvoice", "=", Boolean.FALSE));
		DataSet busDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ar_busbill",
				SalGrossProfitRptHelper.getBusSelectors(), new QFilter[] { filter4Bus }, SalGrossProfitRptHelper.getBusSort());
		JoinDataSet join4Bus = prepareDataSet.join(busDataSet, JoinType.INNER);
		DataSet result4Bus = join4Bus.on("inventryid", "bussrcentryid").select(new String[] { "inventryid" },
				SalGrossProfitRptHelper.getBusAlisFields()).finish();
		result4Bus = result4Bus.orderBy(SalGrossProfitRptHelper.getBusSortFields());

		LOG.info("以销售出库整理暂估应收单记录结束");

		// 核心的一段抵扣逻辑
		if (result4Bus.copy().hasNext() && result4Verify.copy().hasNext()) {
			MidResultInfo midResult = new MidResultInfo(result4Bus.getRowMeta(), result4Verify.getRowMeta());

			Field[] fields4Verify = result4Verify.getRowMeta().getFields();
			for (Row verifyRow : result4Verify.copy()) {
				Long inventEntryID = verifyRow.getLong("inventryid");
				// Each row becomes a name-to-value map and is appended to the list for its
				// outbound entry, so each list follows the sort order applied above.
				Map<String, Object> verifyRowMap = new HashMap<>(fields4Verify.length);
				for (Field field : fields4Verify) {
					verifyRowMap.put(field.getName(), verifyRow.get(field.getName()));
				}
				List<Map<String, Object>> records = midResult.getVerifyRecords().computeIfAbsent(inventEntryID, key -> new ArrayList<>());
				records.add(verifyRowMap);
			}

			Field[] fields4Bus = result4Bus.getRowMeta().getFields();
			for (Row busRow : result4Bus.copy()) {
				Long inventEntryID = busRow.getLong("inventryid");
				Map<String, Object> busRowMap = new HashMap<>(fields4Bus.length);
				for (Field field : fields4Bus) {
					busRowMap.put(field.getName(), busRow.get(field.getName()));
				}
				List<Map<String, Object>> records = midResult.getBusRecords().computeIfAbsent(inventEntryID, key -> new ArrayList<>());
				records.add(busRowMap);
			}

			// Only the provisional receivable side is replaced by the matched result; the
			// verification rows are returned as queried.
			result4Bus = midResult.match(result4Bus);

			LOG.info("核心的一段抵扣逻辑结束");
		} else {
			LOG.info("提前返回了");
		}

		// Keeps the same layout as the other variants: provisional receivable rows at 0 and
		// verification rows at 1.
		return new DataSet[] { result4Bus, result4Verify };
	}

	/**
	 * 以销售出库为基准，left join 暂估应收单记录并汇总数量和金额
	 */
	@Override
	protected DataSet handldBusDataSet(DataSet totalResult, DataSet busDataSet) {
		// The left join keeps every total row, including entries with no provisional receivable
		// bill.
		JoinDataSet join4Bus = totalResult.join(busDataSet, JoinType.LEFT);
		DataSet result4Bus = join4Bus.on("inventryid", "bussrcentryid")
				.select(SalGrossProfitRptHelper.getBusGroupFields(), new String[] { "busqty", "busamount" }).finish();

		// Sums busqty and busamount per group, so several provisional bills for one entry become
		// one row.
		GroupbyDataSet groupby = result4Bus.groupBy(SalGrossProfitRptHelper.getBusGroupFields());
		groupby.sum("busqty");
		groupby.sum("busamount");
		totalResult = groupby.finish();

		return totalResult;
	}

	/**
	 * 以销售出库为基准
	 */
	@Override
	protected DataSet handldAmount(DataSet amountDataSet) {
		// The price spreads the unverified, uninvoiced share of the local amount plus the verified
		// and provisional amounts over baseqty. For example, exchangerate 1, amount 100, baseqty
		// 10, verbaseqty 4, busqty 2, localverifyamt 50 and busamount 30 give (10 × 4 + 50 + 30) /
		// 10 = 12, and the amount expression gives 100 × 4 / 10 = 40.
		String[] selector = SalGrossProfitRptHelper.getSelectFieldAddExclude(new String[] { "group", "unitcost", "actualcost",
				"(exchangerate * amount / baseqty * ( baseqty - verbaseqty - busqty ) + localverifyamt + busamount) / baseqty price",
				"amount*exchangerate*(baseqty - verbaseqty - busqty)/baseqty  amount", "localverifyamt", "busamount" }, "amount");
		amountDataSet = amountDataSet.select(selector);

		return amountDataSet;
	}
}
