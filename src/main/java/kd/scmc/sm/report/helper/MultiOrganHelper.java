/*
 * Turns multi-select base data values into id lists and builds organization filters from such
 * lists. getAllOrg expands the selected organizations level by level through the parent column of
 * bos_org. The two filter builders take id lists like the ones these methods return.
 */
package kd.scmc.sm.report.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 多选组织的辅助方法：多选基础资料值（行的 fbasedataid / fbasedataid_id）与组织行 bos_org {id, parent}
 */
public class MultiOrganHelper {

	/**
	 * 多选基础资料值的主键
	 */
	public static List<Long> getBaseDataIds(DynamicObjectCollection values) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject value : values) {
			// The value is cast to Long, so fbasedataid_id must hold a Long; a null value is added
			// as null.
			ids.add((Long) value.get("fbasedataid_id"));
		}
		return ids;
	}

	/**
	 * 界面上多选基础资料字段的主键
	 */
	public static List<Long> getBaseDataLongIds(IFormView view, String key) {
		// The field value is cast to DynamicObjectCollection, so key must name a multi-select base
		// data field.
		return getBaseDataIds((DynamicObjectCollection) view.getModel().getValue(key));
	}

	/**
	 * 基础资料（过滤条件中的多选值）的主数据（masterid）
	 */
	public static List<Object> getMasterIds(DynamicObjectCollection baseDatas) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject baseData : baseDatas) {
			ids.add(baseData.get("masterid"));
		}
		return ids;
	}

	/**
	 * 所选组织，includeSub 为 true 时含其全部下级组织
	 */
	public static List<Long> getAllOrg(DynamicObjectCollection orgs, boolean includeSub) {
		// The LinkedHashSet keeps the selected orgs first, then each level of descendants, and
		// drops duplicates.
		Set<Long> all = new LinkedHashSet<>(getBaseDataIds(orgs));
		List<Long> parents = new ArrayList<>(all);
		while (includeSub && !parents.isEmpty()) {
			List<Long> children = new ArrayList<>();
			try (DataSet rows = QueryServiceHelper.queryDataSet(MultiOrganHelper.class.getName(), "bos_org", "id",
					new QFilter[] { new QFilter("parent", "in", parents) }, null)) {
				for (Row row : rows) {
					// Only ids not seen before become the next level's parents, which ends the
					// loop even if parent links form a cycle. Selecting A and its child B queries
					// the children of both, and B is not added twice.
					if (all.add(row.getLong("id"))) {
						children.add(row.getLong("id"));
					}
				}
			}
			parents = children;
		}
		return new ArrayList<>(all);
	}

	/**
	 * 这些组织创建的销售组
	 */
	public static QFilter getOrgGrpQfilter(List<Long> orgIds) {
		QFilter filter = new QFilter("createorg", "in", orgIds);
		filter.and(new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.SALEGRP.getValue()));
		return filter;
	}

	/**
	 * 这些组织中任一个可用的基础资料，无组织时为 null
	 */
	public static QFilter getBaseDataFilter(String entity, List<Long> orgIds) {
		QFilter filter = null;
		// An empty list leaves the filter null; each further org is joined with OR, so data usable
		// by any listed org matches.
		for (Long orgId : orgIds) {
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
			filter = filter == null ? orgFilter : filter.or(orgFilter);
		}
		return filter;
	}
}
