/*
 * Reduces each group of rows to one output row laid out by sumRowMeta. Key columns are copied from
 * the group's first row, and sum columns add up the non-null BigDecimal values. The index arrays
 * pair source and target positions by their position in the array.
 */
package kd.scmc.sm.report.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 分组汇总：每组输出一行，分组列取组内首行的值，汇总列为组内非空值之和
 */
public class SumReduceGroupFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private final RowMeta sumRowMeta;
	private final int[] keyTarget;
	private final int[] sumTarget;
	private final int[] keySource;
	private final int[] sumSource;

	/**
	 * @param sumRowMeta 结果行结构
	 * @param keyTarget  分组列在结果行的下标
	 * @param sumTarget  汇总列在结果行的下标
	 * @param keySource  分组列在源行的下标
	 * @param sumSource  汇总列在源行的下标
	 */
	public SumReduceGroupFunction(RowMeta sumRowMeta, int[] keyTarget, int[] sumTarget, int[] keySource,
			int[] sumSource) {
		this.sumRowMeta = sumRowMeta;
		this.keyTarget = keyTarget;
		this.sumTarget = sumTarget;
		this.keySource = keySource;
		this.sumSource = sumSource;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Object[] values = null;
		for (RowX row : rows) {
			// The output array is allocated on the first row only, so an empty group emits no row.
			if (values == null) {
				values = new Object[sumRowMeta.getFieldCount()];
				// keyTarget and keySource are read with the same index, so keySource must be at
				// least as long as keyTarget.
				for (int i = 0; i < keyTarget.length; i++) {
					values[keyTarget[i]] = row.get(keySource[i]);
				}
			}
			for (int i = 0; i < sumTarget.length; i++) {
				BigDecimal value = row.getBigDecimal(sumSource[i]);
				// Null values are skipped. A column whose values are all null stays null rather
				// than 0, and values null, 2 and 3 sum to 5.
				if (value != null) {
					BigDecimal sum = (BigDecimal) values[sumTarget[i]];
					values[sumTarget[i]] = sum == null ? value : sum.add(value);
				}
			}
		}
		if (values != null) {
			collector.collect(new RowX(values));
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sumRowMeta;
	}
}
