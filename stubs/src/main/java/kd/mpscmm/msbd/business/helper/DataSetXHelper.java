/* Stand-in of the host platform: DataSetX helpers of the supply chain reports. */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class DataSetXHelper {
	/** Column whose non-empty value marks a subtotal row. */
	private static final String LINE_TYPE = "linetype";

	/**
	 * Sorts the detail rows by orderBy, keeps the rows of each group of the dimensions together
	 * (groups in order of their first sorted row, nested dimension by dimension) and puts each
	 * subtotal row after the detail rows of its group. A subtotal row's dimension pattern is the
	 * leading dimensions it has values for: a subtotal by the first dimension follows that
	 * dimension's group; one without dimension values comes last.
	 */
	public static DataSetX orderByWithSubtotal(DataSetX data, String[] orderBy, String[] groupDims) {
		return data.orderBy(orderBy).reduceGroup(new GroupReduceFunction() {
			@Override
			public void reduce(Iterable<RowX> rows, Collector out) {
				RowMeta meta = getSourceRowMeta();
				int type = meta.getFieldIndex(LINE_TYPE, false);
				int[] dims = new int[groupDims.length];
				for (int i = 0; i < dims.length; i++) {
					dims[i] = meta.getFieldIndex(groupDims[i]);
				}
				List<RowX> details = new ArrayList<>(), subtotals = new ArrayList<>();
				for (RowX row : rows) {
					boolean subtotal = type >= 0 && row.get(type) != null && !row.get(type).toString().isEmpty();
					(subtotal ? subtotals : details).add(row);
				}
				emit(details, subtotals, dims, 0, out);
			}

			@Override
			public RowMeta getResultRowMeta() {
				return getSourceRowMeta();
			}
		});
	}

	private static void emit(List<RowX> details, List<RowX> subtotals, int[] dims, int level, Collector out) {
		List<RowX> rest = new ArrayList<>(subtotals);
		if (level < dims.length) {
			Map<Object, List<RowX>> groups = new LinkedHashMap<>();
			for (RowX row : details) {
				groups.computeIfAbsent(row.get(dims[level]), k -> new ArrayList<>()).add(row);
			}
			for (Map.Entry<Object, List<RowX>> group : groups.entrySet()) {
				List<RowX> inner = new ArrayList<>();
				for (RowX sub : subtotals) {
					if (depth(sub, dims) > level && group.getKey() != null && group.getKey().equals(sub.get(dims[level]))) {
						inner.add(sub);
					}
				}
				rest.removeAll(inner);
				emit(group.getValue(), inner, dims, level + 1, out);
			}
		} else {
			details.forEach(out::collect);
		}
		rest.forEach(out::collect);
	}

	/** How many leading dimensions the row has values for. */
	private static int depth(RowX row, int[] dims) {
		int depth = 0;
		while (depth < dims.length && row.get(dims[depth]) != null) {
			depth++;
		}
		return depth;
	}
}
