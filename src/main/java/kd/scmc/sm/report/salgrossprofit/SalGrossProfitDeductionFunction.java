/*
 * Group reduce that, inside each group, deducts verified base quantities from business rows that
 * share the same billentryid. Verify rows carry calctype "1", and business rows carry any other
 * non-empty calctype. reduce cuts the incoming rows into runs of consecutive equal billentryid, so
 * rows with the same id must arrive next to each other. Each finished run goes through deduction,
 * and then its verify rows and business rows are collected. Rows with an empty calctype are never
 * put in either list, so they are not emitted. The result keeps the input row meta.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SalGrossProfitDeductionFunction extends GroupReduceFunction{
	private static final Log log = LogFactory.getLog(SalGrossProfitDeductionFunction.class);
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	/**
	 * Both indexes are looked up once here. deduction instead looks up its fields by name for each
	 * row.
	 */
	private int billentryIdIndex;
	private int calTypeIndex;
	
	public SalGrossProfitDeductionFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;	
		this.billentryIdIndex = rowMeta.getFieldIndex("billentryid");
		this.calTypeIndex = rowMeta.getFieldIndex("calctype");
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		log.info("start Decuction");
		// Holds the id of the previous run. The first row with a different id flushes the two
		// lists while they are still empty, which emits nothing.
		Long origingEntryId= 999L;	
		Iterator<RowX> rowIt = rows.iterator();
		List<RowX> verifyList = new ArrayList<RowX>();		
		List<RowX> busList = new ArrayList<RowX>();	
		Long billedEntryId = 999L;
		String calType;
		while (rowIt.hasNext())
		{		
			RowX rowX = rowIt.next();	
			billedEntryId = rowX.getLong(this.billentryIdIndex);	
			calType = rowX.getString(this.calTypeIndex);
			// A new billentryid closes the previous run. The run is deducted and emitted, and the
			// lists are cleared before this row starts the next run.
			if(!billedEntryId.equals(origingEntryId)) {
				//先进行抵扣
				deduction(verifyList,busList);
				
				//放结果到out 进行输出
				verifyList.forEach(v -> out.collect(v));
				busList.forEach(v -> out.collect(v));
				//清空
				verifyList.clear();
				busList.clear();
				//新的数据行
				origingEntryId = billedEntryId;	
				if(StringUtils.isNotEmpty(calType)) {
					if("1".equals(calType)) {
						verifyList.add(rowX);
					}else {					
						busList.add(rowX);		
					}
				}
				continue;
			}
			if(StringUtils.isNotEmpty(calType)) {
				if("1".equals(calType)) {
					verifyList.add(rowX);
				}else {
					busList.add(rowX);
				}	
			}
						
		}
		
		// The loop only flushes when the id changes, so the last run is deducted and emitted here.
		deduction(verifyList,busList);
		//放结果到out 进行输出
		verifyList.forEach(v -> out.collect(v));
		busList.forEach(v -> out.collect(v));	
		verifyList.clear();
		busList.clear();
		log.info("end Decuction");
	}
	
	/**
	 * Runs only when both lists are non-empty. For each verify row it walks the business rows in
	 * order, with the remaining quantity starting from verbaseqty. A business row is skipped when
	 * its bizdate is after the verify row's createtime, when its baseqty is zero or when its sign
	 * differs from the remaining quantity. For example, 10 against business rows of 4 and 8 zeroes
	 * the first row, leaving 6, then cuts the second row to 2. Verify rows themselves are never
	 * changed.
	 */
	private void deduction(List<RowX> verifyList, List<RowX> busList) {
		
		if(verifyList.size() > 0 && busList.size() > 0) {
			for(RowX verifyInfo : verifyList ) {
				Date verfyDate = (Date) verifyInfo.get(this.rowMeta.getFieldIndex("createtime"));
				BigDecimal verbaseqty = (BigDecimal) verifyInfo.get(this.rowMeta.getFieldIndex("verbaseqty"));
				
				
				for(RowX busInfo : busList ) {
					Date busDate = (Date)busInfo.get(this.rowMeta.getFieldIndex("bizdate"));
					//判断业务日期小于等于核销记录创建时间
					if (busDate.compareTo(verfyDate) <=0 ) {
						BigDecimal rate = (BigDecimal)busInfo.get(this.rowMeta.getFieldIndex("busrate"));
						BigDecimal baseQty = (BigDecimal) busInfo.get(this.rowMeta.getFieldIndex("baseqty"));
						if(baseQty.compareTo(BigDecimal.ZERO) == 0 || (verbaseqty.multiply(baseQty).compareTo(BigDecimal.ZERO) < 0)) {
							continue;
						}
						
						//begin deduction
						//do nothing
						if(verbaseqty.compareTo(BigDecimal.ZERO) == 0) {
							// Nothing is left to deduct, so the rest of the business rows keep
							// their values.
							break;
						}
						
						//直接更新数量、金额为0执行下一行
						if(verbaseqty.abs().compareTo(baseQty.abs()) > 0){
							
							busInfo.set(this.rowMeta.getFieldIndex("busqty"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("qty"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("baseqty"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("busamount"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("busamountandtax"), BigDecimal.ZERO);
							verbaseqty = verbaseqty.subtract(baseQty);
							continue;
						}else if(verbaseqty.compareTo(baseQty)==0) {
							busInfo.set(this.rowMeta.getFieldIndex("busqty"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("qty"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("baseqty"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("busamount"), BigDecimal.ZERO);
							busInfo.set(this.rowMeta.getFieldIndex("busamountandtax"), BigDecimal.ZERO);
							break;
						}
						//按数量比例更新
						BigDecimal surplusQty = baseQty.subtract(verbaseqty);							
						// Partial deduction: busqty and baseqty become the leftover quantity, and
						// qty is that leftover divided by busrate at scale 10.
						busInfo.set(this.rowMeta.getFieldIndex("busqty"), surplusQty);
						busInfo.set(this.rowMeta.getFieldIndex("qty"), surplusQty.divide(rate, 10, RoundingMode.HALF_UP));
						busInfo.set(this.rowMeta.getFieldIndex("baseqty"), surplusQty);
						//按单价重算扣减金额，报价方式为1时除以汇率，否则乘以汇率
						BigDecimal busAmount = (BigDecimal)busInfo.get(this.rowMeta.getFieldIndex("busamount")); 
						BigDecimal busAmountAndTax = 	(BigDecimal)busInfo.get(this.rowMeta.getFieldIndex("busamountandtax"));
						int amtprecision = (int)busInfo.get(this.rowMeta.getFieldIndex("amtprecision"));
						BigDecimal price = (BigDecimal)busInfo.get(this.rowMeta.getFieldIndex("busprice"));
						BigDecimal priceAndTax = (BigDecimal)busInfo.get(this.rowMeta.getFieldIndex("buspriceandtax"));
						BigDecimal exchangerate = (BigDecimal)busInfo.get(this.rowMeta.getFieldIndex("exchangerate"));
						// The stored amounts are rounded to amtprecision before the deducted share
						// is subtracted, so the results keep that precision.
						busAmount = busAmount.setScale(amtprecision, RoundingMode.HALF_UP);
						busAmountAndTax = busAmountAndTax.setScale(amtprecision, RoundingMode.HALF_UP);
						
						BigDecimal subAmount;
						BigDecimal subAmountAndTax;
						
						// The deducted amount is remaining quantity ÷ busrate × price, with
						// exchangerate applied. Take 6, busrate 1, price 5, exchangerate 2 and
						// amtprecision 2: a quotation of "1" gives 6×5÷2 = 15.00, and any other
						// quotation gives 6×5×2 = 60.00.
						if(null != busInfo.get(this.rowMeta.getFieldIndex("quotation")) && "1".equals(busInfo.get(this.rowMeta.getFieldIndex("quotation")))) {
							subAmount = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(price).divide(exchangerate,amtprecision, RoundingMode.HALF_UP);
							subAmountAndTax = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(priceAndTax).divide(exchangerate,amtprecision, RoundingMode.HALF_UP);
						}else {
							subAmount = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(price).multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP);
							subAmountAndTax = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(priceAndTax).multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP);
						}
						
						busInfo.set(this.rowMeta.getFieldIndex("busamount"), busAmount.subtract(subAmount));
						busInfo.set(this.rowMeta.getFieldIndex("busamountandtax"), busAmountAndTax.subtract(subAmountAndTax));
						break;

					}
				}

				
			}
		}
		
	}
}
