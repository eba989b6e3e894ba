/*
 * Map function that sets each row's grouptype to its keyField value modulo 8, and writes the fixed
 * calcType into "calctype". Rows are changed in place, and the source row meta is returned
 * unchanged.
 */
package kd.scmc.sm.report.salgrossprofit;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 按关键字段值对8取模设置分组类型，并设置计算类型
 */
public class SalGrossProfitGroupSetFunction extends MapFunction {
	private int index;
	private int groupIndex;
	private String calcType;
	private int calcTypeIndex;
	public SalGrossProfitGroupSetFunction(RowMeta sourceRowMeta, String  calcType, String keyField) {
		super.setSourceRowMeta(sourceRowMeta);
		this.calcType = calcType;
		this.index = sourceRowMeta.getFieldIndex(keyField);
		this.groupIndex = sourceRowMeta.getFieldIndex("grouptype");
		this.calcTypeIndex = sourceRowMeta.getFieldIndex("calctype");
	}
	@Override
	public RowX map(RowX rowX)
	{
		Long billEntryId =rowX.getLong(this.index);
		// A null, zero or negative key puts the row in group -1. For example, 1234 gives 1234 % 8
		// = 2.
		if(billEntryId != null && billEntryId > 0L) {
			Long grouptype = billEntryId % 8;
			rowX.set(this.groupIndex, grouptype);
		}else {
			Long grouptype = -1L;
			rowX.set(this.groupIndex, grouptype);
		}
		rowX.set(this.calcTypeIndex, calcType);
		return rowX;
	}
	@Override
	public RowMeta getResultRowMeta() {
		return super.getSourceRowMeta();
	}

}
