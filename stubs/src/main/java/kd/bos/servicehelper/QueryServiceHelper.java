/* Stand-in of the host platform: ORM queries over the in-memory store. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Selectors are {@code path}, {@code path alias} or {@code path as alias}, comma separated. A path reaching into an
 * entry list (selected or filtered) gives one row per entry row. Column types come from the entity metadata, else
 * from the values, else from the column name.
 */
public class QueryServiceHelper {

	private static final Pattern SELECTOR = Pattern.compile("(?i)(\\S+)(?:\\s+(?:as\\s+)?(\\S+))?");

	/**
	 * Reads the in-memory store rather than a database as the platform does, and each result row
	 * is a plain map keyed by column alias.
	 */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		DataSet data = queryDataSet(null, entityName, selectFields, filters, null);
		String[] names = data.getRowMeta().getFieldNames();
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (Object[] values : data.rows()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < names.length; i++) {
				row.put(names[i], values[i]);
			}
			result.add(new DynamicObject(row));
		}
		return result;
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<String> paths = new ArrayList<>();
		List<String> aliases = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			if (item.isBlank()) {
				continue;
			}
			Matcher m = SELECTOR.matcher(item.trim());
			m.matches();
			paths.add(m.group(1));
			aliases.add(m.group(2) != null ? m.group(2) : m.group(1));
		}
		List<String> used = new ArrayList<>(paths);
		used.addAll(DataStore.properties(filters));
		List<DataStore.Context> selected = DataStore.select(entity, DataStore.entryOf(used), filters);
		List<Object[]> rows = new ArrayList<>();
		for (DataStore.Context ctx : selected) {
			Object[] values = new Object[paths.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = ctx.get(paths.get(i));
			}
			rows.add(values);
		}
		Field[] fields = new Field[paths.size()];
		for (int i = 0; i < paths.size(); i++) {
			DataType type = type(entity, paths.get(i), aliases.get(i), rows, i);
			fields[i] = new Field(aliases.get(i), type);
			for (Object[] values : rows) {
				values[i] = values[i] instanceof Character ? values[i].toString() : type.convert(values[i]);
			}
		}
		DataSet data = new DataSet(new RowMeta(fields), rows);
		if (orderBy != null && !orderBy.isBlank()) {
			// Sort items may name a selected path instead of its alias.
			String[] items = orderBy.trim().split("\\s*,\\s*");
			for (int i = 0; i < items.length; i++) {
				String name = items[i].split("\\s+")[0];
				if (!aliases.contains(name)) {
					items[i] = aliases.get(paths.indexOf(name)) + items[i].substring(name.length());
				}
			}
			data = data.orderBy(items);
		}
		return data;
	}

	/**
	 * This stub guesses the type of a column that has no entity metadata from its values and its
	 * alias: ids become Long; qty, amount, price, cost, rate or profit become decimal; date or
	 * time become Date. The platform takes column types from the entity metadata.
	 */
	private static DataType type(String entity, String path, String alias, List<Object[]> rows, int col) {
		String[] segs = path.split("\\.");
		String last = segs[segs.length - 1];
		if (last.equals("id") || last.equals("masterid")) {
			return DataType.LongType;
		}
		IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).getAllFields().get(last);
		boolean ownField = segs.length == 1 || segs.length == 2 && DataStore.ENTRIES.contains(segs[0]);
		if (prop != null && ownField) {
			return Expr.type(prop.getType());
		}
		if (alias.toLowerCase().endsWith("precision")) {
			return DataType.IntegerType;
		}
		// A quantity, amount, price, cost or rate column is a decimal however its numbers are written.
		String name = alias.toLowerCase();
		boolean decimal = !name.endsWith("id") && (Arrays.stream(new String[] {"qty", "amount", "amt", "price"}).anyMatch(name::contains)
				|| Arrays.stream(new String[] {"cost", "rate", "profit"}).anyMatch(name::endsWith));
		DataType found = null;
		for (Object[] values : rows) {
			Object v = values[col];
			DataType t = v == null ? null : v instanceof BigDecimal || v instanceof Double ? DataType.BigDecimalType
					: v instanceof Number ? DataType.LongType : v instanceof Date ? DataType.DateType
					: v instanceof Boolean ? DataType.BooleanType : DataType.StringType;
			if (found == null || t == DataType.BigDecimalType) {
				found = t;
			}
		}
		if (found != null) {
			return found == DataType.LongType && decimal ? DataType.BigDecimalType : found;
		}
		if (name.endsWith("id")) {
			return DataType.LongType;
		}
		if (decimal) {
			return DataType.BigDecimalType;
		}
		return name.contains("date") || name.contains("time") ? DataType.DateType : DataType.StringType;
	}
}
