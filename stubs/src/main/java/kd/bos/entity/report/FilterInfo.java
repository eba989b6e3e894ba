/* Stand-in of the host platform: the filter values of a report query, by field. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

	private final List<FilterItemInfo> filterItems = new ArrayList<>();

	public List<FilterItemInfo> getFilterItems() {
		return filterItems;
	}

	public FilterItemInfo getFilterItem(String propName) {
		for (FilterItemInfo item : filterItems) {
			if (item.getPropName().equals(propName)) {
				return item;
			}
		}
		return null;
	}

	/** Sets the value of the field: replaces an item of the same field, else adds one. */
	public void addFilterItem(String propName, Object value) {
		FilterItemInfo item = getFilterItem(propName);
		if (item != null) {
			filterItems.remove(item);
		}
		filterItems.add(new FilterItemInfo(propName, value));
	}

	/** As {@link #addFilterItem(String, Object)}; the compare type is not kept. */
	public void addFilterItem(String propName, Object value, String compareType) {
		addFilterItem(propName, value);
	}

	public boolean containProp(String propName) {
		return getFilterItem(propName) != null;
	}

	public Object getValue(String propName) {
		FilterItemInfo item = getFilterItem(propName);
		return item == null ? null : item.getValue();
	}

	public String getString(String propName) {
		Object value = getValue(propName);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String propName) {
		Object value = getValue(propName);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public int getInt(String propName) {
		Object value = getValue(propName);
		return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public long getLong(String propName) {
		Object value = getValue(propName);
		return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public Date getDate(String propName) {
		return (Date) getValue(propName);
	}

	public DynamicObject getDynamicObject(String propName) {
		return (DynamicObject) getValue(propName);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String propName) {
		return (DynamicObjectCollection) getValue(propName);
	}
}
