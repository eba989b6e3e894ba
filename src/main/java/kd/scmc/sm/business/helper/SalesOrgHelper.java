/*
 * Looks up the organizations linked to one organization through the function delegation table
 * bos_org_relation. The direction argument decides which side orgId is matched on and which side
 * is returned, and both function codes must match exactly.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售组织辅助类：组织间职能委托关系 bos_org_relation {fromorg, fromfunction, toorg, tofunction}
 */
public class SalesOrgHelper {

	/**
	 * 组织的职能委托关系：direction 为 "toorg" 时取 orgId 委托到的组织，否则取委托到 orgId 的组织；
	 * 结果的 "orgId" 为关联组织列表
	 */
	public static Map<String, Object> getOrgRelationMap(Long orgId, String fromFunction, String toFunction,
			String direction) {
		// Any direction other than "toorg", including null, takes the reverse branch: orgId is
		// matched as toorg and the fromorg values are returned.
		boolean isTo = "toorg".equals(direction);
		QFilter filter = new QFilter(isTo ? "fromorg" : "toorg", "=", orgId);
		filter.and(new QFilter("fromfunction", "=", fromFunction));
		filter.and(new QFilter("tofunction", "=", toFunction));
		String target = isTo ? "toorg" : "fromorg";
		List<Long> orgIds = new ArrayList<>();
		try (DataSet rows = QueryServiceHelper.queryDataSet(SalesOrgHelper.class.getName(), "bos_org_relation",
				target, new QFilter[] { filter }, null)) {
			for (Row row : rows) {
				orgIds.add(row.getLong(target));
			}
		}
		// The map always holds "orgId", which is an empty list when no relation matches.
		Map<String, Object> result = new HashMap<>(2);
		result.put("orgId", orgIds);
		return result;
	}
}
