/* Stand-in of the host platform: an in-memory data set of rows with a row meta; every operation returns a new data set. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final RowMeta meta;
	private final List<Object[]> rows;
	private int cursor;

	/** Stand-in plumbing: a data set over the given rows (not copied, never changed). */
	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	/** Stand-in plumbing: the rows, each an array in row meta order. */
	public List<Object[]> rows() {
		return rows;
	}

	/** Stand-in plumbing: the rows grouped by the key fields, groups in order of first appearance. */
	public List<List<Object[]>> groups(String[] keys) {
		int[] index = Arrays.stream(keys).mapToInt(meta::getFieldIndex).toArray();
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] row : rows) {
			List<Object> key = new ArrayList<>();
			for (int i : index) {
				key.add(Expr.key(row[i]));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
		return new ArrayList<>(groups.values());
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.stream().map(r -> new Row(meta, r)).iterator();
	}

	public boolean hasNext() {
		return cursor < rows.size();
	}

	public Row next() {
		return new Row(meta, rows.get(cursor++));
	}

	@Override
	public void close() {
	}

	public DataSet copy() {
		return new DataSet(meta, rows);
	}

	/** Select items: "expr", "expr alias" or "expr as alias", several per string when comma separated. */
	public DataSet select(String... fields) {
		return project(Expr.items(fields, meta), false);
	}

	public DataSet addField(String expr, String alias) {
		return addFields(new String[] { expr }, new String[] { alias });
	}

	public DataSet addFields(String[] exprs, String[] aliases) {
		List<Expr> items = new ArrayList<>();
		for (int i = 0; i < exprs.length; i++) {
			Expr e = Expr.parse(exprs[i], meta);
			e.alias = aliases[i];
			items.add(e);
		}
		return project(items, true);
	}

	private DataSet project(List<Expr> items, boolean keep) {
		List<Field> fields = new ArrayList<>(keep ? Arrays.asList(meta.getFields()) : List.of());
		for (Expr e : items) {
			fields.add(e.field());
		}
		List<Object[]> result = new ArrayList<>(rows.size());
		int from = keep ? meta.getFieldCount() : 0;
		for (Object[] row : rows) {
			Object[] values = Arrays.copyOf(keep ? row : new Object[0], fields.size());
			for (int i = 0; i < items.size(); i++) {
				values[from + i] = items.get(i).value(row);
			}
			result.add(values);
		}
		return new DataSet(new RowMeta(fields.toArray(new Field[0])), result);
	}

	public DataSet where(String condition) {
		Expr e = Expr.parse(condition, meta);
		List<Object[]> result = new ArrayList<>();
		for (Object[] row : rows) {
			if (Boolean.TRUE.equals(e.eval.apply(row))) {
				result.add(row);
			}
		}
		return new DataSet(meta, result);
	}

	public DataSet removeFields(String... names) {
		List<String> drop = Arrays.asList(names);
		return select(Arrays.stream(meta.getFieldNames()).filter(n -> !drop.contains(n)).toArray(String[]::new));
	}

	public GroupbyDataSet groupBy(String[] keys) {
		return new GroupbyDataSet(this, keys);
	}

	public JoinDataSet join(DataSet other) {
		return join(other, JoinType.INNER);
	}

	public JoinDataSet join(DataSet other, JoinType type) {
		return new JoinDataSet(this, other, type);
	}

	public JoinDataSet leftJoin(DataSet other) {
		return join(other, JoinType.LEFT);
	}

	/** Rows of the others follow, by position, converted to this set's field types. */
	public DataSet union(DataSet... others) {
		List<Object[]> result = new ArrayList<>(rows);
		Field[] fields = meta.getFields();
		for (DataSet other : others) {
			for (Object[] row : other.rows) {
				Object[] values = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					values[i] = fields[i].getDataType().convert(row[i]);
				}
				result.add(values);
			}
		}
		return new DataSet(meta, result);
	}

	/** Sort items "field", "field asc" or "field desc"; nulls sort first in ascending order. */
	public DataSet orderBy(String[] fields) {
		Comparator<Object[]> order = (a, b) -> 0;
		for (String f : fields) {
			String[] parts = f.trim().split("\\s+");
			int i = meta.getFieldIndex(parts[0]);
			Comparator<Object[]> c = (a, b) -> Expr.compare(a[i], b[i]);
			order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c);
		}
		List<Object[]> result = new ArrayList<>(rows);
		result.sort(order);
		return new DataSet(meta, result);
	}
}
