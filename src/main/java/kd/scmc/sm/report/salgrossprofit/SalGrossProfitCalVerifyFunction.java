/*
 * Restates the tax-inclusive verify amount in local currency for each row. The rate is taken as
 * the ratio of the local verify amount to the transaction-currency verify amount.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 核销金额的另外一种计算方式
 *
 */
public class SalGrossProfitCalVerifyFunction extends MapFunction {
	
	int localverifyamtIndex;
	int verifyamountIndex;
	int localverifyamtandtaxIndex;
	
	RowMeta rowMeta;
	
	public SalGrossProfitCalVerifyFunction(RowMeta sourceRowMeta) {
		
		this.rowMeta = sourceRowMeta;
		
		this.localverifyamtIndex = this.rowMeta.getFieldIndex("localverifyamt");
		this.verifyamountIndex = this.rowMeta.getFieldIndex("verifyamount");
		this.localverifyamtandtaxIndex = this.rowMeta.getFieldIndex("localverifyamtandtax");
		
	}

	@Override
	public RowX map(RowX rowX) {
		
		BigDecimal localverifyamt = rowX.getBigDecimal(localverifyamtIndex); //本位币金额
		BigDecimal verifyamount = rowX.getBigDecimal(verifyamountIndex);//交易币金额
		BigDecimal verifyamtandtax = rowX.getBigDecimal(localverifyamtandtaxIndex);//含税金额
		
		BigDecimal localverifyamtandtax = BigDecimal.ZERO;
		if(!(verifyamount == null || verifyamount.compareTo(BigDecimal.ZERO) == 0)) {
				// Example: tax-inclusive 113, local 700, transaction 100 gives 113 × 700 / 100 =
				// 791, kept to 10 decimals.
				localverifyamtandtax = verifyamtandtax.multiply(localverifyamt).divide(verifyamount,10,BigDecimal.ROUND_HALF_UP);
		}
		
		// The same column that supplied the tax-inclusive input is overwritten. A null or zero
		// transaction amount writes zero.
		rowX.set(localverifyamtandtaxIndex, localverifyamtandtax);
		
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return super.getSourceRowMeta();
	}

}
