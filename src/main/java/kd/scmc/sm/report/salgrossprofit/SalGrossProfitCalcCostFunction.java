/*
 * Works out actual cost per row within each reduce group. Standard rows have their cost recomputed
 * or adjusted and are emitted at once. Kit child rows with a matching kitpid have their cost
 * computed and added into the pending kit parent row. That parent is emitted when the next parent,
 * a standard row or the end of input arrives. Child rows and rows of other types are not emitted.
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
 * 适用构建数据: 	统一分摊成本, 汇总配套件实际成本
 * 实现逻辑:    	按单据比例，计算成本
 */
public class SalGrossProfitCalcCostFunction extends GroupReduceFunction  {
	
	private static final Log log = LogFactory.getLog(SalGrossProfitCalcCostFunction.class);
	private static final long serialVersionUID = 1L;
	
	@Override
	public RowMeta getResultRowMeta() {
		return this.getSourceRowMeta();
	}
	
	@Override   
	public void reduce(Iterable<RowX> rows, Collector out) {
		log.info("start calc cost ");
		
		RowMeta rowMeta = this.getResultRowMeta();
		
		int baseQtyIndex = rowMeta.getFieldIndex("baseqty");
		int verBaseQtyIndex = rowMeta.getFieldIndex("verbaseqty");
		int unitcostIndex = rowMeta.getFieldIndex("unitcost");
		int actualCostIndex = rowMeta.getFieldIndex("actualcost");
		int adjustCostAmtIndex = rowMeta.getFieldIndex("adjustamt");
		int kitProductTypeIndex = rowMeta.getFieldIndex("kitproducttype");
		int kitPIDIndex = rowMeta.getFieldIndex("kitpid");
		
		Long childPID = null;
		Long parentPID = null;
		
		Iterator<RowX> rowIt = rows.iterator();
		
		RowX kitParentRow = null;
		
		while (rowIt.hasNext()) {
			
			RowX rowX = rowIt.next();
			
			String productType = rowX.getString(kitProductTypeIndex);
			
			if("standard".equals(productType)) {
				
				if(kitParentRow != null) {
					
					out.collect(kitParentRow);
					kitParentRow = null;
					
				}

				BigDecimal baseQty = rowX.getBigDecimal(baseQtyIndex);
				BigDecimal verBaseQty = rowX.getBigDecimal(verBaseQtyIndex);
				BigDecimal unitCost = rowX.getBigDecimal(unitcostIndex);
				
				BigDecimal adjustCostAmt = rowX.getBigDecimal(adjustCostAmtIndex);
				BigDecimal actualCost = rowX.getBigDecimal(actualCostIndex);
				
				
				//数量不一致时，按核销基本数量与单位成本重新计算成本
				if(baseQty.compareTo(verBaseQty) != 0) {
					
					// If the verified quantity differs from the base quantity, cost is rebuilt
					// from the verified quantity. Example: base 10, verified 8, unit cost 5,
					// adjustment 2 gives 40 + 2 = 42.
					actualCost = verBaseQty.multiply(unitCost).setScale(10, BigDecimal.ROUND_HALF_UP);
					
					rowX.set(actualCostIndex, actualCost.add(adjustCostAmt));
					
				}else {
					// With equal quantities the stored cost is kept and only the adjustment amount
					// is added.
					rowX.set(actualCostIndex, actualCost.add(adjustCostAmt));
				}
				
				out.collect(rowX);
				
			}
			else if("kitparent".equals(productType)) {
				
				// The parent's own cost is kept as it stands. It only grows by the costs of its
				// children.
				if(kitParentRow != null) {
					out.collect(kitParentRow);
				}
				
				kitParentRow = rowX;
			}
			else if("kitchild".equals(productType)) {
				
				// Children before any parent, or with a kitpid that is not positive or does not
				// match, add nothing.
				if(kitParentRow == null) {
					continue;
				}
				
				childPID = rowX.getLong(kitPIDIndex);
				parentPID = kitParentRow.getLong(kitPIDIndex);
				
				if(childPID == null || parentPID == null || childPID <= 0 || parentPID <= 0 || (!childPID.equals(parentPID))) {
					continue;
				}
				
				//1：计算子件成本
				
				BigDecimal baseQty = rowX.getBigDecimal(baseQtyIndex);
				
				BigDecimal unitCost = rowX.getBigDecimal(unitcostIndex);
				
				BigDecimal adjustCostAmt = rowX.getBigDecimal(adjustCostAmtIndex);
				
				BigDecimal actualCost = rowX.getBigDecimal(actualCostIndex);
				
				//父件数量不一致时，按父件核销基本数量比例重新计算子件成本
				BigDecimal parentBaseQty = kitParentRow.getBigDecimal(baseQtyIndex);
				
				BigDecimal parentVerBaseQty = kitParentRow.getBigDecimal(verBaseQtyIndex);
				
				BigDecimal parentActualCost = kitParentRow.getBigDecimal(actualCostIndex);
				
				if(parentBaseQty.compareTo(parentVerBaseQty)!=0) {
					
					// The child cost is scaled by the parent's verified-to-base ratio. Example:
					// parent base 10, verified 8, child base 20, unit cost 3 gives 3 × 8 × 20 / 10
					// = 48.
					actualCost = (unitCost.multiply(parentVerBaseQty)).multiply(baseQty).divide(parentBaseQty, 10, BigDecimal.ROUND_HALF_UP);
				}
				
				actualCost = actualCost.add(adjustCostAmt);
				
				//2 累计总成本
				parentActualCost = parentActualCost.add(actualCost);
				
				// The parent total builds up over all of its children before the parent is
				// emitted.
				kitParentRow.set(actualCostIndex, parentActualCost);
				
			}
		}
		
		if(kitParentRow != null) {
			out.collect(kitParentRow);
		}
		
		log.info("end calc cost " );
		
	}

}
