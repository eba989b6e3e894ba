/* Stand-in of the host platform: a data set grouped by key fields, summing the chosen fields. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupbyDataSet {
	private final DataSet source;
	private final String[] keys;
	private final List<String> sums = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keys) {
		this.source = source;
		this.keys = keys;
	}

	public GroupbyDataSet sum(String field) {
		sums.add(field);
		return this;
	}

	/** One row per group: the key values of its first row, then each sum (nulls skipped; null when all are null). */
	public DataSet finish() {
		RowMeta meta = source.getRowMeta();
		List<Field> fields = new ArrayList<>();
		List<Integer> index = new ArrayList<>();
		List<String> names = new ArrayList<>(Arrays.asList(keys));
		names.addAll(sums);
		for (String name : names) {
			fields.add(new Field(name, meta.getField(name).getDataType()));
			index.add(meta.getFieldIndex(name));
		}
		List<Object[]> result = new ArrayList<>();
		for (List<Object[]> group : source.groups(keys)) {
			Object[] values = new Object[fields.size()];
			for (int i = 0; i < fields.size(); i++) {
				int at = index.get(i);
				if (i < keys.length) {
					values[i] = group.get(0)[at];
					continue;
				}
				BigDecimal total = null;
				for (Object[] row : group) {
					if (row[at] != null) {
						total = total == null ? Expr.decimal(row[at]) : total.add(Expr.decimal(row[at]));
					}
				}
				values[i] = fields.get(i).getDataType().convert(total);
			}
			result.add(values);
		}
		return new DataSet(new RowMeta(fields.toArray(new Field[0])), result);
	}
}
