/*
 * Prepares the dataset for unit calculation. It adds the decimal fields listed in
 * REPLENISH_FIELDS, applies SalGrossProfitCalUnitFunction to every row, and sorts by material when
 * that field exists.
 */
package kd.scmc.sm.report.salgrossprofit;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.sm.report.consts.SalProfitMidResultConst;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;

public class SalGrossProfitCalUnitTansform implements IDataXTransform {

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = SalGrossProfitXQueryHelper.addBigDecimalFields(srcData, SalProfitMidResultConst.REPLENISH_FIELDS);
		srcData = srcData.map(new SalGrossProfitCalUnitFunction());
		RowMeta rowMeta = srcData.getRowMeta();
		if(SalGrossProfitXQueryHelper.isExistField("material", rowMeta))		{
			srcData = srcData.orderBy(new String[]{"material"});
		}
		return srcData;
	}

}
