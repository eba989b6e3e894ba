/*
 * Produces the sales gross profit report from sales outbound bills in the chosen invoice date
 * range. queryResult finds the bill IDs and then either computes the report inline or starts a
 * background task. For large ranges, long spans or bills with many entries it only tunes the batch
 * size and returns an empty result. The inline path joins outbound entries with material groups,
 * costs and cost adjustments, runs DeductLogicY or CommonLogicY, then groups, sums and appends a
 * total row. buildTotalResult4Task re-aggregates a task's stored mid results, and
 * searchProfit_improve returns an uncommitted DataSetX on a caller-supplied session; every AlgoX
 * session here registers its output, commits, and only then reads.
 */
package kd.scmc.sm.report;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.consts.SalGrossProfitRptConst;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.consts.SalProfitMidResultConst;
import kd.scmc.sm.report.function.SumReduceGroupFunction;
import kd.scmc.sm.report.helper.CommonLogicY;
import kd.scmc.sm.report.helper.DeductLogicY;
import kd.scmc.sm.report.helper.SalGrossProfitRptHelper;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;
import kd.scmc.sm.report.pojo.DivideBatchInfo;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitCalUnitFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitSumRowFunction;
import kd.scmc.sm.report.salgrossprofit.SalRowSumPlan;
import kd.scmc.sm.report.salgrossprofit.SalRptAddSumRowFunc;
import kd.scmc.sm.report.thread.SalGrossProfitRptTaskRunnable;
import kd.scmc.sm.report.tpl.AbstractSalRptTaskQuery;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售毛利表查询
 */
@SdkDeprecated
public class SalGrossProfitRptXQuery extends AbstractSalRptTaskQuery {

	/**
	 * Shared by the static and instance methods; it records batch sizes, heap figures and which
	 * branch a query took.
	 */
	private static final Log log = LogFactory.getLog(SalGrossProfitRptXQuery.class);

	@Override
	public String getMidResultEntity() {
		// The same entity is read back by buildTotalResult4Task and by the empty-result query in
		// searchTotolProfit, so these names must stay in step.
		return "sm_salprofitmidresult";
	}

	@Override
	public String getReportView() {
		return "sm_salgrossprofitrpt";
	}

	/**
	 * 获取selector
	 */
	@Override
	public String getResultSelector() {
		// buildTotalResult4Task and the empty-result query in searchTotolProfit read with this
		// same selector, so all three return the same columns.
		return SalGrossProfitRptHelper.getResultSelector();
	}

	/**
	 * 获取排序字段
	 * @param queryParam
	 * @return
	 */
	@Override
	public String getResultSort(ReportQueryParam queryParam) {
		/*
		 * 有material排序物料
		 * 没有material，无排序字段
		 */
		String orderBy = "";
		// groupby is a comma-separated string, as getGroupByProps splits it, and the check is a
		// plain substring match. For example, "org,material" sorts by material. A null filter or a
		// null groupby gives an empty string, which means no sort.
		if ((queryParam.getFilter() != null) && (queryParam.getFilter().getValue("groupby") != null)
				&& queryParam.getFilter().getValue("groupby").toString().contains("material")) {
			orderBy = "material";
		}
		return orderBy;
	}

	/**
	 * 检索条件
	 */
	@Override
	protected List<String> getConditionKey(ReportQueryParam queryParam) {
		// Only the exact string "1" selects the entry settlement org key. A null or any other
		// radiogroup value falls to the business org key, and the keys added after the branch are
		// the same in both modes.
		FilterInfo filterInfo = queryParam.getFilter();
		List<String> conditionKeys = new ArrayList<>(16);
		if ("1".equals(filterInfo.getString("radiogroup"))) {
			// 按分录结算组织
			conditionKeys.add("entrysettleorg_f");
		} else {
			// 按业务组织
			conditionKeys.add("bizorg_f");
		}
		conditionKeys.add("invdate_startdate");
		conditionKeys.add("invdate_enddate");
		conditionKeys.add("ardate_startdate");
		conditionKeys.add("ardate_enddate");
		conditionKeys.add("biztype_f");
		conditionKeys.add("material_f");
		conditionKeys.add("customer_f");
		conditionKeys.add("bizoperator_f");
		conditionKeys.add("matstandard");
		conditionKeys.add("matroup");
		conditionKeys.add("isinclude");
		conditionKeys.add("groupby");
		return conditionKeys;
	}

	@Override
	public String getTaskRunningClass() {
		return "kd.scmc.sm.report.thread.SalGrossProfitRptTaskRunnable";
	}

	/**
	 * 重写父类，按参数设置setUseSQL及出库单ID列表
	 */
	@Override
	public SalGrossProfitRptTaskRunnable initRunnable(ReportQueryParam queryParam, DynamicObject reportTask,
			Object argObj) {

		// The cast holds only if the parent builds an instance of the class named by
		// getTaskRunningClass; if those two drift apart, this line throws ClassCastException.
		SalGrossProfitRptTaskRunnable taskRunnable = (SalGrossProfitRptTaskRunnable) super.initRunnable(queryParam,
				reportTask, argObj);
		/**
		 * 前端传递isUseSQL参数true，则使用SQL取数能力计算销售成本，false，则使用现有的手工计算的方式
		 */
		Object isUseSQL = queryParam.getCustomParam().get("isUseSQL");
		// Only the String "true" switches SQL costing on. A Boolean TRUE or any other value leaves
		// the runnable's default unchanged.
		if (isUseSQL != null && "true".equals(isUseSQL)) {
			taskRunnable.setUseSQL(true);
		}
		/**
		 * 传入出库单ID列表时设置给任务
		 */
		if (argObj != null) {
			// A non-null argObj is cast unchecked to List<Long>. queryResult passes the full ID
			// list only on its multi-batch branch and passes null elsewhere.
			taskRunnable.setSaloutIdList((List<Long>) argObj);
		}

		return taskRunnable;
	}

	/**
	 * 查询结果
	 */
	@Override
	public DataSet queryResult(ReportQueryParam queryParam, Object arg) throws Throwable {
		FilterInfo filterInfo = queryParam.getFilter();
		// A missing or zero batchnum becomes the sentinel 9999999999999. In effect this means "no
		// limit", and forecastBatchNumber recognises this exact value to substitute its own
		// heap-based size.
		Long batchNum = filterInfo.getLong("batchnum");
		if ((batchNum == null) || (Long.valueOf("0").equals(batchNum))) {
			batchNum = Long.valueOf("9999999999999");
		}
		// 分批大小
		log.info("batchNumber init ==" + batchNum);
		Date startDate = filterInfo.getDate("invdate_startdate");
		Date endDate = filterInfo.getDate("invdate_enddate");
		// The end date is read in the JVM default zone, so the one-month boundary that follows
		// depends on the server time zone.
		Instant instant = endDate.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		// compareDate is the end date minus one calendar month, and the start is compared against
		// it at local midnight. A span longer than that sends the query to a background task
		// without reading any bills, and the caller gets an empty result.
		LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		// 结束时间日期前一个月
		LocalDate compareDate = localDateTime.toLocalDate().minusMonths(1L);
		// 如果startDate日期在前一个月日期之前即检索时间跨度大于一个月
		if (startDate.before(java.sql.Date.valueOf(compareDate))) {
			// 跨期时生成后台任务
			log.info("SalGrossProfitRptXQuery search has more periods");
			// 动态计算分批大小
			calibraBatchNum(queryParam, batchNum);
			// 生成后台任务
			excuteTask(queryParam, null);
			// 返回空临时数据
			return getEmptyResult();
		}
		// 使用出库主表上的出库日期biztime字段作为过滤条件
		QFilter[] dateFilters = SalGrossProfitRptHelper.getDateFilters(filterInfo, "biztime",
				"invdate_startdate", "invdate_enddate");
		// The return value of or is discarded, so the combining relies on or extending
		// dateFilters[0] itself. The helper must also return at least one filter, or the index 0
		// access fails.
		QFilter dateAllFilter = dateFilters[0];
		for (int i = 1; i < dateFilters.length; i++) {
			dateAllFilter.or(dateFilters[i]);
		}
		// 查询出库单ID，使用set去重
		List<Long> saloutIdList = searchSaloutList(queryParam, dateAllFilter);
		// This size counts distinct bill IDs, not entries, and it is the value compared with
		// batchNum below.
		log.info("SalGrossProfitRptXQuery search saloutIdList estimate size=" + saloutIdList.size());
		log.info("go batchNumber==" + batchNum);
		// 当没有数据时，直接返回空数据
		if (saloutIdList.size() == 0) {
			log.info("saloutIdList has not records");
			// No bills in range returns the empty dataset directly, and no background task is
			// created.
			return getEmptyResult();
		}
		// 当出库单的数量小于等于分批大小，直接查询返回数据
		if (saloutIdList.size() <= batchNum) {
			// The list fits in one batch, but analysisData may still push the work to a background
			// task when sampling shows too many entries per bill.
			log.info("goto direct search");
			log.info("saloutIdList.size =" + saloutIdList.size());
			// If the forecast asks for a task, that task is started with a null argument, unlike
			// the multi-batch branch, which hands over the ID list.
			boolean returnForecast = analysisData(queryParam, saloutIdList);
			if (returnForecast) {
				log.info("goto forecast result");
				// 动态计算分批大小
				calibraBatchNum(queryParam, batchNum);
				// 生成后台任务
				excuteTask(queryParam, null);
				// 返回空临时数据
				return getEmptyResult();
			} else {
				log.info("saloutIdList has only one batch");
				// isPart=false makes buildResult fill missing amount fields, compute percentages,
				// sort, and append the total row.
				DataSet result = searchTotolProfit(queryParam, saloutIdList, false);
				return result;
			}
		} else {
			// 跨批次流程
			log.info("saloutIdList has only > one batch");
			// 动态计算分批大小
			calibraBatchNum(queryParam, batchNum);
			// The full ID list becomes argObj, which initRunnable stores on the runnable through
			// setSaloutIdList.
			excuteTask(queryParam, saloutIdList);
			return getEmptyResult();
		}
	}

	/**
	 * 在指定的时间范围内查询所有销售出库单的ID集合
	 *
	 * @param queryParam
	 * @param dateFilter 出库日期过滤filter
	 * @return List<Long> 出库单的ID集合
	 */
	public static List<Long> searchSaloutList(ReportQueryParam queryParam, QFilter dateFilter) {
		// The session lives only inside this method. The output must be registered before commit,
		// and readDataSet works only after commit succeeds.
		JobSession salOutBillSession = AlgoX.createSession("SalGrossProfitSalOutQuery");
		SalGrossProfitXQueryHelper querysalOutExec = new SalGrossProfitXQueryHelper(salOutBillSession);
		DataSetX saloutDataSetX = querysalOutExec.querySalOutDataSet(queryParam, dateFilter);
		DataSetOutput saloutBillOutPut = new DataSetOutput(saloutDataSetX.getRowMeta());
		String saloutBillOutPutID = saloutBillOutPut.getId();
		saloutDataSetX.output(saloutBillOutPut);
		// 获取数据,不要忘记了commit
		try {
			// commit blocks for up to an hour; the catch only rethrows, so a timeout or failure
			// reaches the caller unchanged.
			salOutBillSession.commit(3600, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw e;
		}
		Set<Long> saloutIdList = new HashSet<>();
		// The query can yield one row per entry, so a bill ID may repeat; the HashSet keeps one
		// copy of each. The returned list follows the set's iteration order, and
		// try-with-resources closes the dataset.
		try (DataSet saloutDataSet = salOutBillSession.readDataSet(saloutBillOutPutID).orderBy(new String[] { "org", "biztime" })) {
			for (Row row : saloutDataSet) {
				Long saloutBillID = row.getLong("id");
				saloutIdList.add(saloutBillID);
			}
		}
		return new ArrayList<>(saloutIdList);
	}

	/**
	 * 汇总计算总的毛利
	 *
	 * @param queryParam
	 * @param saloutIdList
	 * @param isPart
	 * @return
	 * @throws Exception
	 */
	public static DataSet searchTotolProfit(ReportQueryParam queryParam, List<Long> saloutIdList, boolean isPart)
			throws Exception {
		log.info("saloutbill estimate size ===" + saloutIdList.size());

		// 连接物料数据
		JobSession salOutFullSession = AlgoX.createSession("SalGrossProfitRptXQuery");
		// This session is not committed here. Its lazy join chain and the session itself travel
		// through DivideBatchInfo to searchProfitRecs, which adds the cost steps and commits it
		// there.
		SalGrossProfitXQueryHelper queryMaterialExec = new SalGrossProfitXQueryHelper(salOutFullSession);
		DataSetX saloutEntryDataSetX = queryMaterialExec.querySalOutEntryDataSet(queryParam, saloutIdList);
		DataSetX saloutJoinMaterialDataSetX;
		// For the extreme source with kit sales, every entry gets a constant group 0 instead of
		// the material-group join. All other cases join on material and add the group column to
		// the selected fields.
		if (SalGrossProfitXQueryHelper.isFromExtreme(queryParam)) {
			if (KitSalesHelper.isKitSale()) {
				// 单独计算套件的情况，把物料分组字段置为0
				saloutJoinMaterialDataSetX = saloutEntryDataSetX.addFields(
						new Field[] {
								new Field("group", DataType.LongType) },
						new Object[] { 0L });
			} else {
				DataSetX materialGroupX = queryMaterialExec.queryMaterialGroup(queryParam);
				saloutJoinMaterialDataSetX = saloutEntryDataSetX.join(materialGroupX).on("material", "material")
						.select(SalGrossProfitRptHelper.getSelectFieldAdd(),
								new String[] { "group" });
			}
		} else {
			DataSetX materialGroupX = queryMaterialExec.queryMaterialGroup(queryParam);
			saloutJoinMaterialDataSetX = saloutEntryDataSetX.join(materialGroupX).on("material", "material")
					.select(SalGrossProfitRptHelper.getSelectFieldAdd(),
							new String[] { "group" });
		}

		JobSession salOutSession = AlgoX.createSession("SalGrossProfitRptXQuery_2");
		SalGrossProfitXQueryHelper querySaloutExec = new SalGrossProfitXQueryHelper(salOutSession);
		// A second, separate session is committed at once, because the bill IDs and their orgs
		// must be known before the cost query can be built.
		DataSetX saloutEntrySimpleDataSetX = querySaloutExec.querySalOutEntrySimpleDataSet(queryParam, saloutIdList);
		// 获取数据,不要忘记了commit
		DataSetOutput output = new DataSetOutput(saloutEntrySimpleDataSetX.getRowMeta());
		String outPutId = output.getId();
		saloutEntrySimpleDataSetX.output(output);

		try {
			salOutSession.commit(3600, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw e;
		}
		// 获取数据,不要忘记了commit
		try (DataSet saloutSimpleDataSet = salOutSession.readDataSet(outPutId)) {
			DivideBatchInfo singleBatchInfo = new DivideBatchInfo(saloutSimpleDataSet.getRowMeta());

			int count = 0;
			// Each row is one entry, so count counts entries while imIds counts distinct bills.
			// For example, two entries of bill 7 under org 100 give count 2, imIds {7} and
			// orgToIDs {100:{7}}.
			for (Row row : saloutSimpleDataSet) {
				Long imId = row.getLong("id");
				singleBatchInfo.getImIds().add(imId);
				count++;
				Long settleOrg = row.getLong("org");
				Set<Long> idInOrgs = singleBatchInfo.getOrgToIDs().computeIfAbsent(settleOrg,
						key -> new HashSet<>());
				idInOrgs.add(imId);
			}
			singleBatchInfo.setSalOutFullDataSet(saloutJoinMaterialDataSetX);
			singleBatchInfo.setSalOutFullSession(salOutFullSession);

			// When no entries are found, a query with the always-false filter 1=-1 returns an
			// empty dataset that still has the result columns. salOutFullSession is left
			// uncommitted in that case.
			if (count == 0) {
				log.info("searchTotolProfit search saloutJoinMaterial has not records");
				return QueryServiceHelper.queryDataSet("AbstractSalReportXQuery",
						"sm_salprofitmidresult", SalGrossProfitRptHelper.getResultSelector(),
						new QFilter[] { QFilter.of("1=-1") }, null);
			}
			// The first figure is distinct bills and the second is entry rows, so the two usually
			// differ.
			log.info("searchTotolProfit saloutbill size ===" + singleBatchInfo.getImIds().size());
			log.info("searchTotolProfit saloutbillentry size ===" + count);
			return searchProfitRecs(queryParam, singleBatchInfo, isPart);
		}
	}

	/**
	 * 首先计算成本，然后根据成本生成中间结果
	 *
	 * @param queryParam
	 * @param singleBatchInfo 出库添加了物料分类的数据
	 * @return
	 * @throws Exception
	 */
	public static DataSet searchProfitRecs(ReportQueryParam queryParam, DivideBatchInfo singleBatchInfo, boolean isPart)
			throws Exception {
		// This method consumes the DivideBatchInfo filled by searchTotolProfit. Its settlement-org
		// keys limit both the cost query and the adjustment query.
		DataSetX saloutJoinMaterialDataSet = singleBatchInfo.getSalOutFullDataSet();

		Set<Long> imIDSet = singleBatchInfo.getImIds();
		List<Long> imList = new ArrayList<>(imIDSet);
		log.info("singleBatch's imIds size ===" + imList.size());
		// 结算组织对应的出库单ID
		Map<Long, Set<Long>> orgToIDs = singleBatchInfo.getOrgToIDs();
		log.info("singleBatch's orgToIDs size ===" + orgToIDs.size());

		// 查询成本
		JobSession costSession = singleBatchInfo.getSalOutFullSession();
		SalGrossProfitXQueryHelper queryCostExec = new SalGrossProfitXQueryHelper(costSession);
		// The cost steps are added to the same session as the outbound join, so one commit further
		// down runs the whole chain.
		DataSetX costDataSetX = queryCostExec.queryCostDataSet_improve(queryParam, imList, orgToIDs.keySet());

		boolean isCancelCostAdjust = false;
		// Only the String "true" cancels adjustments. In that case a zero adjustamt column is
		// added so later steps still find the field.
		if (((queryParam.getCustomParam().get("cancelcostadjust") instanceof String))
				&& "true".equals((queryParam.getCustomParam().get("cancelcostadjust")))) {
			isCancelCostAdjust = true;
		}
		if (isCancelCostAdjust) {
			Field adjustField = new Field("adjustamt", DataType.BigDecimalType, false);
			Field[] adjustFields = { adjustField };
			Object[] adjustamts = { BigDecimal.ZERO };
			costDataSetX = costDataSetX.addFields(adjustFields, adjustamts);
		} else {
			// 查询成本调整值
			DataSetX costAdjustDataSetX = queryCostExec.queryCostAdjustDataSet(queryParam, orgToIDs.keySet(),
					new HashMap<>(8));
			// Otherwise a left join keeps cost rows that have no adjustment, matching
			// costrecordentryid to srcentryid and keeping the columns of both sides.
			costDataSetX = costDataSetX.leftJoin(costAdjustDataSetX)
					.on("costrecordentryid", "srcentryid")
					.select(costDataSetX.getRowMeta().getFieldNames(), costAdjustDataSetX.getRowMeta().getFieldNames());
		}

		// 提前调整期间数，参数值应该为数字，非数字无效，默认使用12
		int aheadMonth = 12;
		// Only String values are parsed. "6" gives 6, "abc" logs and keeps 12, and a non-String
		// value such as an Integer is ignored.
		if ((queryParam.getCustomParam().get("aheadmonth") instanceof String)) {
			try {
				aheadMonth = Integer.parseInt(queryParam.getCustomParam().get("aheadmonth").toString());
			} catch (Exception e) {
				log.info("aheadmonth is not number");
			}
		}
		// This map, together with the session, is the whole input handed to the logic class
		// constructors below.
		Map<String, Object> param = new HashMap<>();
		param.put("ReportQueryParam", queryParam);
		param.put("aheadmonth", aheadMonth);
		param.put("costdatasetx", costDataSetX);
		log.info("aheadMonth===" + aheadMonth);
		DataSetX resultX;
		log.info("exceute newlogic");
		// A copy of the org keys is taken because the source map is cleared after the commit.
		Set<Long> settleOrgIds = new HashSet<>(singleBatchInfo.getOrgToIDs().keySet());
		// isinclude chooses DeductLogicY when true and CommonLogicY otherwise. Both take the same
		// arguments and return a lazy DataSetX.
		if (queryParam.getFilter().getBoolean("isinclude")) {
			DeductLogicY logicY = new DeductLogicY(costSession, param);
			resultX = logicY.handleDataSet(imList, settleOrgIds, saloutJoinMaterialDataSet, queryParam.getFilter());
		} else {
			CommonLogicY logicY = new CommonLogicY(costSession, param);
			resultX = logicY.handleDataSet(imList, settleOrgIds, saloutJoinMaterialDataSet, queryParam.getFilter());
		}

		// Registering the output and committing runs the whole lazy chain on costSession, and the
		// result can be read only after that.
		DataSetOutput saloutAndCostOutput = new DataSetOutput(resultX.getRowMeta());
		String resultXOutPutId = saloutAndCostOutput.getId();
		resultX.output(saloutAndCostOutput);

		try {
			costSession.commit(3600, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw e;
		}

		// The ID sets and the per-org sets are emptied after the read, so the DivideBatchInfo
		// cannot be reused for another run.
		DataSet result = costSession.readDataSet(resultXOutPutId);
		// 释放掉对象
		imList.clear();
		imIDSet.clear();
		singleBatchInfo.getOrgToIDs().forEach((key, value) -> value.clear());
		singleBatchInfo.getOrgToIDs().clear();
		// isGroup为false时返回结果不聚合
		if ((queryParam.getCustomParam().get(SalProfitKeyConst.ISGROUP) != null)
				&& !(Boolean) (queryParam.getCustomParam().get(SalProfitKeyConst.ISGROUP))) {
			return result;
		}
		return buildResult(queryParam, result, isPart);
	}

	/**
	 * @param queryParam
	 * @param result
	 * @param isPart     是否是部分计算
	 * @return
	 */
	private static DataSet buildResult(ReportQueryParam queryParam, DataSet result, boolean isPart) {
		// The committed result is fed into a fresh session, because grouping and the total-row
		// steps need a new DataSetX chain.
		log.info("构建展示字段开始");
		DataSetInput dataSetInput = new DataSetInput(result);
		JobSession buildSession = AlgoX.createSession("SalGrossProfitRptXQFinal");
		DataSetX resultX = buildSession.fromInput(dataSetInput);
		log.info("查询展示字段0");
		// 按照界面传递过来的分组条件进行分组
		List<String> props = getGroupByProps(queryParam.getFilter(), false);
		Grouper groupby = resultX.groupBy(props.toArray(new String[props.size()]));
		Field[] allFields = resultX.getRowMeta().getFields();
		List<String> sumFields = SalGrossProfitRptHelper.getSumFields();

		// The target layout puts the keys first and then the sums. For example, 4 keys and 3 sum
		// fields give indexKeyTarget [0,1,2,3] and indexSumTarget [4,5,6].
		int[] indexKeyTarget = new int[props.size()];
		for (int i = 0; i < indexKeyTarget.length; i++) {
			indexKeyTarget[i] = i;
		}
		int[] indexSumTarget = new int[sumFields.size()];
		for (int i = 0; i < indexSumTarget.length; i++) {
			indexSumTarget[i] = i + indexKeyTarget.length;
		}
		// Source positions are looked up by name. A name that is not in the row meta leaves its
		// slot at the default 0.
		int[] indexKeySource = new int[props.size()];
		for (int i = 0; i < props.size(); i++) {
			for (int j = 0; j < allFields.length; j++) {
				if ((props.get(i)).equals((allFields[j]).getName())) {
					indexKeySource[i] = j;
					break;
				}
			}
		}
		int[] indexSumSource = new int[sumFields.size()];
		for (int i = 0; i < sumFields.size(); i++) {
			for (int j = 0; j < allFields.length; j++) {
				if ((sumFields.get(i)).equals((allFields[j]).getName())) {
					indexSumSource[i] = j;
					break;
				}
			}
		}

		// The output row meta holds the keys followed by the sum fields, in that order, and names
		// absent from the input are left out.
		List<String> sumAllFieldNames = new ArrayList<>();
		sumAllFieldNames.addAll(props);
		sumAllFieldNames.addAll(sumFields);
		List<Field> sumAllFields = new ArrayList<>();
		for (int i = 0; i < sumAllFieldNames.size(); i++) {
			for (int j = 0; j < allFields.length; j++) {
				if ((sumAllFieldNames.get(i)).equals((allFields[j]).getName())) {
					sumAllFields.add(allFields[j]);
					break;
				}
			}
		}
		RowMeta sumRowMeta = new RowMeta(sumAllFields.toArray(new Field[sumAllFields.size()]));
		resultX = groupby.reduceGroup(new SumReduceGroupFunction(sumRowMeta, indexKeyTarget, indexSumTarget,
				indexKeySource, indexSumSource));

		// 对没有返回的字段补齐
		if (!isPart) {
			/*
			 *  补齐应该补的字段
			 */
			RowMeta rowMeta = resultX.getRowMeta();
			List<Field> replenish_fields = new ArrayList<>();
			List<BigDecimal> replenish_values = new ArrayList<>();

			SalProfitMidResultConst.REPLENISH_FIELDS.forEach(f -> {
				if (!SalGrossProfitXQueryHelper.isExistField(f, rowMeta)) {
					Field field = new Field(f, DataType.BigDecimalType, false);
					replenish_fields.add(field);
					replenish_values.add(BigDecimal.ZERO);
				}
			});
			if (replenish_fields.size() > 0) {
				// The array is sized from replenish_values, which always grows in step with
				// replenish_fields.
				resultX = resultX.addFields(replenish_fields.toArray(new Field[replenish_values.size()]),
						replenish_values.toArray());
			}
			// 基数，金额百分比的处理
			resultX = resultX.map(new SalGrossProfitCalUnitFunction());

			// 按照物料，排序
			if ((queryParam.getFilter() != null) && (queryParam.getFilter().getValue("groupby") != null)
					&& queryParam.getFilter().getValue("groupby").toString().contains("material")) {
				log.info("查询展示字段");
				resultX = resultX.orderBy(new String[] { "material" });
			}

			// 添加行类型字段
			resultX = resultX.addFields(new Field[] { new Field("linetype", DataType.StringType) }, new Object[] { "" });
			// linetype is added empty before the sum plan is built, so the sum-row function sees
			// it in the row meta. The label is localized, and the plan takes the same sum fields
			// used for grouping.
			String text = ResManager.loadKDString("总计行", "AbstractSalRptTaskQuery_0", "scmc-sm-report");
			// 行结构信息
			SalRowSumPlan rowSumPlan = new SalRowSumPlan(text, null, sumFields);

			// 最后一行添加汇总行并添加linetype
			SalRptAddSumRowFunc sumFunc = new SalRptAddSumRowFunc(resultX.getRowMeta(), rowSumPlan);
			// reduceGroup runs over the whole dataset with no grouping keys, so the function sees
			// every row and can append the single total row at the end.
			resultX = resultX.reduceGroup(sumFunc);
			// The index is read after the total row is added, because that step returns a new row
			// meta.
			int typeIdx = resultX.getRowMeta().getFieldIndex("linetype", false);
			resultX = resultX.map(new SalGrossProfitSumRowFunction(typeIdx));
		}

		// As elsewhere, the output is registered first, then the session is committed, and only
		// then is the result read.
		DataSetOutput resultOutput = new DataSetOutput(resultX.getRowMeta());
		String resultOutputId = resultOutput.getId();
		resultX.output(resultOutput);

		try {
			buildSession.commit(3600, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw e;
		}
		result = buildSession.readDataSet(resultOutputId);

		return result;
	}

	/**
	 * 汇总后台任务的中间结果并构建展示数据
	 *
	 * @return
	 */
	public static DataSet buildTotalResult4Task(Long reportTaskID, ReportQueryParam queryParam) {

		// Reads every mid-result row stored under this report task and groups rows with equal keys
		// into one summed row. The same fill, percentage and material-sort steps as buildResult
		// follow, but no linetype or total row is added.
		JobSession midResultSession = AlgoX.createSession("SalGrossProfitRptXQuery");
		OrmInput midResultInput = new OrmInput("SalGrossProfitRptXQuery",
				"sm_salprofitmidresult", SalGrossProfitRptHelper.getResultSelector(),
				new QFilter[] { new QFilter("reporttask", "=", reportTaskID) });
		DataSetX midResultX = midResultSession.fromInput(midResultInput);

		// isCanExpand=false fixes org, baseunit and currency as the leading keys, the same choice
		// buildResult makes.
		List<String> props = getGroupByProps(queryParam.getFilter(), false);
		List<String> sumFields = SalGrossProfitRptHelper.getSumFields();

		// 重新分组汇总
		midResultX = SalGrossProfitRptXQuery.sum(midResultX, props, sumFields);

		/*
		 *  补齐应该补的字段
		 */
		RowMeta rowMeta = midResultX.getRowMeta();
		List<Field> replenish_fields = new ArrayList<>();
		List<BigDecimal> replenish_values = new ArrayList<>();

		SalProfitMidResultConst.REPLENISH_FIELDS.forEach(f -> {
			if (!SalGrossProfitXQueryHelper.isExistField(f, rowMeta)) {
				Field field = new Field(f, DataType.BigDecimalType, false);
				replenish_fields.add(field);
				replenish_values.add(BigDecimal.ZERO);
			}
		});
		if (replenish_fields.size() > 0) {
			midResultX = midResultX.addFields(replenish_fields.toArray(new Field[replenish_values.size()]),
					replenish_values.toArray());
		}
		// 基数，金额百分比的处理
		midResultX = midResultX.map(new SalGrossProfitCalUnitFunction());

		// 按照物料，排序
		if ((queryParam.getFilter() != null) && (queryParam.getFilter().getValue("groupby") != null)
				&& queryParam.getFilter().getValue("groupby").toString().contains("material")) {
			log.info("查询展示字段");
			midResultX = midResultX.orderBy(new String[] { "material" });
		}

		DataSetOutput resultOutput = new DataSetOutput(midResultX.getRowMeta());
		String resultOutputId = resultOutput.getId();
		midResultX.output(resultOutput);

		try {
			midResultSession.commit(3600, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw e;
		}
		DataSet result = midResultSession.readDataSet(resultOutputId);
		log.info("构建展示字段结束");
		return result;
	}

	/**
	 * 按分组字段对求和字段进行汇总
	 *
	 * @param midResultX
	 * @param props
	 * @param sumFields
	 * @return
	 */
	public static DataSetX sum(DataSetX midResultX, List<String> props, List<String> sumFields) {

		// Does the same index-building and reduceGroup as buildResult, but returns the lazy
		// DataSetX uncommitted for the caller to extend.
		Grouper groupby = midResultX.groupBy(props.toArray(new String[props.size()]));
		Field[] allFields = midResultX.getRowMeta().getFields();

		// The index arrays follow the layout described in buildResult: keys first, then sums, with
		// source slots found by field name.
		int[] indexKeyTarget = new int[props.size()];
		for (int i = 0; i < indexKeyTarget.length; i++) {
			indexKeyTarget[i] = i;
		}
		int[] indexSumTarget = new int[sumFields.size()];
		for (int i = 0; i < indexSumTarget.length; i++) {
			indexSumTarget[i] = i + indexKeyTarget.length;
		}
		int[] indexKeySource = new int[props.size()];
		for (int i = 0; i < props.size(); i++) {
			for (int j = 0; j < allFields.length; j++) {
				if ((props.get(i)).equals((allFields[j]).getName())) {
					indexKeySource[i] = j;
					break;
				}
			}
		}
		int[] indexSumSource = new int[sumFields.size()];
		for (int i = 0; i < sumFields.size(); i++) {
			for (int j = 0; j < allFields.length; j++) {
				if ((sumFields.get(i)).equals((allFields[j]).getName())) {
					indexSumSource[i] = j;
					break;
				}
			}
		}

		List<String> sumAllFieldNames = new ArrayList<>();
		sumAllFieldNames.addAll(props);
		sumAllFieldNames.addAll(sumFields);
		List<Field> sumAllFields = new ArrayList<>();
		for (int i = 0; i < sumAllFieldNames.size(); i++) {
			for (int j = 0; j < allFields.length; j++) {
				if ((sumAllFieldNames.get(i)).equals((allFields[j]).getName())) {
					sumAllFields.add(allFields[j]);
					break;
				}
			}
		}
		RowMeta sumRowMeta = new RowMeta(sumAllFields.toArray(new Field[sumAllFields.size()]));
		midResultX = groupby.reduceGroup(new SumReduceGroupFunction(sumRowMeta, indexKeyTarget, indexSumTarget,
				indexKeySource, indexSumSource));
		return midResultX;
	}

	/**
	 * With isCanExpand=false, "acc,material" gives [org, baseunit, currency, material]. With
	 * isCanExpand=true it gives [org, material], because "acc" maps to org only in that mode.
	 * Empty pieces, for example from a trailing comma, are skipped.
	 */
	public static List<String> getGroupByProps(FilterInfo filterInfo, boolean isCanExpand) {
		List<String> groupList = new ArrayList<>();
		if (!isCanExpand) {
			groupList.add("org");
			groupList.add("baseunit");
			groupList.add("currency");
		}
		String value = filterInfo.getString("groupby");
		String[] values = value.split(",");
		for (String string : values) {
			if (StringUtils.isNotEmpty(string)) {
				if (!string.equals("acc")) {
					groupList.add(string);
				} else {
					if (isCanExpand) {
						groupList.add("org");
					}
				}
			}
		}
		return groupList;
	}

	/**
	 * The array holds BASE_FIELDS followed by CALC_FIELDS, and each field serves as its own alias.
	 */
	public static String[] getShowSelectors(String rightAligs) {
		String[] selectors = new String[SalGrossProfitRptConst.BASE_FIELDS.size()
				+ SalGrossProfitRptConst.CALC_FIELDS.size()];
		for (int i = 0; i < SalGrossProfitRptConst.BASE_FIELDS.size(); i++) {
			String field = SalGrossProfitRptConst.BASE_FIELDS.get(i);
			selectors[i] = getSelectFieldByAlias(field, field, rightAligs);
		}
		for (int i = 0; i < SalGrossProfitRptConst.CALC_FIELDS.size(); i++) {
			String field = SalGrossProfitRptConst.CALC_FIELDS.get(i);
			selectors[SalGrossProfitRptConst.BASE_FIELDS.size() + i] = getSelectFieldByAlias(field, field, rightAligs);
		}

		return selectors;

	}

	/**
	 * For example, ("amount", "amount", "r_") gives "amount r_amount", while an empty or null flag
	 * gives "amount amount".
	 */
	public static String getSelectFieldByAlias(String field, String aliasName, String aliasFlag) {
		if (StringUtils.isNotEmpty(aliasFlag)) {
			return new StringBuilder(field).append(" ").append(aliasFlag).append(aliasName).toString();
		} else {
			return new StringBuilder(field).append(" ").append(aliasName).toString();
		}

	}

	/**
	 * Samples every 500th ID starting at index 0, counts the entry rows of the sampled bills, and
	 * compares the integer average with times. For example, 1200 IDs sample 3 bills; 70 entries
	 * give 70/3=23, which is greater than 20, so the result is true.
	 */
	private boolean forecast(List<Long> saloutIdList, int times) {
		int countEntry = 0;
		List<Long> countIDConditonSet = new ArrayList<>(16);
		// 采样，每500条取一个样本
		for (int i = 0; i < saloutIdList.size(); i++) {
			if ((i % 500) == 0) {
				countIDConditonSet.add(saloutIdList.get(i));
			}
		}
		try (DataSet entryCountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill",
				"billentry.id", new QFilter[] { new QFilter("id", "in", countIDConditonSet) }, null)) {
			for (Row entry : entryCountSet) {
				countEntry++;
			}
		}
		// Callers reach this only with more than 500 IDs, so the sample holds at least one bill
		// and the division never divides by zero.
		if (((countEntry / countIDConditonSet.size()) > times)) {
			return true;
		} else {
			return false;
		}
	}

	private void calibraBatchNum(ReportQueryParam queryParam, Long batchNum) {
		// Reassigning the parameter does not change the caller's variable. The tuned value takes
		// effect only through the batchnum filter item, and only when that item exists.
		batchNum = forecastBatchNumber(batchNum);
		log.info("forecastBatchNumber=" + batchNum);
		if ((queryParam.getFilter() != null) && (queryParam.getFilter().getFilterItem("batchnum") != null)) {
			queryParam.getFilter().getFilterItem("batchnum").setValue(batchNum);
		}

	}

	/**
	 * 根据最大堆内存预测分批大小
	 *
	 * @param batchNum
	 */
	private Long forecastBatchNumber(Long batchNum) {
		// Heap figures are taken in megabytes using integer division before conversion to double.
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		double xms = totalMemory / 1024 / 1024;
		double xmx = maxMemory / 1024 / 1024;
		double free = freeMemory / 1024 / 1024;
		Long adviseBatchNum = 1000L;
		log.info("xms=" + xms);
		log.info("xmx=" + xmx);
		log.info("free=" + free);
		// For example, a maximum heap of 8192 MB is above 8000, so the advised size is 2000. A
		// heap of 4000 MB or less gets 500.
		if (xmx > 24000) {
			adviseBatchNum = 10000L;
		} else if (xmx > 16000) {
			adviseBatchNum = 5000L;
		} else if (xmx > 8000) {
			adviseBatchNum = 2000L;
		} else if (xmx > 4000) {
			adviseBatchNum = 1000L;
		} else {
			adviseBatchNum = 500L;
		}
		// 未设置分批大小时使用预测值
		if ((Long.valueOf("9999999999999")).equals(batchNum)) {
			return adviseBatchNum;
		} else if (batchNum.compareTo(adviseBatchNum) <= 0) {
			// 小于预测值时使用预测值
			return adviseBatchNum;
		}
		// 否则使用传入的分批大小
		return batchNum;
	}

	/**
	 * More than 10000 bills always go to a task. Smaller lists are sampled, and the allowed
	 * entries per bill rise as the list shrinks: 5, 10, 20, then 50. Lists of 500 bills or fewer
	 * are never sampled and stay inline.
	 */
	private boolean analysisData(ReportQueryParam queryParam, List<Long> saloutIdList) {
		boolean returnForecast = false;
		if (saloutIdList.size() > 10000) {
			log.info("Forecast1");
			// 多批次拆分
			returnForecast = true;
		} else if (saloutIdList.size() > 5000) {
			log.info("Forecast2");
			// 5倍条数以上拆分
			returnForecast = this.forecast(saloutIdList, 5);
		} else if (saloutIdList.size() > 3000) {
			log.info("Forecast3");
			// 10倍条数以上拆分
			returnForecast = this.forecast(saloutIdList, 10);
		} else if (saloutIdList.size() > 1000) {
			log.info("Forecast4");
			// 20倍条数以上拆分
			returnForecast = this.forecast(saloutIdList, 20);
		} else if (saloutIdList.size() > 500) {
			log.info("Forecast5");
			// 50倍条数以上拆分
			returnForecast = this.forecast(saloutIdList, 50);
		}
		return returnForecast;
	}

	/**
	 * 查询成本及成本调整值并计算毛利结果
	 *
	 * @param queryParam
	 * @return
	 */
	public static DataSetX searchProfit_improve(ReportQueryParam queryParam, List<Long> saloutIdList,
			DataSetX saloutEntryDataSetX, Map<String, Object> reportParam) throws Exception {
		// The list may be null, so the size is logged only when one is given.
		if (saloutIdList != null) {
			log.info("saloutbill estimate size ===" + saloutIdList.size());
		}
		JobSession salOutFullSession;
		// When a ReportDataCtx is supplied, its current job is reused; otherwise a new session is
		// made. The DataSetX returned is never committed here, so running it is left to the
		// caller.
		if (reportParam.get("reportdatactx") != null) {
			ReportDataCtx ctx = (ReportDataCtx) reportParam.get("reportdatactx");
			salOutFullSession = ctx.getCurrentJob();
		} else {
			salOutFullSession = AlgoX.createSession("SalGrossProfitRptXQuery_improve");
		}

		// 使用上一个任务传递dataset过来的
		DataSetX saloutJoinMaterialDataSetX = saloutEntryDataSetX;
		// Input that comes from a previous task is expected to carry its group column already.
		// Otherwise material groups are joined on material and group is appended to the existing
		// fields.
		if (!SalGrossProfitXQueryHelper.isFromPreTask(queryParam)) {
			SalGrossProfitXQueryHelper queryMaterialExec = new SalGrossProfitXQueryHelper(salOutFullSession);
			DataSetX materialGroupX = queryMaterialExec.queryMaterialGroup(queryParam);
			saloutJoinMaterialDataSetX = saloutEntryDataSetX.join(materialGroupX).on("material", "material")
					.select(saloutEntryDataSetX.getRowMeta().getFieldNames(),
							new String[] { "group" });
		}
		Set<Long> settleOrgIDs = new HashSet<>();

		FilterInfo filterInfo = queryParam.getFilter();
		String value = filterInfo.getString("radiogroup");

		if ("1".equals(value)) {
			// The substring after the dot yields "entrysettleorg_f", so settlement orgs come
			// straight from that filter and saloutIdList is left as given.
			DynamicObjectCollection values = filterInfo.getDynamicObjectCollection(
					"billentry.entrysettleorg_f"
							.substring("billentry.entrysettleorg_f".indexOf('.') + 1));
			if ((values != null) && (values.size() > 0)) {
				for (DynamicObject data : values) {
					settleOrgIDs.add((Long) data.get("id"));
				}
			}
		} else {
			// 默认从出库单获取结算组织，取消委托时按销售组织推算结算组织
			boolean isCancelEntrusted = false;
			// Only the String "true" switches to deriving settlement orgs from the business orgs.
			// In every other case they are read from the bills.
			if (((queryParam.getCustomParam().get("iscancelentrusted") instanceof String))
					&& "true".equals((queryParam.getCustomParam().get("iscancelentrusted")))) {
				isCancelEntrusted = true;
			}
			if (!isCancelEntrusted) {
				// 从出库单获取结算组织，以出库单为主
				Set<Long> imIds = new HashSet<>();
				// The set starts with 1L, so the list rebuilt from it further down holds that
				// value as well as the IDs read.
				imIds.add(1L);
				JobSession salOutSession = AlgoX.createSession("SalGrossProfitRptXQuery_improve_2");
				SalGrossProfitXQueryHelper querySaloutExec = new SalGrossProfitXQueryHelper(salOutSession);
				DataSetX saloutEntrySimpleDataSetX = querySaloutExec.querySalOutEntrySimpleDataSet(queryParam,
						saloutIdList);
				// 获取数据,不要忘记了commit
				DataSetOutput output = new DataSetOutput(saloutEntrySimpleDataSetX.getRowMeta());
				String outPutId = output.getId();
				saloutEntrySimpleDataSetX.output(output);

				try {
					salOutSession.commit(3600, TimeUnit.SECONDS);
				} catch (Exception e) {
					throw e;
				}
				// 获取数据,不要忘记了commit
				try (DataSet saloutSimpleDataSet = salOutSession.readDataSet(outPutId)) {
					int count = 0;
					for (Row row : saloutSimpleDataSet) {
						Long imId = row.getLong("id");
						imIds.add(imId);
						count++;
						Long settleOrg = row.getLong("org");
						settleOrgIDs.add(settleOrg);
					}
					// With no entries, three zero BigDecimal amount fields are added and the
					// joined data is returned without any cost processing.
					if (count == 0) {
						log.info("searchTotolProfit search saloutJoinMaterial has not records");
						// 补齐金额字段
						saloutJoinMaterialDataSetX = SalGrossProfitXQueryHelper.addBigDecimalFields(saloutJoinMaterialDataSetX, Arrays.asList("localverifyamt","busamount","actualcost"));
						return saloutJoinMaterialDataSetX;
					}
				}
				// The caller's list is replaced by the IDs actually read, and the cost and logic
				// steps below use this new list.
				saloutIdList = new ArrayList<>(imIds);
			} else {
				// Settlement orgs are built from each business org in three ways: its company from
				// OrgHelper, the org itself when checkOrgFunction returns true for "10", and its
				// "toorg" relations of kind "03"/"10". The set removes duplicates among these.
				Set<Long> salOrgIDs = new HashSet<>();
				DynamicObjectCollection values = filterInfo
						.getDynamicObjectCollection("bizorg_f"
								.substring("bizorg_f".indexOf('.') + 1));
				if ((values != null) && (values.size() > 0)) {
					for (DynamicObject data : values) {
						salOrgIDs.add((Long) data.get("id"));
					}
				}
				for (Long salOrgID : salOrgIDs) {
					Map<String, Object> orgMap = OrgHelper.getCompanyByOrg(salOrgID, Boolean.FALSE, Boolean.TRUE);
					if ((orgMap != null) && (orgMap.get("id") != null)) {
						settleOrgIDs.add((Long) orgMap.get("id"));
					}
					Boolean isAcconut = OrgHelper.checkOrgFunction(salOrgID, "10");
					// 当前组织就是结算组织，则将自己添加到结算组织里
					if (isAcconut) {
						settleOrgIDs.add(salOrgID);
					}
					// 添加关联的结算组织
					Map<String, Object> allToOrg = SalesOrgHelper.getOrgRelationMap(salOrgID, "03", "10", "toorg");
					if (allToOrg != null) {
						List<Long> orgIds = (List<Long>) allToOrg.get("orgId");
						if (orgIds != null) {
							settleOrgIDs.addAll(orgIds);
						}
						// 当前组织是结算组织,但是其结算关联组织不包含自己
						if (isAcconut && (orgIds != null) && (orgIds.size() > 0) && !orgIds.contains(salOrgID)) {
							settleOrgIDs.add(salOrgID);
						}
					}
				}
			}
		}

		// 查询成本
		SalGrossProfitXQueryHelper queryCostExec = new SalGrossProfitXQueryHelper(salOutFullSession);
		// Both saloutIdList and settleOrgIDs here are the values chosen by the radiogroup branch
		// above.
		DataSetX costDataSetX = queryCostExec.queryCostDataSet_improve(queryParam, saloutIdList, settleOrgIDs);

		// 查询成本调整值
		boolean isCancelCostAdjust = false;
		if (((queryParam.getCustomParam().get("cancelcostadjust") instanceof String))
				&& "true".equals((queryParam.getCustomParam().get("cancelcostadjust")))) {
			isCancelCostAdjust = true;
		}
		// When the cancel flag is set, or when the isNever helper returns true for the list, a
		// zero adjustamt column is added instead of querying adjustments.
		if (isCancelCostAdjust || SalGrossProfitXQueryHelper.isNever(saloutIdList)) {
			Field adjustField = new Field("adjustamt", DataType.BigDecimalType, false);
			Field[] adjustFields = { adjustField };
			Object[] adjustamts = { BigDecimal.ZERO };
			costDataSetX = costDataSetX.addFields(adjustFields, adjustamts);
		} else {
			DataSetX costAdjustDataSetX = queryCostExec.queryCostAdjustDataSet(queryParam, settleOrgIDs,
					new HashMap<>(8));
			costDataSetX = costDataSetX.leftJoin(costAdjustDataSetX)
					.on("costrecordentryid", "srcentryid")
					.select(costDataSetX.getRowMeta().getFieldNames(), costAdjustDataSetX.getRowMeta().getFieldNames());
		}

		// 提前调整期间数，参数值应该为数字，非数字无效，默认使用12
		int aheadMonth = 12;
		if ((queryParam.getCustomParam().get("aheadmonth") instanceof String)) {
			try {
				aheadMonth = Integer.parseInt(queryParam.getCustomParam().get("aheadmonth").toString());
			} catch (Exception e) {
				log.info("aheadmonth is not number");
			}
		}
		Map<String, Object> param = new HashMap<>();
		param.put("ReportQueryParam", queryParam);
		param.put("aheadmonth", aheadMonth);
		param.put("costdatasetx", costDataSetX);
		log.info("aheadMonth===" + aheadMonth);
		DataSetX resultX;
		log.info("exceute newlogic");
		// isinclude picks the logic class, just as in searchProfitRecs. Both build on
		// salOutFullSession, which stays uncommitted here.
		if (queryParam.getFilter().getBoolean("isinclude")) {
			DeductLogicY logicY = new DeductLogicY(salOutFullSession, param);
			resultX = logicY.handleDataSet(saloutIdList, settleOrgIDs, saloutJoinMaterialDataSetX,
					queryParam.getFilter());
		} else {
			CommonLogicY logicY = new CommonLogicY(salOutFullSession, param);
			resultX = logicY.handleDataSet(saloutIdList, settleOrgIDs, saloutJoinMaterialDataSetX,
					queryParam.getFilter());
		}
		return resultX;
	}
}
