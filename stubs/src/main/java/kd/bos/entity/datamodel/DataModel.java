/* Stand-in of the host platform: a form's data model holding field values by the form metadata; it tells its listeners of each change. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
	private final Map<String, IDataEntityProperty> fields;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final List<IDataModelChangeListener> listeners = new ArrayList<>();

	/** The fields of the form metadata, with their defaults (booleans false unless given, texts as given). */
	public DataModel(String formId) {
		fields = EntityMetadataCache.getDataEntityType(formId).getAllFields();
		fields.forEach((key, field) -> {
			if ("boolean".equals(field.getType())) {
				values.put(key, Boolean.parseBoolean(field.getDefault()));
			} else if (field.getDefault() != null) {
				values.put(key, field.getDefault());
			}
		});
	}

	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	/** The form's fields with their types (text, date, boolean, decimal, long, integer, combo, basedata, mulbasedata). */
	public Map<String, String> getFieldTypes() {
		Map<String, String> types = new LinkedHashMap<>();
		fields.forEach((key, field) -> types.put(key, field.getType()));
		return types;
	}

	/** The form metadata's field of that key. */
	public IDataEntityProperty getProperty(String key) {
		return fields.get(key);
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	/** Sets a field; base data fields take ids (an id array or collection for multi base data) and load the objects. */
	public void setValue(String key, Object value) {
		Object oldValue = values.get(key);
		Object newValue = toValue(key, value);
		values.put(key, newValue);
		if (Objects.equals(ids(oldValue), ids(newValue))) {
			return;
		}
		PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key), new ChangeData[]{new ChangeData(newValue, oldValue)});
		for (IDataModelChangeListener listener : listeners) {
			listener.propertyChanged(args);
		}
	}

	private Object toValue(String key, Object value) {
		IDataEntityProperty field = fields.get(key);
		String type = field == null ? "" : field.getType();
		if ("basedata".equals(type)) {
			return value == null || value instanceof DynamicObject ? value : load(value, field);
		}
		if ("mulbasedata".equals(type)) {
			MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
			Collection<?> items = value == null ? List.of() : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
			for (Object item : items) {
				DynamicObject base = item instanceof DynamicObject ? (DynamicObject) item : load(item, field);
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("pkid", (long) rows.size() + 1);
				row.put("fbasedataid", base);
				row.put("fbasedataid_id", base.getPkValue());
				rows.add(new DynamicObject(row));
			}
			return rows;
		}
		return value;
	}

	private static DynamicObject load(Object id, IDataEntityProperty field) {
		return BusinessDataServiceHelper.loadSingle(((Number) id).longValue(), field.getRefEntity());
	}

	/** What tells two values apart: the ids of base data, the value itself otherwise. */
	private static Object ids(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof MulBasedataDynamicObjectCollection) {
			List<Object> ids = new ArrayList<>();
			for (DynamicObject row : (MulBasedataDynamicObjectCollection) value) {
				ids.add(row.get("fbasedataid_id"));
			}
			return ids;
		}
		return value;
	}
}
