/*
 * Folds the amounts of kit child rows into their kit parent row within each reduce group. Rows
 * arrive in group order. A "kitparent" row is held as pending, and following "kitchild" rows with
 * a matching kitpid add the configured fields into it. The pending parent is emitted when the next
 * parent, a "standard" row or the end of input arrives. Standard rows pass through unchanged.
 * Child rows and rows of any other type are never emitted.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * 适用构建数据: 	配套件汇总
 *
 * 实现逻辑:    	填充配套件金额到母件
 */
public class SalGrossProfitAggFunction extends GroupReduceFunction  {
	
	private static final Log log = LogFactory.getLog(SalGrossProfitAggFunction.class);
	private static final long serialVersionUID = 1L;
	        
	/**
	 * Names of numeric fields to sum from children into the parent. Each must be a field of the
	 * source meta.
	 */
	private String[] aggFields;
	
	public SalGrossProfitAggFunction(String[] aggFieldsParam) {
		this.aggFields = aggFieldsParam;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.getSourceRowMeta();
	}
	
	@Override   
	public void reduce(Iterable<RowX> rows, Collector out) {
		log.info("start agg");
		
		RowMeta rowMeta = this.getResultRowMeta();
		
		int kitProductTypeIndex = rowMeta.getFieldIndex("kitproducttype");
		int kitPIDIndex = rowMeta.getFieldIndex("kitpid");
		
		// Field positions are looked up on each reduce call from the source meta.
		int[] aggFieldIndexs = new int[this.aggFields.length];
		
		int index = 0;
		for(String aggField : this.aggFields) {
			aggFieldIndexs[index] = rowMeta.getFieldIndex(aggField);
			index++;
		}
		
		Long childPID = null;
		Long parentPID = null;
		
		Iterator<RowX> rowIt = rows.iterator();
		
		RowX kitParentRow = null;
		
		while (rowIt.hasNext()) {
			
			RowX rowX = rowIt.next();
			
			String productType = rowX.getString(kitProductTypeIndex);
			
			if("standard".equals(productType)) {
				
				// The pending parent is emitted before the standard row so output keeps the input
				// order.
				if(kitParentRow != null) {
					out.collect(kitParentRow);
					kitParentRow = null;
				}
				
				out.collect(rowX);
				
			}
			else if("kitparent".equals(productType)) {
				
				if(kitParentRow != null) {
					out.collect(kitParentRow);
				}
				
				kitParentRow = rowX;
			}
			else if("kitchild".equals(productType)) {
				
				// A child seen before any parent has nothing to add to and is dropped.
				if(kitParentRow == null) {
					continue;
				}
				
				childPID = rowX.getLong(kitPIDIndex);
				parentPID = kitParentRow.getLong(kitPIDIndex);
				
				// The child counts only when both kitpid values are positive and equal. Otherwise
				// it is skipped without touching the parent.
				if(childPID == null || parentPID == null || childPID <= 0 || parentPID <= 0 || (!childPID.equals(parentPID))) {
					continue;
				}
				
				for(int aggFieldIndex : aggFieldIndexs) {
					// A null on either side is treated as zero, so the sum is never null. Example:
					// parent null plus child 12.5 gives 12.5.
					BigDecimal origalValue = (kitParentRow.getBigDecimal(aggFieldIndex) != null ) ? kitParentRow.getBigDecimal(aggFieldIndex) : BigDecimal.ZERO;
					BigDecimal addValue = ( rowX.getBigDecimal(aggFieldIndex)!=null) ? rowX.getBigDecimal(aggFieldIndex): BigDecimal.ZERO;
					kitParentRow.set(aggFieldIndex, origalValue.add(addValue));
				}
				
			}
		}
		
		// The last parent has no following row to trigger its output, so it is emitted here.
		if(kitParentRow != null) {
			out.collect(kitParentRow);
		}
		
		log.info("end agg" );
		
	}

}
