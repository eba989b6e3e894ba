/* Stand-in of the host platform: deletes store rows by id or by filter. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	/** Deletes the rows with these ids; returns how many were deleted. */
	public static int delete(MainEntityType type, Object[] pks) {
		List<Map<String, Object>> rows = DataStore.rows(type.getName());
		int before = rows.size();
		rows.removeIf(r -> Arrays.stream(pks).anyMatch(pk -> QFilter.equal(r.get("id"), pk)));
		return before - rows.size();
	}

	/** Deletes the rows matching the filters; returns how many were deleted. */
	public static int delete(String entityName, QFilter[] filters) {
		List<Map<String, Object>> heads = DataStore.heads(entityName, filters);
		List<Map<String, Object>> rows = DataStore.rows(entityName);
		rows.removeIf(r -> heads.stream().anyMatch(h -> h == r));
		return heads.size();
	}
}
