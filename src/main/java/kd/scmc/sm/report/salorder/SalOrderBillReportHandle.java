/*
 * Adjusts a sales order report at several stages of the report framework's pipeline. Before the
 * query runs, modifyBlocks turns the user's filter parameters from the context into QFilters
 * (organization, date range, customer, material, department, operator group, operator, bill, bill
 * type, statuses, profit centers) and ANDs them onto each sm_salorder block's data filter. Other
 * hooks add id, entry id, settlement org, customer, audit date, settlement currency and row
 * sequence to the queried columns, and make settlement currency a group key. After union, rows
 * pass through JoinFinArBillTransform and the helper fields are then removed. Rows are sorted
 * after grouping and again after sum rows are added.
 */
package kd.scmc.sm.report.salorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowStatusRptEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.report.helper.MultiOrganHelper;

/**
 * 销售订单报表数据处理类
 *
 */
public class SalOrderBillReportHandle implements IReportDataHandle {
	/**
	 * 在报表数据查询执行起之前，重写此方法，自定义更改生成的分区信息
	 *
	 * @param blockCollector 当前报表方案生成的所有查询分区（如果是单一分区，则只有一元素，如果是明细与分布视图，则有两元素）
	 * @param ctx            上下文信息
	 */
	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		// getFilters runs once per call, and the same QFilter objects are ANDed onto every
		// matching block.
		Map<String, Object> params = ctx.getParams();
		List<QFilter> filters = getFilters(params);
		for (SrcBlockConf srcBlockConf : blockCollector) {
			String srcEntity = srcBlockConf.getSrcEntity();
			// The source entity is matched ignoring case here, while handleBlockDataSelectCols
			// uses a case-sensitive equals. Blocks for other entities keep their filter unchanged.
			if ("sm_salorder".equalsIgnoreCase(srcEntity)) {
				QFilter dataFs = srcBlockConf.getDataFs();
				// A block without a filter starts from an always-true 1=1, so there is a base to
				// AND the report filters onto.
				if (dataFs == null) {
					dataFs = QFilter.of("1=1");
				}
				for (QFilter filter : filters) {
					dataFs.and(filter);
				}
				// Writing the filter back is needed at least when a new 1=1 filter was created
				// above, since the block would not hold it otherwise.
				srcBlockConf.setDataFs(dataFs);
			}
		}
	}

	/**
	 * 在报表数据分组聚合运算之后，重写此方法进行，结果数据处理
	 *
	 * @param transCollector 当前报表的所有转换器集合，即将加入当前转换器
	 * @param ctx            上下文信息
	 */
	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// A new OrderByTransform is built from ctx here and again in transFormAfterAddSumRow, so
		// rows are sorted both after grouping and after sum rows are added.
		transCollector.add(new OrderByTransform(ctx));
	}

	/**
	 * 根据实际情况，更改分组配置信息，再进行分组计算
	 *
	 * @param ctx 上下文信息
	 */
	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		Collection<String> keyCols = ctx.getGroupPlan().getKeyCols();
		// The contains check keeps the key from being added twice. Grouping by settlement currency
		// keeps rows with different currencies in separate groups.
		if (!keyCols.contains("settlecurrency")) {
			keyCols.add("settlecurrency");
		}
	}

	/**
	 * 在数据分区查询前，重写此方法，添加需要从大表中查询的字段
	 *
	 * @param repoColFilter 需要查询的字段列表
	 * @param ctx           上下文信息
	 */
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// id, billentryid, entrysettleorg and settlecustomer are removed again in
		// transFormAfterUnion once JoinFinArBillTransform has run. auditdate stays in the data,
		// but buildShowColumn hides its column.
		repoColFilter.add("id");
		repoColFilter.add("billentryid");
		repoColFilter.add("entrysettleorg");
		repoColFilter.add("settlecustomer");
		repoColFilter.add("auditdate");
		repoColFilter.add("settlecurrency");
	}

	/**
	 * 在数据合并之后，重写此方法，关联应收单并移除辅助字段
	 *
	 * @param transCollector 当前报表的所有转换器集合，即将加入当前转换器
	 * @param ctx            上下文信息
	 */
	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// The join must be registered before the removal transform so that it still sees the
		// helper fields. settlecurrency and auditdate are not removed.
		transCollector.add(new JoinFinArBillTransform(ctx));
		transCollector.add(new IDataXTransform() {
			@Override
			public DataSetX doTransform(DataSetX srcData) {
				return srcData.removeFields(new String[]{"billentryid", "entrysettleorg", "settlecustomer", "id"});
			}
		});
	}

	/**
	 * 在数据集集合中，新增集合汇总行，之后，重写此方法，添加进数据集加工转换器，使得数据重新按照表内字段进行排序
	 *
	 * @param transCollector 当前报表的所有转换器集合，即将加入当前转换器
	 * @param ctx            上下文信息
	 */
	@Override
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new OrderByTransform(ctx));
	}

	/**
	 * Hides the audit date column from display even though handleBigtableCols still queries
	 * auditdate.
	 */
	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		//移除审核日期列
		for (int i = cols.size() - 1; i >= 0; --i) {
			// The loop walks backward so that removing an index does not shift columns not yet
			// checked. Each column is cast to ReportColumn, so any other column type would throw
			// ClassCastException.
			if ("auditdate".equals(((ReportColumn) cols.get(i)).getFieldKey())) {
				cols.remove(i);
			}
		}
		return cols;
	}

	/**
	 * 在查询结果集中，补充单据id、分录id和行号字段
	 *
	 * @param repoColFilter 需要查询的字段列表
	 * @param blockConf     当前分区配置
	 * @param ctx           上下文信息
	 */
	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		String srcEntity = blockConf.getSrcEntity();
		if ("sm_salorder".equals(srcEntity)) {
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			// Existing mappings are kept as they are. Missing ones are mapped to source paths: id
			// to id, billentryid to billentry.id, rowseq to billentry.seq.
			if (!repoColFullSrcColMap.containsKey("id")) {
				repoColFullSrcColMap.putIfAbsent("id", "id");
			}

			if (!repoColFullSrcColMap.containsKey("billentryid")) {
				repoColFullSrcColMap.putIfAbsent("billentryid", "billentry.id");
			}

			if (!repoColFullSrcColMap.containsKey("rowseq")) {
				repoColFullSrcColMap.putIfAbsent("rowseq", "billentry.seq");
			}
		}
	}

	private List<QFilter> getFilters(Map<String, Object> filterInfo) {
		final String HEAD_ORG = "head_org";
		List<QFilter> filters = new ArrayList<>();
		// Each optional filter is added only when its parameter is present and non-empty. A
		// parameter of an unexpected type throws ClassCastException at its cast.
		DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.get(HEAD_ORG);
		if (org != null && !org.isEmpty()) {
			Object[] pkIds = getBaseDataPkIds(org);
			filters.add(new QFilter("org", "in", pkIds));
		}
		//订单日期
		Date startDate = (Date) filterInfo.get("startdate");
		filters.add(new QFilter("bizdate", ">=", getStartOrEndDate(startDate, false)));
		Date endDate = (Date) filterInfo.get("enddate");
		filters.add(new QFilter("bizdate", "<=", getStartOrEndDate(endDate, true)));
		//客户
		DynamicObjectCollection customers = (DynamicObjectCollection) filterInfo.get("customerfield");
		if (customers != null && customers.size() > 0) {
			// Customers are matched on customer.masterid using ids from
			// MultiOrganHelper.getMasterIds, not on the customers' own pk values.
			List<Object> ids = MultiOrganHelper.getMasterIds(customers);
			filters.add(new QFilter("customer.masterid", "in", ids));
		}
		//物料，未选物料时过滤掉物料为空的数据
		DynamicObjectCollection materials = (DynamicObjectCollection) filterInfo.get("materialfield");
		if (materials != null && materials.size() > 0) {
			Object[] pkIds = getBaseDataPkIds(materials);
			filters.add(new QFilter("billentry.material.masterid", "in", pkIds));
		} else {
			// With no material chosen, two not-null filters drop rows that have no material on the
			// entry.
			filters.add(QFilter.isNotNull("billentry.material.masterid"));
			filters.add(QFilter.isNotNull("billentry.material"));
		}
		//业务部门
		DynamicObjectCollection bizdepts = (DynamicObjectCollection) filterInfo.get("bizdeptfield");
		if (bizdepts != null && bizdepts.size() > 0) {
			Object[] pkIds = getBaseDataPkIds(bizdepts);
			filters.add(new QFilter("dept", "in", pkIds));
		}
		//业务组
		DynamicObjectCollection bizoperatorgroups = (DynamicObjectCollection) filterInfo.get("bizoperatorgroupfield");
		if (bizoperatorgroups != null && bizoperatorgroups.size() > 0) {
			Object[] pkIds = getBaseDataPkIds(bizoperatorgroups);
			filters.add(new QFilter("operatorgroup", "in", pkIds));
		}
		//业务员
		DynamicObjectCollection bizoperators = (DynamicObjectCollection) filterInfo.get("bizoperatorfield");
		if (bizoperators != null && bizoperators.size() > 0) {
			Object[] pkIds = getBaseDataPkIds(bizoperators);
			filters.add(new QFilter("operator", "in", pkIds));
		}
		//选单据
		DynamicObjectCollection salOrderBillNo = (DynamicObjectCollection) filterInfo.get("selectbill");
		if (salOrderBillNo != null && salOrderBillNo.size() > 0) {
			Object[] pkIds = getBaseDataPkIds(salOrderBillNo);
			filters.add(new QFilter("id", "in", pkIds));
		}
		//订单类型
		DynamicObject billtype = (DynamicObject) filterInfo.get("billtypefield");
		if (billtype != null) {
			filters.add(new QFilter("billtype", "=", billtype.getPkValue()));
		}
		//单据状态 //关闭状态 //行状态
		List<QFilter> statusfilters = getStatusFilter(filterInfo);
		filters.addAll(statusfilters);

		//利润中心分组无匹配结果时，不再按成本利润中心分组过滤
		boolean isNeed = true;
		//利润中心
		DynamicObjectCollection profitCenters = (DynamicObjectCollection) filterInfo.get("profitcenterfield");
		// Selected profit centers take precedence. Profit center groups are read only when no
		// profit center is chosen.
		if (profitCenters != null && profitCenters.size() > 0) {
			Object[] masterIds = getBaseDataPkIds(profitCenters);
			QFilter profitFilter = new QFilter("billentry.profitcenter", "in", masterIds);
			filters.add(profitFilter);
		} else {
			DynamicObjectCollection profitCenterGroups = (DynamicObjectCollection) filterInfo.get("profitcentergroupfield");
			if (profitCenterGroups != null && profitCenterGroups.size() > 0) {
				Set<Long> grpsIDS = getLongPkIds(profitCenterGroups);
				// This is a service call with a Set<Long> of group pks. The result is cast
				// unchecked to Set<Long>.
				Set<Long> profitCenterIds = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "getProfitCenterIdsByGroup", new Object[]{grpsIDS});
				if (profitCenterIds != null) {
					QFilter profitFilter = new QFilter("billentry.profitcenter", "in", profitCenterIds);
					filters.add(profitFilter);
				} else {
					// 1!=1 never matches, so a null lookup result yields an empty report.
					filters.add(QFilter.of("1!=1"));
					isNeed = false;
				}
			}
		}
		//成本利润中心
		DynamicObjectCollection cprofitCenters = (DynamicObjectCollection) filterInfo.get("cprofitcenterfield");
		if (cprofitCenters != null && cprofitCenters.size() > 0) {
			Object[] masterIds = getBaseDataPkIds(cprofitCenters);
			QFilter cprofitFilter = new QFilter("billentry.cprofitcenter", "in", masterIds);
			filters.add(cprofitFilter);
		} else if (isNeed) {
			DynamicObjectCollection cprofitCenterGroups = (DynamicObjectCollection) filterInfo.get("cprofitcentergroupfield");
			if (cprofitCenterGroups != null && cprofitCenterGroups.size() > 0) {
				Set<Long> grpsIDS = getLongPkIds(cprofitCenterGroups);
				Set<Long> profitCenterIds = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "getProfitCenterIdsByGroup", new Object[]{grpsIDS});
				if (profitCenterIds != null) {
					QFilter cprofitFilter = new QFilter("billentry.cprofitcenter", "in", profitCenterIds);
					filters.add(cprofitFilter);
				} else {
					filters.add(QFilter.of("1!=1"));
				}
			}
		}
		return filters;
	}

	/**
	 * 取状态字段
	 */
	private static List<QFilter> getStatusFilter(Map<String, Object> filterInfo) {
		List<QFilter> filters = new ArrayList<>();
		String billstatus = (String) filterInfo.get("billstatusfield");
		// Any billstatus other than the audit value or "A", including null, adds billstatus !=
		// audit and returns at once, so the close and row status filters are skipped. "A" adds no
		// billstatus filter but still applies them.
		if (!StatusEnum.AUDIT.getValue().equals(billstatus) && !"A".equals(billstatus)) {
			filters.add(new QFilter("billstatus", "!=", StatusEnum.AUDIT.getValue()));
			return filters;
		}
		if (StatusEnum.AUDIT.getValue().equals(billstatus)) {
			filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
		}

		String closestatus = (String) filterInfo.get("closestatusfield");
		// The close status is filtered only when it equals exactly the closed or unclosed value.
		// Null or any other value adds no filter.
		if (CloseStatusEnum.CLOSED.getValue().equals(closestatus) || CloseStatusEnum.UNCLOSED.getValue().equals(closestatus)) {
			filters.add(new QFilter("closestatus", "=", closestatus));
		}

		String rowstatus = (String) filterInfo.get("rowstatusfield");
		QFilter qFilter;
		// Finished means the row is closed OR terminated, kept as one OR group. Unfinished means
		// the row is neither closed nor terminated. Any other row status adds nothing.
		if (RowStatusRptEnum.FINISH.getValue().equals(rowstatus)) {
			qFilter = new QFilter("billentry.rowclosestatus", "=", RowCloseStatusEnum.ROWCLOSE.getValue());
			qFilter.or(new QFilter("billentry.rowterminatestatus", "=", RowTerminateStatusEnum.ROWTERMINATE.getValue()));
			filters.add(qFilter);
		} else if (RowStatusRptEnum.UNFINISH.getValue().equals(rowstatus)) {
			qFilter = new QFilter("billentry.rowclosestatus", "=", RowCloseStatusEnum.UNROWCLOSE.getValue());
			qFilter.and(new QFilter("billentry.rowterminatestatus", "=", RowTerminateStatusEnum.UNROWTERMINATE.getValue()));
			filters.add(qFilter);
		}

		return filters;
	}

	/**
	 * For any day D, the start bound is D 00:00:00 and the end bound is D 23:59:59. The date must
	 * not be null, or setTime throws.
	 */
	public static Date getStartOrEndDate(Date date, boolean isEnd) {
		// The Calendar uses the default time zone, so the bounds are local times. Milliseconds are
		// not reset and keep the input's value.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (isEnd) {
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}
		return cal.getTime();
	}

	/**
	 * 获取过滤条件里基础资料的PkIds
	 */
	private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
		// Returns null for a null or empty collection. Every caller here checks for a non-empty
		// collection first.
		if (col == null || col.size() < 1) {
			return null;
		}
		Object[] pkIds = new Object[col.size()];
		for (int i = 0; i < col.size(); i++) {
			DynamicObject baseData = col.get(i);
			// pk values are kept in collection order, and duplicates are kept.
			pkIds[i] = baseData.getPkValue();
		}
		return pkIds;
	}

	/**
	 * 获取过滤条件里基础资料的PkIds
	 */
	private Set<Long> getLongPkIds(DynamicObjectCollection col) {
		if (col == null || col.size() < 1) {
			return null;
		}
		// The HashSet drops duplicate ids. Each pk is cast to Long, so a pk of another type throws
		// ClassCastException.
		Set<Long> pkIds = new HashSet<>(col.size());
		for (int i = 0; i < col.size(); i++) {
			DynamicObject baseData = col.get(i);
			pkIds.add((Long) baseData.getPkValue());
		}
		return pkIds;
	}
}
