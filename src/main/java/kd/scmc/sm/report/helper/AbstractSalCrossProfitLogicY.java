/*
 * Gross profit report logic on the DataSetX engine, holding the job session and search parameters
 * given to the constructor. handleDataSet runs beforeHandleDataSet and obtains one merged
 * estimated/verification set from the subclass. It left-joins that set to the prepared outbound
 * entries on entry id and passes the joined rows to handleAmount. adjustVerifyDataSet is a helper
 * for subclasses: it totals receivable bill amounts per outbound entry and links verification
 * records to those entries through revenue confirmation bills. It then stacks both as two tagged
 * calculation tracks, reduces them with SalGrossProfitAdjustFunction and removes the helper
 * columns.
 */
package kd.scmc.sm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitAdjustFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitGroupSetFunction;

/**
 * 毛利销售报表后台类，处理财务暂估未核销与核销记录数据。
 */
public abstract class AbstractSalCrossProfitLogicY {

	protected static final Log log = LogFactory
			.getLog(AbstractSalCrossProfitLogicY.class);


	protected static final List<String> addBusFieldNames =
			Arrays.asList("busqty", "busamount", "busamountandtax");

	protected static final List<String> CALC_FIELDS =
			Arrays.asList("price", "taxprice", "salamount", "taxsalamount", "unitgrossprofit", "salgrossprofit");

	protected JobSession verifySession;

	protected ReportQueryParam queryParam = new ReportQueryParam();

	protected Map<String, Object> searchParam;

	/**
	 * params must not be null, since it is read at once; a value under ReportQueryParam must be a
	 * ReportQueryParam, and it replaces the empty default.
	 */
	public AbstractSalCrossProfitLogicY(JobSession session, Map<String, Object> params) {
		verifySession = session;
		searchParam = params;
		if (searchParam.get("ReportQueryParam") != null) {
			queryParam = (ReportQueryParam) searchParam.get("ReportQueryParam");
		}
	}

	public DataSetX handleDataSet(List<Long> imIds, Set<Long> settleOrgIDs, DataSetX prepareDataSet,
			FilterInfo filterInfo) {

		prepareDataSet = beforeHandleDataSet(prepareDataSet);

		log.info("取得暂估未核销和核销记录开始");
		DataSetX busAndVerifyDataSet = getBusAndVerifyDataSet(imIds, settleOrgIDs, filterInfo);
		log.info("销售出库与核结果记录关联开始");
		// The left join keeps every prepared row; rows without a matching billentryid carry nulls
		// in all columns taken from the right side, and handleAmount receives them that way.
		JoinDataSetX join4Verify = prepareDataSet.leftJoin(busAndVerifyDataSet);
		DataSetX amountDataSet = join4Verify.on("inventryid", "billentryid").select(
				prepareDataSet.getRowMeta().getFieldNames(),
				busAndVerifyDataSet.getRowMeta().getFieldNames());

		amountDataSet = handleAmount(amountDataSet);
		log.info("销售出库与核结果记录关联结束");
		return amountDataSet;
	}

	/**
	 * Receivable columns in selector order: source outbound entry id, local amount, transaction
	 * amount and received amount, as getSelectField2_bollow fills them.
	 */
	private static final String[] ADJUSTALIAS = new String[] { "farentryid", "finlocalamt", "finamt", "finrecamt" };
	/**
	 * calctype holds "1" for verification rows and "2" for receivable rows, and grouptype holds
	 * the same number as a long.
	 */
	protected static final String[] CALCFIELD = new String[] { "calctype", "grouptype" };

	/**
	 * 按财务应收单金额调整核销记录；取消应收调整时直接返回传入的verifyDataSetX
	 */
	protected DataSetX adjustVerifyDataSet(DataSetX verifyDataSetX, List<Long> imIds, Set<Long> settleOrgIDs,FilterInfo filterInfo) {

		boolean isCancelArAdjust = false;
		if (searchParam.get("ReportQueryParam") != null) {
			ReportQueryParam queryParam = (ReportQueryParam) searchParam.get("ReportQueryParam");
			// Only the string "true" switches the adjustment off; a Boolean true or any other
			// value leaves it on.
			if (queryParam.getCustomParam().get("cancelaradjust") instanceof String && "true".equals(queryParam.getCustomParam().get("cancelaradjust"))) {
				isCancelArAdjust = true;
			}
		}

		// Either condition returns the verification records untouched and skips every query below.
		if (isCancelArAdjust || SalGrossProfitXQueryHelper.isNever(imIds)) {
			return verifyDataSetX;
		}

		QFilter arapFilter = new QFilter("org", "in", settleOrgIDs);

		//提前月份
		Date startDate = filterInfo.getDate("invdate_startdate");
		// Clears the time of day so the lookback counts from the start of that day.
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		// Lookback in months, 12 unless searchParam carries aheadmonth, which must then be an
		// Integer for the cast. With 3, the lower bound is three months before the start day, and
		// Calendar moves into the prior year when needed.
		int aheadmonth = 12;
		if (searchParam.get("aheadmonth") != null) {
			aheadmonth = (int) searchParam.get("aheadmonth");
		}
		log.info("aheadmonth===" + aheadmonth);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.MONTH, -aheadmonth);

		// Receivable bills are read only when dated on or after that bound, with billstatus C,
		// source type ar_finarbill, both written-off flags '0' and one fixed bill type.
		QFilter dateFilter = new QFilter("bizdate", ">=",calendar.getTime());
		QFilter billstatus = new QFilter("billstatus", "=","C");
		QFilter sourceFilter = new QFilter("sourcebilltype", "=","ar_finarbill");
		QFilter iswrittenoff = new QFilter("iswrittenoff", "=",  '0');
		iswrittenoff = iswrittenoff.and(new QFilter("hadwrittenoff", "=",  '0'));

		QFilter billtype = new QFilter("billtype", "=",  580986938819884032L);

		// The query below uses this combined filter, and its rows are then summed per farentryid,
		// so receivable lines of 60 and 40 for one outbound entry give finlocalamt 100.
		arapFilter.and(dateFilter).and(billstatus).and(iswrittenoff).and(sourceFilter).and(billtype);

		// 应收单源单分录ID（销售出库单分录ID）
		// 应收单分录金额（本位币）
		// 应收单分录金额
		// 应收单分录实收金额
		DataSet dataSetArFromAr = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ar_finarbill",
				getSelectField2_bollow(), arapFilter.toArray(), null);

		//按应收单源单分录汇总金额
		dataSetArFromAr = dataSetArFromAr.groupBy(new String[]{"farentryid"}).sum("finlocalamt").sum("finamt").sum("finrecamt").finish();


		//应收单获取分录键值
		Set<Long> arEntryIdSet = new HashSet<Long>();
		// Iterating a DataSet consumes it, so the ids are read from a copy and the summed set
		// stays usable for the join further down; null and non-positive ids are skipped.
		try(DataSet dataSetArFromArCopy = dataSetArFromAr.copy()){
			for (Row row : dataSetArFromArCopy) {
				if (row.getLong("farentryid") != null && row.getLong("farentryid") > 0) {
					arEntryIdSet.add(row.getLong("farentryid"));
				}
			}
		}

		// With no linked receivable entry there is nothing to adjust; the summed set is closed
		// here because it will not be joined.
		if (arEntryIdSet.size() == 0) {
			dataSetArFromAr.close();
			return verifyDataSetX;
		}

		List<String> revcfmbillSelectors = Arrays.asList("entry.id revcfmentryid", "entry.e_sourcebillentryid farentryid");

		QFilter revcfmbillSFilter = new QFilter("entry.e_sourcebillentryid", "in", arEntryIdSet);

		OrmInput revcfmInput = new OrmInput(this.getClass().getName(), "ar_revcfmbill", String.join(",", revcfmbillSelectors), revcfmbillSFilter.toArray());
		DataSetX revcfmbillDataSetX = verifySession.fromInput(new OrmInput[] { revcfmInput });

		// Each verification record gets the receivable entry id of the revenue confirmation entry
		// it verified; records with no such entry keep farentryid null.
		verifyDataSetX = verifyDataSetX.leftJoin(revcfmbillDataSetX).on("verifyentryid", "revcfmentryid").select(verifyDataSetX.getRowMeta().getFieldNames(), new String[]{"farentryid"});

		// Track 1 rows start with zero receivable amounts and the tag "1"/1L, matching the columns
		// that track 2 carries for the union.
		verifyDataSetX = verifyDataSetX.addFields(new Field[]{new Field(ADJUSTALIAS[1], DataType.BigDecimalType), new Field(ADJUSTALIAS[2], DataType.BigDecimalType), new Field(ADJUSTALIAS[3], DataType.BigDecimalType)}, new Object[] {BigDecimal.ZERO , BigDecimal.ZERO , BigDecimal.ZERO });
		verifyDataSetX = verifyDataSetX.addFields(new Field[]{new Field(CALCFIELD[0], DataType.StringType), new Field(CALCFIELD[1], DataType.LongType)}, new Object[] {"1" , 1L});

		//A、使用口径A计算核销数据
		verifyDataSetX = verifyDataSetX.map(new SalGrossProfitGroupSetFunction(verifyDataSetX.getRowMeta(), "1", ADJUSTALIAS[0]));

		//重新关联一次销售出库单与核销记录的字段，以便核销记录受应收单数值变化影响
		SalGrossProfitXQueryHelper queryVerifyAndBusExec = new SalGrossProfitXQueryHelper(verifySession);
		// The verification records are queried again here, since verifyDataSetX has already been
		// joined and mapped for track 1.
		DataSetX verifyDataSetY = queryVerifyAndBusExec.queryVerifyDataSet(null, new HashMap<>(), filterInfo);

		DataSetInput dataSetArFromArInput = new DataSetInput(dataSetArFromAr);
		DataSetX dataSetXArFromAr = verifySession.fromInput(dataSetArFromArInput);
		// The right join keeps every summed receivable row, matched or not, and takes farentryid
		// and the three amounts from the receivable side.
		DataSetX verifyDataSet_ar = verifyDataSetY.rightJoin(dataSetXArFromAr).on("verifyentryid", ADJUSTALIAS[0])
			.select(verifyDataSetY.getRowMeta().getFieldNames(), ADJUSTALIAS);
		// Track 2 rows are tagged "2"/2L; the map that follows uses track 1's row layout, which
		// both tracks must share for the union.
		verifyDataSet_ar = verifyDataSet_ar.addFields(new Field[]{new Field(CALCFIELD[0], DataType.StringType), new Field(CALCFIELD[1], DataType.LongType)}, new Object[] {"2" , 2L});

		//B、使用口径B计算应收单数值
		verifyDataSet_ar = verifyDataSet_ar.map(new SalGrossProfitGroupSetFunction(verifyDataSetX.getRowMeta(), "2", ADJUSTALIAS[0]));

		verifyDataSetX = verifyDataSetX.union(verifyDataSet_ar);
		// Within each receivable entry, track 1 rows sort before track 2 rows, each by createtime,
		// before grouping for SalGrossProfitAdjustFunction.
		verifyDataSetX = verifyDataSetX.orderBy(new String[] {"farentryid", "calctype", "createtime"});

		Grouper groupby = verifyDataSetX.groupBy(new String[] { "grouptype" });
		verifyDataSetX =groupby.reduceGroup(new SalGrossProfitAdjustFunction(verifyDataSetX.getRowMeta(), ADJUSTALIAS[0]));

		String[] mergedArray = new String[ADJUSTALIAS.length + CALCFIELD.length];

		System.arraycopy(ADJUSTALIAS, 0, mergedArray, 0, ADJUSTALIAS.length);
		System.arraycopy(CALCFIELD, 0, mergedArray, ADJUSTALIAS.length, CALCFIELD.length);
		// Drops the four receivable columns and the two tag columns that this method added, after
		// the adjustment has used them.
		verifyDataSetX = verifyDataSetX.removeFields(mergedArray);
		return verifyDataSetX;
	}

	/**
	 * Must yield a billentryid column for the join in handleDataSet; all of its columns are
	 * appended to the prepared rows.
	 */
	protected abstract DataSetX getBusAndVerifyDataSet(List<Long> imIds, Set<Long> settleOrgIDs, FilterInfo filterInfo);

	protected abstract DataSetX handleAmount(DataSetX amountDataSet);

	/**
	 * Runs first in handleDataSet, and its result replaces the prepared set for the join.
	 */
	protected abstract DataSetX beforeHandleDataSet(DataSetX prepareDataSet);


	/**
	 * Yields "entry.e_srcentryid as farentryid,entry.e_localamt as finlocalamt,entry.e_amount as
	 * finamt,entry.e_recamount as finrecamt" for the ar_finarbill query.
	 */
	private String getSelectField2_bollow() {
		List<String> selectorSet = new ArrayList<String>();
		selectorSet.add("entry.e_srcentryid as " + ADJUSTALIAS[0]);
		selectorSet.add("entry.e_localamt as " + ADJUSTALIAS[1]);
		selectorSet.add("entry.e_amount as " + ADJUSTALIAS[2]);
		selectorSet.add("entry.e_recamount as " + ADJUSTALIAS[3]);

		return String.join(",", selectorSet);
	}

}
