/*
 * Passes every row of a group through unchanged and then appends one extra row that holds the
 * group's totals. The constructor resolves the column positions of "linetype", the sum key columns
 * and the sum quantity columns against the row metadata. reduce copies the key values from the
 * first row, adds up the quantity columns over all rows, and writes the plan's sum column name
 * into the line type column of the appended row. The output keeps the input row metadata.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.util.TransformUtil;

/**
 * 重数据行添加合计行
 *
 */
public class SalRptAddSumRowFunc extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private Collection<String> keyCols;// 计算合计的分组列
	private Collection<String> qtyCols;// 需要统计的合计列

	private RowMeta rowMeta;

	private final Map<String, Integer> indexs;// 结果列下标

	private final String sumColumnName;
	private int countTypeColIndex;

	public SalRptAddSumRowFunc(RowMeta rowMeta, SalRowSumPlan rowSumPlan) {
		this.rowMeta = rowMeta;

		// A plan with no key or quantity columns gets empty sets, so reduce still emits a total
		// row that carries only the line type label.
		this.keyCols = rowSumPlan.getSumKeyCols() == null ? Collections.emptySet() : rowSumPlan.getSumKeyCols();
		this.qtyCols = rowSumPlan.getSumQtyCols() == null ? Collections.emptySet() : rowSumPlan.getSumQtyCols();

		List<String> cols = new ArrayList<>(keyCols.size() + qtyCols.size() + 1);

		cols.add("linetype");
		cols.addAll(keyCols);
		cols.addAll(qtyCols);

		indexs = TransformUtil.buildIndexs(rowMeta, cols);
		// This value is unboxed to int, so the index map must hold an entry for "linetype".
		countTypeColIndex = indexs.get("linetype");

		this.sumColumnName = rowSumPlan.getSumColumnName();
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// 汇总的结果
		Object[] rowVals = null;
		BigDecimal[] qtys = null;

		int index = -1;
		for (RowX row : rows) {

			// The first row sizes both arrays to the row width and seeds them with its key values
			// and quantities; every other column of the total row stays null.
			if (rowVals == null || qtys == null) {

				rowVals = new Object[row.size()];
				qtys = new BigDecimal[row.size()];

				for (String keyCol : keyCols) {
					index = indexs.get(keyCol);
					rowVals[index] = row.get(index);
				}

				for (String qtyCol : qtyCols) {
					index = indexs.get(qtyCol);
					qtys[index] = row.getBigDecimal(index);
				}

			} else {
				BigDecimal val = null;
				for (String qtyCol : qtyCols) {
					index = indexs.get(qtyCol);
					val = row.getBigDecimal(index);
					if (val != null) {
						// Null quantities are skipped, and a null seed is replaced by the first
						// non-null value, so the values 2, null, 3 give a total of 5.
						qtys[index] = qtys[index] == null ? val : qtys[index].add(val);
					}
				}
			}

			collector.collect(row);
		}

		// An empty group emits nothing, not even a total row.
		if (rowVals != null && qtys != null) {

			int len = qtys.length;
			// Only slots that hold a total overwrite the row, so a quantity column that is null in
			// every row stays null.
			for (int i = 0; i < len; i++) {
				if (null != qtys[i]) {
					rowVals[i] = qtys[i];
				}
			}

			rowVals[countTypeColIndex] = this.sumColumnName;
			collector.collect(new RowX(rowVals));
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
