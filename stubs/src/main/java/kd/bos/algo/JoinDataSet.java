/* Stand-in of the host platform: a join of two data sets on key pairs; an outer side without a match gives nulls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<String[]> keys = new ArrayList<>();
	private DataSet result;

	JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet on(String leftField, String rightField) {
		keys.add(new String[] { leftField, rightField });
		return this;
	}

	/** Output columns: the named left fields, then the named right fields, each "field [[as] alias]". */
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		List<Expr> l = Expr.items(leftFields, left.getRowMeta()), r = Expr.items(rightFields, right.getRowMeta());
		List<Field> fields = new ArrayList<>();
		for (Expr e : l) {
			fields.add(e.field());
		}
		for (Expr e : r) {
			fields.add(e.field());
		}
		Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
		for (Object[] row : right.rows()) {
			List<Object> key = key(row, right.getRowMeta(), 1);
			if (key != null) {
				byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
			}
		}
		Set<Object[]> matched = Collections.newSetFromMap(new IdentityHashMap<>());
		List<Object[]> rows = new ArrayList<>();
		for (Object[] row : left.rows()) {
			List<Object> key = key(row, left.getRowMeta(), 0);
			List<Object[]> hits = key == null ? List.of() : byKey.getOrDefault(key, List.of());
			for (Object[] hit : hits) {
				rows.add(values(l, row, r, hit));
				matched.add(hit);
			}
			if (hits.isEmpty() && (type == JoinType.LEFT || type == JoinType.FULL)) {
				rows.add(values(l, row, r, null));
			}
		}
		if (type == JoinType.RIGHT || type == JoinType.FULL) {
			for (Object[] row : right.rows()) {
				if (!matched.contains(row)) {
					rows.add(values(l, null, r, row));
				}
			}
		}
		result = new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
		return this;
	}

	public DataSet finish() {
		return result;
	}

	/** The join key of a row, or null when a key value is null (never matches). */
	private List<Object> key(Object[] row, RowMeta meta, int side) {
		List<Object> key = new ArrayList<>();
		for (String[] pair : keys) {
			Object v = row[meta.getFieldIndex(pair[side])];
			if (v == null) {
				return null;
			}
			key.add(Expr.key(v));
		}
		return key;
	}

	private static Object[] values(List<Expr> l, Object[] leftRow, List<Expr> r, Object[] rightRow) {
		Object[] values = new Object[l.size() + r.size()];
		for (int i = 0; i < l.size(); i++) {
			values[i] = leftRow == null ? null : l.get(i).value(leftRow);
		}
		for (int i = 0; i < r.size(); i++) {
			values[l.size() + i] = rightRow == null ? null : r.get(i).value(rightRow);
		}
		return values;
	}
}
