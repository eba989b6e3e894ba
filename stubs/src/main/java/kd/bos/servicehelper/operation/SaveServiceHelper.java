/* Stand-in of the host platform: saves data objects into the store (insert, or replace by id). */
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {

	/** An object without id gets a new one from {@link DB#genGlobalLongId()}. */
	public static Object[] save(MainEntityType type, Object[] dataEntities) {
		List<Map<String, Object>> rows = DataStore.rows(type.getName());
		for (Object entity : dataEntities) {
			Map<String, Object> row = ((DynamicObject) entity).getRow();
			Object id = row.get("id");
			if (id == null || QFilter.equal(id, 0L)) {
				row.put("id", DB.genGlobalLongId());
			}
			rows.removeIf(r -> r != row && QFilter.equal(r.get("id"), row.get("id")));
			if (rows.stream().noneMatch(r -> r == row)) {
				rows.add(row);
			}
		}
		return dataEntities;
	}
}
