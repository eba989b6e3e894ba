/*
 * Recomputes the per-unit columns of a row from its summed quantity, amounts, cost and gross
 * profit. map delegates to calcUnit, which SalGrossProfitSumRowFunction also calls for total rows,
 * and the row layout stays unchanged.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.scmc.sm.report.consts.SalProfitMidResultConst;

/**
 * 汇总行的单位数据：由汇总的数量、金额、成本、毛利计算单价、含税单价、单位成本、单位毛利与毛利率（%）
 */
public class SalGrossProfitCalUnitFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	@Override
	public RowX map(RowX rowX) {
		calcUnit(rowX, getSourceRowMeta());
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return super.getSourceRowMeta();
	}

	/**
	 * 按行中的汇总值改写单位数据列；除数为 0 时结果为 0，单位数据保留 10 位小数
	 */
	static void calcUnit(RowX rowX, RowMeta rowMeta) {
		// Missing values read as 0 through get, so every division below works on a number.
		BigDecimal baseQty = get(rowX, rowMeta, SalProfitMidResultConst.BASEQTY);
		BigDecimal salAmount = get(rowX, rowMeta, SalProfitMidResultConst.SALAMOUNT);
		BigDecimal taxSalAmount = get(rowX, rowMeta, SalProfitMidResultConst.TAXSALAMOUNT);
		BigDecimal actualCost = get(rowX, rowMeta, SalProfitMidResultConst.ACTUALCOST);
		BigDecimal grossProfit = get(rowX, rowMeta, SalProfitMidResultConst.SALGROSSPROFIT);

		BigDecimal price = divide(salAmount, baseQty);
		BigDecimal unitCost = divide(actualCost, baseQty);
		rowX.set(rowMeta.getFieldIndex(SalProfitMidResultConst.PRICE), price);
		rowX.set(rowMeta.getFieldIndex(SalProfitMidResultConst.TAXPRICE), divide(taxSalAmount, baseQty));
		rowX.set(rowMeta.getFieldIndex(SalProfitMidResultConst.UNITCOST), unitCost);
		// Unit gross profit comes from the rounded price and unit cost. Amount 100, cost 70 and
		// quantity 4 give price 25, unit cost 17.5 and unit gross profit 7.5.
		rowX.set(rowMeta.getFieldIndex(SalProfitMidResultConst.UNITGROSSPROFIT), price.subtract(unitCost));
		// The rate is a percentage of the untaxed amount: gross profit 30 on amount 100 gives 30,
		// and a zero amount gives 0.
		rowX.set(rowMeta.getFieldIndex(SalProfitMidResultConst.SALGROSSPROFITRATE),
				divide(grossProfit.multiply(HUNDRED), salAmount));
	}

	private static BigDecimal get(RowX rowX, RowMeta rowMeta, String field) {
		BigDecimal value = rowX.getBigDecimal(rowMeta.getFieldIndex(field));
		return value == null ? BigDecimal.ZERO : value;
	}

	private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
		// compareTo also treats 0.00 as zero, which equals would not.
		if (divisor.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		// Rounds HALF_UP to ten places, so 10 divided by 3 gives 3.3333333333.
		return dividend.divide(divisor, 10, RoundingMode.HALF_UP);
	}
}
