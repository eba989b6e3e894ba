/*
 * Prepares the sales gross profit report query. Before source blocks run, modifyBlocks checks
 * whether precomputed profit dimensions for a single organization lie fully inside the requested
 * invoice date range. It writes the covered dimensions and the leftover date periods into ctx
 * params under "containeddims" and "datefilter". It also pre-searches matching bill ids and
 * narrows the main entity block to them. getFilters, transFormAfterUnion and the grouping and
 * column hooks later read these same params, so they rely on modifyBlocks having run first on the
 * same ctx.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.FsSplitListener;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.report.SalGrossProfitRptXQuery;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.helper.SalGrossProfitRptHelper;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;

public class SalGrossProfitHandle implements IReportDataHandle {

	private static final Log log = LogFactory.getLog(SalGrossProfitHandle.class);

	/**
	 * Always added to the report column filter in handleBigtableCols, whether or not kit sales are
	 * on.
	 */
	public static final String KIT_PRODUCTTYPE = "kitproducttype";

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		IReportDataHandle.super.setupCtx(ctx);
	}

	/**
	 * 修改数据块
	 */
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

		TimeIntervalFilterResult timeIntervalFilterResult = null;

		// The precomputed-data path is tried only outside kit sales and when isPreLoad allows it;
		// otherwise the result stays null and every main block takes the date-split branch below.
		if (!KitSalesHelper.isKitSale() && isPreLoad(ctx)) {
			timeIntervalFilterResult = deal4DateLimitFilter(ctx);
		}

		for (SrcBlockConf srcBlockConf : blockCollector) {
			String srcEntity = srcBlockConf.getSrcEntity();
			if (SalProfitKeyConst.MAINENTITY.equalsIgnoreCase(srcEntity)) {
				// 分组条件没有与利润数据范围交叉。 只有与利润数据交叉才使用利润数据。
				if (timeIntervalFilterResult != null && timeIntervalFilterResult.getContainedDims() != null
						&& timeIntervalFilterResult.getContainedDims().size() > 0) {
					// The uncovered periods become OR-ed biztime ranges in getDateAllFilter, and
					// the stored dims make containDims true, which later adds
					// SalGrossProfitCompletePreDataTransform.
					ctx.getParams().put("datefilter", timeIntervalFilterResult.getUncoveredPeriods());
					ctx.getParams().put("containeddims", timeIntervalFilterResult.getContainedDims());
				} else {
					// Both keys are removed so getDateAllFilter falls back to the page date
					// filters and containDims reports false for this ctx.
					ctx.getParams().remove("datefilter");
					ctx.getParams().remove("containeddims");
					// The default is 90 days and is replaced only when the custom param
					// "splitdays" is an Integer; a Long or String value is ignored.
					int splitDays = 90;
					if (ctx.getQueryParam() != null
							&& ctx.getQueryParam().getCustomParam().get("splitdays") instanceof Integer)
						splitDays = (Integer) ctx.getQueryParam().getCustomParam().get("splitdays");
					srcBlockConf.setSplitListen(new FsSplitListener("biztime", splitDays, -1));

				}
				// rpt公共过滤条件
				QFilter pageQF = getFilters(ctx);

				QFilter dataFs = srcBlockConf.getDataFs();

				if (dataFs == null) {
					dataFs = QFilter.of("1=1");
				}
				// The copy is taken before pageQF is added, so the id pre-search uses the lighter
				// entry filters from getSimpleFilters while the block keeps the full page filters.
				QFilter simpleDataFs = dataFs.copy();
				simpleDataFs.and(getSimpleFilters(ctx));
				dataFs.and(pageQF);

				Set<Long> billIDs = new HashSet<>();
				log.info("presearch start");
				// Only the id column is read, and try-with-resources closes the DataSet even if
				// iteration fails.
				try (DataSet saloutBill = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						SalProfitKeyConst.MAINENTITY, "id", new QFilter[] { simpleDataFs }, null)) {
					for (Row row : saloutBill) {
						billIDs.add(row.getLong("id"));
					}
					// When nothing matches, placeholder id 1L is added, so the stored list and the
					// "in" filter are never empty.
					if (billIDs.size() == 0)
						billIDs.add(1L);
					// This list is what transFormAfterUnion hands to SalGrossProfitTransform.
					ctx.getParams().put(SalProfitKeyConst.BILLIDS, new ArrayList<>(billIDs));
				}
				log.info("presearch end");

				if (billIDs.size() > 0) {
					// Below 500000 ids the block is limited to id in the set plus the full
					// filters; at 500000 or more only the full filters are used.
					if (billIDs.size() < 500000) {
						QFilter billIDFilter = new QFilter("id", "in", billIDs);
						billIDFilter.and(dataFs);
						srcBlockConf.setDataFs(billIDFilter);
					} else {
						srcBlockConf.setDataFs(dataFs);
					}
				} else {
					srcBlockConf.setDataFs(QFilter.of("1!=1"));
				}
			}
		}

	}

	/**
	 * 数据合并后的转换
	 */
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// Builds a fresh query param for the union transforms instead of reusing the context's,
		// carrying over only the page filter and custom params.
		ReportQueryParam queryParam = new ReportQueryParam();
		Map<String, Object> param = ctx.getParams();
		if (param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			queryParam.setFilter(pageFilter);
		}
		// ISGROUP is put before putAll, so a custom param with the same key replaces this FALSE.
		queryParam.getCustomParam().put(SalProfitKeyConst.ISGROUP, Boolean.FALSE);
		queryParam.getCustomParam().putAll(ctx.getQueryParam().getCustomParam());

		// Transform order is material grouping (kit sales only), then the profit transform with
		// the pre-searched bill ids, then the predata completion when dims were covered.
		if (KitSalesHelper.isKitSale())
			transCollector.add(new SalGrossProfitMaterialGroupTransform(queryParam, new HashMap<>()));

		if (param != null && param.get(SalProfitKeyConst.BILLIDS) != null) {
			transCollector.add(new SalGrossProfitTransform(queryParam,
					(List<Long>) param.get(SalProfitKeyConst.BILLIDS), ctx));
		} else {
			transCollector.add(new SalGrossProfitTransform(queryParam, new ArrayList<>(), ctx));
		}
		if (containDims(param)) {
			log.info("prepare join predata");
			transCollector.add(new SalGrossProfitCompletePreDataTransform(queryParam, ctx));
		}

	}

	/**
	 * rpt 数据,group之前
	 */
	public void beforeGroupData(ReportDataCtx ctx) {
		// Adds the page filter's group-by props and "currency" to the group keys, skipping keys
		// already present, so rows with different currencies are never summed together.
		Collection<String> keyCols = ctx.getGroupPlan().getKeyCols();
		Map<String, Object> param = ctx.getParams();
		if (param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			List<String> pageGroup = SalGrossProfitRptXQuery.getGroupByProps(pageFilter, true);
			pageGroup.forEach(g -> {
				if (!keyCols.contains(g)) {
					keyCols.add(g);
				}
			});
		}

		if (!keyCols.contains("currency")) {
			keyCols.add("currency");
		}
	}

	/**
	 * rpt 数据,group之后
	 */
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		Collection<String> qtyCols = ctx.getGroupPlan().getQtyCols();
		// The unit transform is added only when the group plan has quantity columns.
		if (qtyCols.size() > 0) {
			transCollector.add(new SalGrossProfitCalUnitTansform());
		}
	}

	/**
	 * 数据汇总行之前
	 */
	@Override
	public void beforeAddSumRow(ReportDataCtx ctx) {
		IReportDataHandle.super.beforeAddSumRow(ctx);
	}

	/**
	 * 数据汇总行之后，按需追加汇总行转换
	 */
	@Override
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		IReportDataHandle.super.transFormAfterAddSumRow(transCollector, ctx);
		// The extra sum row transform runs only when the "showtotalqty" param is Boolean.TRUE.
		if (isSumAgain(ctx)) {
			transCollector.add(new SalGrossProfitSumRowTansform());
		}
	};

	/**
	 * rpt 数据，最后转换结果
	 */
	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		IReportDataHandle.super.transformResult(transCollector, ctx);
	}

	/**
	 * 修改报表展示关联列
	 */
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		// Walking backward lets cols.remove(i) run without shifting the indexes still to be
		// visited.
		for (int i = cols.size() - 1; i >= 0; i--) {
			// Every element is cast to ReportColumn, so the list must hold only that type.
			if ("inventryid".equals(((ReportColumn) cols.get(i)).getFieldKey())) {
				cols.remove(i);
				continue;
			}
			// SUMFIELD is shown only with "showtotalqty"; amount columns stay in the data but are
			// hidden.
			if (!isSumAgain(ctx) && SalProfitKeyConst.SUMFIELD.equals(((ReportColumn) cols.get(i)).getFieldKey())) {
				cols.remove(i);
				continue;
			}

			if ("amount".equals(((ReportColumn) cols.get(i)).getFieldKey())
					|| "busamount".equals(((ReportColumn) cols.get(i)).getFieldKey())
					|| "localverifyamt".equals(((ReportColumn) cols.get(i)).getFieldKey())) {
				((ReportColumn) cols.get(i)).setHide(true);
			} else if ("material_ref_name".equals(((ReportColumn) cols.get(i)).getFieldKey())) {
				String caption = ResManager.loadKDString("物料名称", "SalGrossProfitHandle_0", "scmc-sm-report");
				cols.get(i).setCaption(new LocaleString(caption));
			} else if ("material_ref_modelnum".equals(((ReportColumn) cols.get(i)).getFieldKey())) {
				String caption = ResManager.loadKDString("规格型号", "SalGrossProfitHandle_1", "scmc-sm-report");
				cols.get(i).setCaption(new LocaleString(caption));
			}
		}
		return cols;
	}

	/**
	 * 限制报表与业务表关联列
	 */
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Builds the set of report columns pulled from the business tables: internal ids, page
		// group-by props and currency first, then columns that depend on kit sales mode.
		repoColFilter.add("inventryid");
		repoColFilter.add(KIT_PRODUCTTYPE);

		Map<String, Object> param = ctx.getParams();
		if (param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			List<String> pageGroup = SalGrossProfitRptXQuery.getGroupByProps(pageFilter, true);
			pageGroup.forEach(g -> {
				repoColFilter.add(g);
			});
		}
		repoColFilter.add("currency");

		// Outside kit sales, the group and cost verification columns are dropped and the per-entry
		// amount, tax and invoice columns are added; kit sales add only unitcost.
		if (!KitSalesHelper.isKitSale()) {
			repoColFilter.remove("group");
			repoColFilter.remove("actualcost");
			repoColFilter.remove("localverifyamt");
			repoColFilter.remove("busamount");
			repoColFilter.add("amount");
			repoColFilter.add("amountandtax");
			repoColFilter.add("exchangerate");
			repoColFilter.add("salamount");
			repoColFilter.add("taxsalamount");
			repoColFilter.add("salgrossprofit");
			repoColFilter.add("baseqty");
			repoColFilter.add("taxrate");
			repoColFilter.add("invid");
			repoColFilter.add("inventryseq");
		} else
			repoColFilter.add("unitcost");
		repoColFilter.add("price");
		repoColFilter.add("taxprice");
		repoColFilter.add("salgrossprofitrate");
		repoColFilter.add("unitgrossprofit");
		repoColFilter.add("material");
	}

	/**
	 * SrcBlock 数据块，数据处理前，单个数据提供逻辑处理
	 */
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		String srcEntity = blockConf.getSrcEntity();
		if (SalProfitKeyConst.MAINENTITY.equals(srcEntity)) {
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			// putIfAbsent keeps any mapping already configured for a report column and only fills
			// gaps.
			repoColFullSrcColMap.putIfAbsent("inventryid", "billentry.id");

			// customer is remapped to its master id only when a mapping already exists; an absent
			// customer column stays absent.
			repoColFullSrcColMap.computeIfPresent("customer", (key, oldvalue) -> "customer.masterid");

			if (!KitSalesHelper.isKitSale()) {
				repoColFullSrcColMap.putIfAbsent("amount", "billentry.amount");
				repoColFullSrcColMap.putIfAbsent("amountandtax", "billentry.amountandtax");
				repoColFullSrcColMap.putIfAbsent("exchangerate", "exchangerate");
				repoColFullSrcColMap.putIfAbsent("taxrate", "billentry.taxrate");
				repoColFullSrcColMap.putIfAbsent("invid", "id");
				repoColFullSrcColMap.putIfAbsent("inventryseq", "billentry.seq");
			}
		}
	}

	/**
	 * MainEntty 数据块，RPT条件转成 销售出库单 qfilter
	 */
	public QFilter getFilters(ReportDataCtx ctx) {
		// Combines the bill filters, the date filter and the full entry filters from the page
		// filter; without a page filter it returns the always-true "1=1".
		Map<String, Object> param = ctx.getParams();
		if (param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			QFilter dateAllFilter = getDateAllFilter(param, pageFilter);

			QFilter pageQF = SalGrossProfitXQueryHelper.getSalOutFilters(pageFilter);
			QFilter pageEntryQF = SalGrossProfitXQueryHelper.getSalOutTotalFilters(pageFilter);
			pageQF.and(dateAllFilter).and(pageEntryQF);
			return pageQF;
		} else {
			return QFilter.of("1=1");
		}
	}

	/**
	 * Same as getFilters but uses getSalOutEntrySimpleFilters for the entry part; used only by the
	 * id pre-search in modifyBlocks.
	 */
	private QFilter getSimpleFilters(ReportDataCtx ctx) {
		Map<String, Object> param = ctx.getParams();
		if (param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			QFilter dateAllFilter = getDateAllFilter(param, pageFilter);

			QFilter pageQF = SalGrossProfitXQueryHelper.getSalOutFilters(pageFilter);
			QFilter pageEntryQF = SalGrossProfitXQueryHelper.getSalOutEntrySimpleFilters(pageFilter);
			pageQF.and(dateAllFilter).and(pageEntryQF);
			return pageQF;
		} else {
			return QFilter.of("1=1");
		}
	}

	/**
	 * With covered dims, builds biztime ranges from the stored uncovered periods; otherwise it
	 * OR-s the date filters that SalGrossProfitRptHelper derives from the invoice start and end
	 * fields.
	 */
	private QFilter getDateAllFilter(Map<String, Object> param, FilterInfo pageFilter) {
		QFilter dateAllFilter;
		// 判断利润分组与分组条件的交叉性 进行筛选指定的条件，得到剩余时间段的筛选条件
		if (containDims(param)) {
			// 需要有query 剩余范围，此时才继续下面的逻辑
			if (param.get("datefilter") == null || ((List<Date[]>) param.get("datefilter")).size() == 0) {
				// Covered dims with no uncovered period means the whole range is precomputed, so
				// "1=-1" matches no bill.
				dateAllFilter = QFilter.of("1=-1");
			} else {
				List<Date[]> uncoveredPeriods = (List<Date[]>) param.get("datefilter");
				Date[] firstPeriod = uncoveredPeriods.get(0);
				// Each period uses getStartOrEndDate with false for its start bound and true for
				// its end bound, and each later period is OR-ed onto the first.
				dateAllFilter = new QFilter("biztime", ">=",
						SalGrossProfitRptHelper.getStartOrEndDate(firstPeriod[0], false));
				dateAllFilter.and(new QFilter("biztime", "<=",
						SalGrossProfitRptHelper.getStartOrEndDate(firstPeriod[1], true)));
				// 若list size > 1, 进行循环
				for (int i = 1; i < uncoveredPeriods.size(); i++) {
					QFilter filter_s = new QFilter("biztime", ">=",
							SalGrossProfitRptHelper.getStartOrEndDate(uncoveredPeriods.get(i)[0], false));
					filter_s.and(new QFilter("biztime", "<=",
							SalGrossProfitRptHelper.getStartOrEndDate(uncoveredPeriods.get(i)[1], true)));
					dateAllFilter.or(filter_s);
				}
			}
		} else {
			// getDateFilters is indexed at [0] with no length check, so this branch expects at
			// least one filter back.
			QFilter[] dateFilters = SalGrossProfitRptHelper.getDateFilters(pageFilter, "biztime",
					"invdate_startdate", "invdate_enddate");
			dateAllFilter = dateFilters[0];
			for (int i = 1; i < dateFilters.length; i++) {
				dateAllFilter.or(dateFilters[i]);
			}

		}
		return dateAllFilter;
	}

	/**
	 * modify join block configs
	 *
	 * @param joinBlockConfs list
	 */
	@Override
	public void modifyJoinBlocks(List<JoinBlockConf> joinBlockConfs, ReportDataCtx ctx) {
		IReportDataHandle.super.modifyJoinBlocks(joinBlockConfs, ctx);
	}

	/**
	 * 限制 join block 表查询列
	 *
	 * @param repoColFilter repoColFilter
	 * @param blockConf     blockConf
	 */
	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, JoinBlockConf blockConf, ReportDataCtx ctx) {
		IReportDataHandle.super.handleBlockDataSelectCols(repoColFilter, blockConf, ctx);
	}

	private boolean isSumAgain(ReportDataCtx ctx) {
		Map<String, Object> param = ctx.getParams();
		// A null params map is treated as empty, which gives false.
		param = param != null ? param : new HashMap<>();
		return Boolean.TRUE.equals(param.get("showtotalqty"));
	}

	/**
	 * Returns true when there is no page filter. With one, it needs "ispretask" set, no
	 * "ardate_startdate", at most one organization for the chosen org mode, and no common filter
	 * property.
	 */
	private boolean isPreLoad(ReportDataCtx ctx) {
		Map<String, Object> param = ctx.getParams();
		if (param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			// 预计算任务数据
			if (!pageFilter.getBoolean("ispretask")) {
				return false;
			}
			// 时间限制
			if (pageFilter.getDate("ardate_startdate") != null) {
				return false;
			}
			// 多组织
			String value = pageFilter.getString("radiogroup");
			// Any "radiogroup" value other than "1" checks the sales org field; "1" checks the
			// settlement org field.
			if (!"1".equals(value)) {
				DynamicObjectCollection values = pageFilter.getDynamicObjectCollection("bizorg_f");
				if (values != null && values.size() > 1) {
					return false;
				}
			} else {
				DynamicObjectCollection values = pageFilter.getDynamicObjectCollection("entrysettleorg_f");
				if (values != null && values.size() > 1) {
					return false;
				}
			}

			if (ctx.getCommonFs() != null && StringUtils.isNotEmpty(ctx.getCommonFs().getProperty())) {
				return false;
			}

		}
		return true;

	}

	private TimeIntervalFilterResult deal4DateLimitFilter(ReportDataCtx ctx) {
		Map<String, Object> param = ctx.getParams();
		if (param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			String value = pageFilter.getString("radiogroup");
			if (!"1".equals(value)) {
				// Each org mode is paired with the orgdimension value stored on the precomputed
				// records, so processOrgFilter matches by both org and dimension.
				return processOrgFilter(pageFilter, "bizorg_f", "salorg");
			} else {
				return processOrgFilter(pageFilter, "entrysettleorg_f", "settleorg");
			}
		}
		// With no page filter, returns empty lists, so modifyBlocks takes the split branch.
		return filterTasksByDateRange(null, null, null);

	}

	/**
	 * 处理组织过滤条件
	 */
	private TimeIntervalFilterResult processOrgFilter(FilterInfo pageFilter, String orgField, String orgDimension) {
		// Only exactly one selected organization can be matched to precomputed records; zero or
		// several yield empty lists.
		DynamicObjectCollection values = pageFilter.getDynamicObjectCollection(orgField);
		if (values == null || values.size() != 1) {
			return filterTasksByDateRange(null, null, null);
		}

		DynamicObject org = values.get(0);
		QFilter orgdimensionFilter = new QFilter("orgdimension", "=", orgDimension);
		QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
		QFilter[] qFilters = { orgFilter, orgdimensionFilter };

		// Loads the precomputed dimension records for this org and dimension, ordered by start
		// date.
		DynamicObject[] salProfitDims = BusinessDataServiceHelper.load("sm_profitdatadim",
				String.join(",", Arrays.asList("orgdimension", "org", "startdate", "enddate")), qFilters,
				"startdate");

		Date invdate_start = pageFilter.getDate("invdate_startdate");
		Date invdate_end = pageFilter.getDate("invdate_enddate");

		return filterTasksByDateRange(salProfitDims, invdate_start, invdate_end);
	}

	/**
	 * 根据日期范围过滤按组织、组织维度查出的任务，并计算交叉情况
	 */
	private TimeIntervalFilterResult filterTasksByDateRange(DynamicObject[] salProfitDims, Date invdate_start,
			Date invdate_end) {
		List<DynamicObject> containedDims = new ArrayList<>();
		List<Date[]> uncoveredPeriods = new ArrayList<>();

		// A missing invoice start or end date gives empty lists, which modifyBlocks treats as no
		// coverage.
		if (invdate_start == null || invdate_end == null || salProfitDims == null) {
			return new TimeIntervalFilterResult(containedDims, uncoveredPeriods);
		}

		// 创建查询日期区间
		DateRange queryRange = new DateRange(invdate_start, invdate_end);

		// 收集任务的日期区间
		List<DateRange> taskRanges = new ArrayList<>();

		// 遍历任务，检查时间区间的包含关系
		for (DynamicObject dim : salProfitDims) {
			Date taskStartDate = dim.getDate("startdate");
			Date taskEndDate = dim.getDate("enddate");

			if (taskStartDate != null && taskEndDate != null) {
				// 检查查询区间是否包含任务的时间区间
				if (invdate_start.compareTo(taskStartDate) <= 0 && taskEndDate.compareTo(invdate_end) <= 0) {
					containedDims.add(dim); // 查询区间完全包含任务区间
					taskRanges.add(new DateRange(taskStartDate, taskEndDate)); // 记录任务区间
				}
			}
		}

		// 计算查询区间与任务区间的交集，得到未覆盖的时间区间
		uncoveredPeriods = calculateUncoveredPeriods(queryRange, taskRanges);

		return new TimeIntervalFilterResult(containedDims, uncoveredPeriods);
	}

	/**
	 * 计算查询区间与任务区间的未覆盖部分
	 */
	private List<Date[]> calculateUncoveredPeriods(DateRange queryRange, List<DateRange> taskRanges) {
		List<Date[]> uncoveredPeriods = new ArrayList<>();

		// 没有包含的任务区间时，返回空列表
		if (taskRanges.isEmpty()) {
			// No contained task means no coverage, and modifyBlocks then ignores the empty period
			// list.
			return new ArrayList<>();
		}

		// 对所有任务区间按开始时间排序
		taskRanges.sort(Comparator.comparing(range -> range.startDate));

		// 合并重叠的任务区间
		List<DateRange> mergedRanges = mergeOverlappingRanges(taskRanges);

		// 计算未覆盖的区间
		Date currentStart = queryRange.startDate;

		// Example: query day 1 to day 31, merged tasks day 5 to day 15 and day 20 to day 25 give
		// gaps day 1 to day 4 and day 16 to day 19, then currentStart moves to day 26.
		for (DateRange range : mergedRanges) {
			if (currentStart.compareTo(range.startDate) < 0) {
				// 当前时间点到任务开始时间之间是未覆盖区间
				uncoveredPeriods.add(new Date[] { currentStart, getIntervalDate(range.startDate, -1) });
			}
			// 更新当前时间起点为任务结束日期的下一天
			currentStart = getIntervalDate(range.endDate, 1);
		}

		// 检查最后一个任务之后是否还有未覆盖区间
		if (currentStart.compareTo(queryRange.endDate) <= 0) {
			uncoveredPeriods.add(new Date[] { currentStart, queryRange.endDate });
		}

		return uncoveredPeriods;
	}

	/**
	 * 合并重叠的日期区间
	 */
	private List<DateRange> mergeOverlappingRanges(List<DateRange> ranges) {
		// Expects ranges sorted by start date, as calculateUncoveredPeriods provides.
		if (ranges.isEmpty()) {
			return ranges;
		}

		List<DateRange> merged = new ArrayList<>();
		// The first range is copied, and later ones are copied too, so extending current.endDate
		// never changes the caller's DateRange objects.
		DateRange current = new DateRange(ranges.get(0).startDate, ranges.get(0).endDate);
		merged.add(current);

		for (int i = 1; i < ranges.size(); i++) {
			DateRange next = ranges.get(i);

			// 如果当前区间与下一个区间重叠
			if (current.endDate.compareTo(next.startDate) >= 0) {
				// 合并区间 - 更新结束时间为两者中较晚的时间
				if (next.endDate.compareTo(current.endDate) > 0) {
					current.endDate = next.endDate;
				}
			} else {
				// 不重叠，添加新区间
				current = new DateRange(next.startDate, next.endDate);
				merged.add(current);
			}
		}

		return merged;
	}

	/**
	 * Mutable inclusive date span; endDate is widened in place while overlapping ranges are
	 * merged.
	 */
	class DateRange {
		Date startDate;
		Date endDate;

		public DateRange(Date startDate, Date endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
		}
	}

	/**
	 * Holds the fully contained dimension records and the leftover periods as [start, end] pairs
	 * that modifyBlocks stores in ctx params.
	 */
	class TimeIntervalFilterResult {
		private List<DynamicObject> containedDims;
		private List<Date[]> uncoveredPeriods;

		private TimeIntervalFilterResult(List<DynamicObject> containedDims, List<Date[]> uncoveredPeriods) {
			this.containedDims = containedDims;
			this.uncoveredPeriods = uncoveredPeriods;
		}

		private List<DynamicObject> getContainedDims() {
			return this.containedDims;
		}

		public List<Date[]> getUncoveredPeriods() {
			return this.uncoveredPeriods;
		}

	}

	/**
	 * 返回时间偏移后的日期
	 *
	 * @param date      基准日期
	 * @param dayOffset 要偏移的天数（正数表示向后，负数表示向前）
	 * @return 偏移天数后的日期
	 */
	private Date getIntervalDate(Date date, int dayOffset) {
		// Converts through the system default time zone and returns the shifted day at start of
		// day, so any time of day on the input is dropped.
		LocalDate nextDay = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(dayOffset);
		Date nextDayDate = Date.from(nextDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
		return nextDayDate;
	}

	/**
	 * True only when "containeddims" holds a non-empty list, as written by modifyBlocks.
	 */
	private boolean containDims(Map<String, Object> param) {
		return param != null && param.get("containeddims") != null
				&& ((List<DynamicObject>) param.get("containeddims")).size() > 0;
	}

}
