/*
 * Builds gross profit rows from sales outbound entries in a fixed order. Subclasses first supply
 * the pending and verification datasets. Verification totals are then grouped per outbound entry
 * and left-joined onto the entries, and subclasses add the pending receivable data. Nulls in the
 * amount columns become 0, and subclasses finish the amounts last. handleDataSet drives this
 * sequence and calls each of the three abstract methods once.
 */
package kd.scmc.sm.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.sm.report.consts.SalProfitMidResultConst;

/**
 * 毛利销售报表后台类（普通数据集）：以销售出库分录为基准汇总核销记录，处理暂估应收，再整理金额。
 */
public abstract class AbstractSalCrossProfitLogic {

	private static final Log log = LogFactory.getLog(AbstractSalCrossProfitLogic.class);

	/**
	 * 金额整理前把空值置 0 的列（左关联未匹配的行为空）
	 */
	private static final String[] AMOUNT_FIELDS = { "unitcost", "actualcost", "adjustamt", "verbaseqty",
			"localverifyamt", "localverifyamtandtax", "busqty", "busamount" };

	/**
	 * @param prepareDataSet 销售出库分录（含物料分组、单位成本、成本与成本调整）
	 */
	public DataSet handleDataSet(DataSet prepareDataSet, FilterInfo filterInfo) {
		log.info("取得暂估未核销和核销记录开始");
		DataSet[] busAndVerifyDataSet = getBusAndVerifyDataSet(prepareDataSet, filterInfo);
		// The subclass must return an array with the pending set at index 0 and the verification
		// set at index 1.
		DataSet busDataSet = busAndVerifyDataSet[0];
		DataSet verifyDataSet = busAndVerifyDataSet[1];

		// 每个出库分录的核销数量与金额汇总为一行
		GroupbyDataSet groupby = verifyDataSet.groupBy(new String[] { "billentryid" });
		groupby.sum("verbaseqty");
		groupby.sum("localverifyamt");
		groupby.sum("localverifyamtandtax");
		DataSet totalResult = groupby.finish();

		// The left join keeps outbound entries that have no verification; their verification
		// quantity and amounts come back null, and the zero-filling step after the pending data
		// handles them.
		JoinDataSet join4Verify = prepareDataSet.join(totalResult, JoinType.LEFT);
		totalResult = join4Verify.on("inventryid", "billentryid")
				.select(SalGrossProfitRptHelper.getVerGroupFields(),
						new String[] { "verbaseqty", "localverifyamt", "localverifyamtandtax" })
				.finish();

		totalResult = handldBusDataSet(totalResult, busDataSet);

		List<String> fields = new ArrayList<>();
		fields.add(SalProfitMidResultConst.GROUP);
		for (String field : AMOUNT_FIELDS) {
			// Columns missing from the row layout are skipped, so a subclass may leave any of them
			// out without breaking the select.
			if (totalResult.getRowMeta().getFieldIndex(field, false) >= 0) {
				fields.add("(CASE " + field + " WHEN null THEN Cast(0 as BigDecimal) ELSE " + field + " END) " + field);
			}
		}
		DataSet amountDataSet = totalResult.select(SalGrossProfitRptHelper.getSelectFieldAdd(fields.toArray(new String[0])));
		return handldAmount(amountDataSet);
	}

	/**
	 * 暂估未核销记录（下标 0）与核销记录（下标 1）
	 */
	protected abstract DataSet[] getBusAndVerifyDataSet(DataSet prepareDataSet, FilterInfo filterInfo);

	/**
	 * 处理销售出库相关的暂估应收，结果含 busqty、busamount
	 */
	protected abstract DataSet handldBusDataSet(DataSet totalResult, DataSet busDataSet);

	protected abstract DataSet handldAmount(DataSet amountDataSet);
}
