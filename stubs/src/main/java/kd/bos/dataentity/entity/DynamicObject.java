/* Stand-in of the host platform: a data object wrapping a store row (a map; nested maps are references). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Values by name or by position (the row's key order). A nested map reads as a {@code DynamicObject}, a list as a
 * {@link DynamicObjectCollection}; {@code name_id} of a reference gives its id. Changes write into the row.
 */
public class DynamicObject {

	private final String entityName;
	private final Map<String, Object> row;

	public DynamicObject(Map<String, Object> row) {
		this(null, row);
	}

	public DynamicObject(String entityName, Map<String, Object> row) {
		this.entityName = entityName;
		this.row = row;
	}

	/** Stand-in only: the wrapped row. */
	public Map<String, Object> getRow() {
		return row;
	}

	public Object getPkValue() {
		return row.get("id");
	}

	public Object get(String name) {
		if (!row.containsKey(name) && name.endsWith("_id")) {
			Object ref = row.get(name.substring(0, name.length() - 3));
			return ref instanceof Map ? ((Map<?, ?>) ref).get("id") : ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
		}
		return wrap(name, row.get(name));
	}

	public Object get(int index) {
		String name = new ArrayList<>(row.keySet()).get(index);
		return get(name);
	}

	@SuppressWarnings("unchecked")
	public void set(String name, Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getRow();
		} else if (value instanceof DynamicObjectCollection) {
			List<Object> list = new ArrayList<>();
			for (DynamicObject o : (List<DynamicObject>) value) {
				list.add(o.getRow());
			}
			value = list;
		}
		row.put(name, value);
	}

	public String getString(String name) {
		return (String) DataType.StringType.convert(row.get(name));
	}

	/** A reference gives its id; null gives 0. */
	public long getLong(String name) {
		Object v = get(name);
		Long l = (Long) DataType.LongType.convert(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		return l == null ? 0L : l;
	}

	public int getInt(String name) {
		Integer i = (Integer) DataType.IntegerType.convert(row.get(name));
		return i == null ? 0 : i;
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(DataType.BooleanType.convert(row.get(name)));
	}

	public Date getDate(String name) {
		return (Date) row.get(name);
	}

	/** A reference: a nested map, or an id that the metadata says refers to another entity (loaded from the store). */
	public DynamicObject getDynamicObject(String name) {
		Object v = wrap(name, row.get(name));
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		String ref = refEntity(name);
		DynamicObject found = ref == null ? null : BusinessDataServiceHelper.loadSingleFromCache(v, ref);
		if (found != null) {
			return found;
		}
		Map<String, Object> idOnly = new LinkedHashMap<>();
		idOnly.put("id", v);
		return new DynamicObject(ref, idOnly);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
	}

	@SuppressWarnings("unchecked")
	private Object wrap(String name, Object v) {
		if (v instanceof Map) {
			return new DynamicObject(refEntity(name), (Map<String, Object>) v);
		}
		if (v instanceof List && !(v instanceof DynamicObjectCollection)) {
			DynamicObjectCollection coll = "mulbasedata".equals(type(name)) ? new MulBasedataDynamicObjectCollection()
					: new DynamicObjectCollection();
			for (Object o : (List<Object>) v) {
				coll.add(o instanceof DynamicObject ? (DynamicObject) o : new DynamicObject((Map<String, Object>) o));
			}
			return coll;
		}
		return v;
	}

	private IDataEntityProperty prop(String name) {
		return entityName == null ? null : EntityMetadataCache.getDataEntityType(entityName).getAllFields().get(name);
	}

	private String refEntity(String name) {
		IDataEntityProperty p = prop(name);
		return p == null ? null : p.getRefEntity();
	}

	private String type(String name) {
		IDataEntityProperty p = prop(name);
		return p == null ? null : p.getType();
	}
}
