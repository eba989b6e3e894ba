/* Stand-in of the host platform: a form's data model holding field values by the form metadata; it tells its listeners of each change. */
package kd.bos.entity.datamodel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
	private final String formId;
	private final Map<String, JsonNode> fields = new LinkedHashMap<>();
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final List<IDataModelChangeListener> listeners = new ArrayList<>();

	/** Reads the form metadata (classpath metadata/&lt;formId&gt;.json) and sets the fields' defaults (booleans false unless given, texts as given). */
	public DataModel(String formId) {
		this.formId = formId;
		try (InputStream in = DataModel.class.getResourceAsStream("/metadata/" + formId + ".json")) {
			for (JsonNode field : new ObjectMapper().readTree(in).path("fields")) {
				fields.put(field.path("name").asText(), field);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		fields.forEach((key, field) -> {
			if ("boolean".equals(field.path("type").asText())) {
				values.put(key, field.path("default").asBoolean(false));
			} else if (field.has("default")) {
				values.put(key, field.path("default").asText());
			}
		});
	}

	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	/** The form's fields with their types (text, date, boolean, decimal, long, integer, combo, basedata, mulbasedata). */
	public Map<String, String> getFieldTypes() {
		Map<String, String> types = new LinkedHashMap<>();
		fields.forEach((key, field) -> types.put(key, field.path("type").asText()));
		return types;
	}

	/** The form metadata's field of that key. */
	public IDataEntityProperty getProperty(String key) {
		return EntityMetadataCache.getDataEntityType(formId).getAllFields().get(key);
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
		JsonNode field = fields.get(key);
		String type = field == null ? "" : field.path("type").asText();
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

	private static DynamicObject load(Object id, JsonNode field) {
		return BusinessDataServiceHelper.loadSingle(((Number) id).longValue(), field.path("entity").asText());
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
