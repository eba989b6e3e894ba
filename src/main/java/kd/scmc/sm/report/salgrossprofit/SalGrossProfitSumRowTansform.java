/*
 * Finds the row type column in the incoming data and maps every row through
 * SalGrossProfitSumRowFunction, so total rows get recomputed unit values.
 */
package kd.scmc.sm.report.salgrossprofit;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.sm.report.consts.SalProfitKeyConst;

/**
 * 报表合计行之后：按合计值重算合计行的单位数据
 */
public class SalGrossProfitSumRowTansform implements IDataXTransform {

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		int typeIdx = srcData.getRowMeta().getFieldIndex(SalProfitKeyConst.SUMFIELD);
		return srcData.map(new SalGrossProfitSumRowFunction(typeIdx));
	}
}
