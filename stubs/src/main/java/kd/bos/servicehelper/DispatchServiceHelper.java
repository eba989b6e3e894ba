/* Stand-in of the host platform: calls to other applications' services; answers the profit center calls from the store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * {@code ProfitCenterService}: {@code getProfitCenterIdsByGroup(Set<Long> groupIds)} gives the ids of the
 * {@code bd_profitcenter} rows whose {@code group} is one of them (null when none);
 * {@code getProfitCenterIdsByOrg(Set<Long> orgIds)} gives org id to the ids of the centers whose {@code org} it is.
 */
public class DispatchServiceHelper {

	private static final String PROFIT_CENTER = "bd_profitcenter";

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		String call = serviceName + "." + methodName;
		Collection<?> keys = (Collection<?>) params[0];
		switch (call) {
		case "ProfitCenterService.getProfitCenterIdsByGroup": {
			Set<Long> ids = new LinkedHashSet<>();
			for (DataStore.Context row : DataStore.select(PROFIT_CENTER, null, new QFilter("group", "in", keys).toArray())) {
				ids.add(((Number) row.get("id")).longValue());
			}
			return ids.isEmpty() ? null : ids;
		}
		case "ProfitCenterService.getProfitCenterIdsByOrg": {
			Map<Long, List<Long>> result = new HashMap<>();
			for (DataStore.Context row : DataStore.select(PROFIT_CENTER, null, new QFilter("org", "in", keys).toArray())) {
				result.computeIfAbsent(((Number) row.get("org")).longValue(), k -> new ArrayList<>())
						.add(((Number) row.get("id")).longValue());
			}
			return result;
		}
		default:
			throw new UnsupportedOperationException("no stand-in for " + call);
		}
	}
}
