/* Stand-in of the host platform: the filter values of a report query, by field. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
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
		return (String) DataType.StringType.convert(getValue(propName));
	}

	public boolean getBoolean(String propName) {
		return Boolean.TRUE.equals(DataType.BooleanType.convert(getValue(propName)));
	}

	public int getInt(String propName) {
		Integer value = (Integer) DataType.IntegerType.convert(getValue(propName));
		return value == null ? 0 : value;
	}

	public long getLong(String propName) {
		Long value = (Long) DataType.LongType.convert(getValue(propName));
		return value == null ? 0L : value;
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
