/*
 * Recomputes unit columns only on total rows, meaning rows whose type column at typeIdx is
 * non-null and non-empty, and leaves detail rows untouched.
 */
package kd.scmc.sm.report.salgrossprofit;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 合计行（行类型有值的行）的单位数据按其合计值重算，其余行不变
 */
public class SalGrossProfitSumRowFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private final int typeIdx;

	/**
	 * @param typeIdx 行类型列下标
	 */
	public SalGrossProfitSumRowFunction(int typeIdx) {
		this.typeIdx = typeIdx;
	}

	@Override
	public RowX map(RowX rowX) {
		Object lineType = rowX.get(typeIdx);
		// Any non-empty value marks a total row, whatever its text.
		if (lineType != null && !lineType.toString().isEmpty()) {
			SalGrossProfitCalUnitFunction.calcUnit(rowX, getSourceRowMeta());
		}
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return super.getSourceRowMeta();
	}
}
