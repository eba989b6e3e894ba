/* Stand-in of the host platform: loads data objects (whole store rows) and makes new ones. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Loaded objects wrap the live rows of the store (all their fields, whatever fields are asked for); a filter on an
 * entry field picks the rows having a matching entry. There is no cache: the "FromCache" loads read the store.
 */
public class BusinessDataServiceHelper {

	private static final List<String> REMOVED_CACHES = new ArrayList<>();

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		List<Map<String, Object>> heads = new ArrayList<>(DataStore.heads(entityName, filters));
		if (orderBy != null && !orderBy.isBlank()) {
			String[] parts = orderBy.trim().split("\\s+");
			Comparator<Map<String, Object>> order = (a, b) -> Expr.compare(a.get(parts[0]), b.get(parts[0]));
			heads.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
		}
		return heads.stream().map(row -> new DynamicObject(entityName, row)).toArray(DynamicObject[]::new);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject found = loadSingleFromCache(pk, entityName);
		if (found == null) {
			throw new IllegalStateException("no " + entityName + " with id " + pk);
		}
		return found;
	}

	/** The first matching object, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] found = load(entityName, selectProperties, filters);
		return found.length == 0 ? null : found[0];
	}

	/** The object of that id, or null. */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(entityName, "id", new QFilter("id", "=", pk).toArray());
	}

	/** Matching objects by primary key. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject object : load(entityName, selectProperties, filters)) {
			result.put(object.getPkValue(), object);
		}
		return result;
	}

	/** A new object (not in the store until saved). */
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName, new LinkedHashMap<>());
	}

	/** Records the removal (there is no cache to clear). */
	public static void removeCache(MainEntityType type) {
		REMOVED_CACHES.add(type.getName());
	}

	/** Stand-in only: the entity names whose cache was removed, in call order. */
	public static List<String> removedCaches() {
		return REMOVED_CACHES;
	}
}
