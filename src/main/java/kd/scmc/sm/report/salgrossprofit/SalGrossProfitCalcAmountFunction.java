/*
 * Fills in the sales amounts and gross profit for each row. All fields are read and written under
 * the name prefix passed to the constructor. Amount totals are rounded to the precision of the
 * row's currency, looked up in the supplied map. The output meta is the source meta, so every
 * target field must already exist in the row.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

public class SalGrossProfitCalcAmountFunction extends MapFunction {

	Map<Object, DynamicObject> currencyMap;
	RowMeta rowMeta;
	
	int price_index;
	int actualcost_index;
	int amount_index;
	int localverifyamt_index;
	int busamount_index;
	int amountandtax_index;
	int localverifyamtandtax_index;
	int busamountandtax_index;
	int unitcost_index;
	int currency_index;
	int salAmount_index;
	int taxsalamount_index;
	int unitgrossprofit_index;
	int salgrossprofit_index;

	/**
	 * aligs is put in front of every field name, so one class can serve differently prefixed
	 * column sets. A missing map or currency leaves precision at 2.
	 */
	public SalGrossProfitCalcAmountFunction(Map<Object, DynamicObject> currencyMap, RowMeta rowMetaParam,String aligs) {
		this.rowMeta = rowMetaParam;
		this.currencyMap = currencyMap;
		this.price_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("price").toString());
		this.actualcost_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("actualcost").toString());
		this.amount_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("amount").toString());
		this.localverifyamt_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("localverifyamt").toString());
		this.busamount_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("busamount").toString());
		this.amountandtax_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("amountandtax").toString());
		this.localverifyamtandtax_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("localverifyamtandtax").toString());
		this.busamountandtax_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("busamountandtax").toString());
		this.unitcost_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("unitcost").toString());
		this.currency_index =this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("currency").toString());
		this.salAmount_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("salamount").toString());
		this.taxsalamount_index =this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("taxsalamount").toString());
		this.unitgrossprofit_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("unitgrossprofit").toString());
		this.salgrossprofit_index = this.rowMeta.getFieldIndex(new StringBuilder(aligs).append("salgrossprofit").toString());
	}

	@Override
	public RowX map(RowX rowX) {
		
		RowMeta sourceRowMeta = super.getSourceRowMeta();
		sourceRowMeta.getFieldCount();
		BigDecimal price = rowX.getBigDecimal(price_index);
		
		BigDecimal actualCost = rowX.getBigDecimal(actualcost_index);//总成本
		BigDecimal amount = rowX.getBigDecimal(amount_index);
		BigDecimal localVerifyamt = rowX.getBigDecimal(localverifyamt_index);
		BigDecimal busAmount = rowX.getBigDecimal(busamount_index);
		BigDecimal amountAndTax = rowX.getBigDecimal(amountandtax_index);
		BigDecimal localVerifyamtAndTax = rowX.getBigDecimal(localverifyamtandtax_index);
		BigDecimal busAmountAndTax = rowX.getBigDecimal(busamountandtax_index);
		BigDecimal unitCost = rowX.getBigDecimal(unitcost_index);//单位成本
		Long currencyID = rowX.getLong(currency_index);
		
		int  amtprecision =2;
		if(currencyMap!=null){
			DynamicObject currency = currencyMap.get(currencyID);
			if(currency != null) {
				amtprecision = currency.getInt("amtprecision");
			}
		}
		
		// Sales amount sums the order, verify and business amounts, so all three must be non-null.
		// Example: 100.004 + 0 + 0 at precision 2 rounds to 100.00.
		BigDecimal salAmount = amount.add(localVerifyamt).add(busAmount);//销售金额
		salAmount = salAmount.setScale(amtprecision,BigDecimal.ROUND_HALF_UP);
		
		BigDecimal taxsalamount = amountAndTax.add(localVerifyamtAndTax).add(busAmountAndTax);//销售含税金额
		taxsalamount = taxsalamount.setScale(amtprecision,BigDecimal.ROUND_HALF_UP);
		
		// Actual cost is rounded and written back before the profit is taken, so the stored cost
		// and the profit agree.
		actualCost = actualCost.setScale(amtprecision,BigDecimal.ROUND_HALF_UP);
		rowX.set(actualcost_index, actualCost);//设置实际成本
		
		// Unit gross profit is not rounded. Example: price 12.5 minus unit cost 8.3 gives 4.2.
		BigDecimal unitgrossprofit = price.subtract(unitCost); //单位毛利  = 单价-单位成本
		// Example: sales 100.00 minus rounded cost 60.00 gives 40.00.
		BigDecimal salgrossprofit  = salAmount.subtract(actualCost);//销售毛利 = 销售金额 - 总成本
		
		//额外填充字段
		rowX.set(salAmount_index, salAmount);
		rowX.set(taxsalamount_index, taxsalamount);
		rowX.set(unitgrossprofit_index, unitgrossprofit);
		rowX.set(salgrossprofit_index, salgrossprofit);
		
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return super.getSourceRowMeta();
	}

}
