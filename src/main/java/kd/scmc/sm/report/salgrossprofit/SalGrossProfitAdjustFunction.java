/*
 * Spreads an adjustment amount onto the verify (settlement) rows that share the same key value
 * within a reduce group. reduce walks the rows in order, collecting consecutive rows with the same
 * key into a verify list and an adjust list. When the key changes or input ends, it calls
 * allocation and emits the verify rows. allocation rewrites the local, transaction and
 * tax-inclusive verify amounts in place. Rows with a negative grouptype skip batching and are
 * emitted as they arrive.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * 适用构建数据: 	调整单金额到结算单
 * 实现逻辑:    	按单据行ID 将调整金额分摊到结算行
 */
public class SalGrossProfitAdjustFunction extends GroupReduceFunction  {
	
	private static final Log log = LogFactory.getLog(SalGrossProfitAdjustFunction.class);
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	/**
	 * Column positions are resolved once from the given meta. The key field chosen by the caller
	 * decides where one allocation batch ends.
	 */
	private int billentryIdIndex;
	private int calTypeIndex;
	private int groupTypeIndex;
	
	public SalGrossProfitAdjustFunction(RowMeta rowMeta, String keyField) {
		this.rowMeta = rowMeta;
		this.billentryIdIndex = rowMeta.getFieldIndex(keyField);
		this.calTypeIndex = rowMeta.getFieldIndex("calctype");
		this.groupTypeIndex = rowMeta.getFieldIndex("grouptype");
	}        

	@Override
	public RowMeta getResultRowMeta() {
		// The output meta is the input meta, so rows are emitted with their shape unchanged and
		// only their amounts edited.
		return this.rowMeta;
	}
	
	@Override   
	public void reduce(Iterable<RowX> rows, Collector out) {
		log.info("start allocation");
		
		// Sentinel key so the first real row normally starts a new batch. That first flush runs on
		// empty lists, which allocation ignores.
		Long originEntryId = 999L;
		Iterator<RowX> rowIt = rows.iterator();
		
		List<RowX> verifyList = new ArrayList<>();
		
		List<RowX> adjustList = new ArrayList<>();
		
		Long billedEntryId = null;//当前结算行ID
		Long groupType = null;//行分组类型
		
		String calType = null;
		while (rowIt.hasNext()) {
			RowX rowX = rowIt.next();
			
			groupType = rowX.getLong(groupTypeIndex);
			//分组类型小于0的行直接输出，不参与分摊
			if(groupType<0) {
				out.collect(rowX);
				continue;
			}
			
			billedEntryId = rowX.getLong(billentryIdIndex);
			
			calType = rowX.getString(calTypeIndex);
			
			//不一样则结算一次
			if(!billedEntryId.equals(originEntryId))
			{
				allocation(verifyList, adjustList);
				
				// Only verify rows are passed on. Adjustment rows, and rows whose calctype is
				// empty, are consumed here and never emitted.
				verifyList.forEach(v->{
					out.collect(v);
				});
				
				verifyList.clear();
				adjustList.clear();
				
				originEntryId = billedEntryId;
				
				// calctype "1" marks a verify row; any other non-empty value is treated as an
				// adjustment row.
				if(StringUtils.isNotEmpty(calType)) {
					if("1".equals(calType)) {
						verifyList.add(rowX);
					}else {
						adjustList.add(rowX);
					}
				}
				continue;
				
			}else{//一样收集
				if(StringUtils.isNotEmpty(calType)) {
					if("1".equals(calType)) {
						verifyList.add(rowX);
					}else {
						adjustList.add(rowX);
					}
				}
			} 
				
		}
		
		//最后一批
		allocation(verifyList, adjustList);
		
		// Flushes the batch left open when input ends, since a flush otherwise happens only on a
		// key change.
		verifyList.forEach(v->{
			out.collect(v);
		});
		
		verifyList.clear();
		adjustList.clear();
		
		log.info("end allocation" );
		
	}

	/**
	 * Acts only when the batch has at least one verify row and exactly one adjustment row; any
	 * other mix leaves the verify rows unchanged. The three adjustment amounts (finlocalamt,
	 * finamt, finrecamt) move together, but only the local amount decides how they are spread.
	 */
	private void allocation(List<RowX> verifyList,List<RowX> adjustList) 
	{
		if(verifyList.size() > 0  && adjustList.size() == 1) {
			
			log.info(new StringBuilder().append("allocation verifyList size ==").append(verifyList.size()).append("adjustList verifyList size ==").append(adjustList.size()).toString());
			
			int finlocalamtIndex = this.rowMeta.getFieldIndex("finlocalamt");
			int finamtIndex = this.rowMeta.getFieldIndex("finamt");
			int finrecamtIndex = this.rowMeta.getFieldIndex("finrecamt");
			
			BigDecimal finlocalamt = (BigDecimal) adjustList.get(0).get(finlocalamtIndex);
			BigDecimal finamt = (BigDecimal) adjustList.get(0).get(finamtIndex);
			BigDecimal finrecamt = (BigDecimal) adjustList.get(0).get(finrecamtIndex);
			
			// A null or zero local adjustment means nothing to spread, so the verify rows keep
			// their amounts.
			if(finlocalamt == null || finlocalamt.compareTo(BigDecimal.ZERO) == 0){
				return;
			}
			
			int localverifyamtIndex = this.rowMeta.getFieldIndex("localverifyamt");
			int verifyamountIndex = this.rowMeta.getFieldIndex("verifyamount");
			int verifyamtandtaxIndex = this.rowMeta.getFieldIndex("localverifyamtandtax");
			
			//负数
			if(finlocalamt.compareTo(BigDecimal.ZERO) <=0 ) {
				
				// Only a negative adjustment reaches here, because zero returned above. It is
				// consumed row by row from the first verify row on.
				BigDecimal localverifyamt_seq;
				BigDecimal verifyamount_seq;
				BigDecimal verifyamtandtax_seq;
				
				BigDecimal localverifyamt;
				BigDecimal verifyamount;
				BigDecimal verifyamtandtax;
				
				for(int i=0 ;i<verifyList.size();i++)
				{
					localverifyamt_seq = (BigDecimal) verifyList.get(i).get(localverifyamtIndex);
					verifyamount_seq = (BigDecimal) verifyList.get(i).get(verifyamountIndex);
					verifyamtandtax_seq = (BigDecimal) verifyList.get(i).get(verifyamtandtaxIndex);
					
					//负数行直接承担全部调整金额
					if(localverifyamt_seq.compareTo(BigDecimal.ZERO) < 0) {
						verifyList.get(i).set(localverifyamtIndex, localverifyamt_seq.add(finlocalamt));
						verifyList.get(i).set(verifyamountIndex, verifyamount_seq.add(finamt));
						verifyList.get(i).set(verifyamtandtaxIndex, verifyamtandtax_seq.add(finrecamt));
						
						finlocalamt = BigDecimal.ZERO;
						finamt = BigDecimal.ZERO;
						finrecamt = BigDecimal.ZERO;
						
						break;
					}else {
						
						// A non-negative row smaller than what is left is emptied and its value
						// used up. Example: row 30 with -50 left sets the row to 0 and leaves -20.
						if(localverifyamt_seq.compareTo(finlocalamt.abs()) < 0) {
							verifyList.get(i).set(localverifyamtIndex, BigDecimal.ZERO);
							verifyList.get(i).set(verifyamountIndex, BigDecimal.ZERO);
							verifyList.get(i).set(verifyamtandtaxIndex, BigDecimal.ZERO);
							
							finlocalamt = localverifyamt_seq.add(finlocalamt) ;
							finamt = verifyamount_seq.add(finamt) ;
							finrecamt = verifyamtandtax_seq.add(finrecamt);
						}else {
							// The row covers the rest, e.g. row 80 with -50 left becomes 30, and
							// the loop stops.
							verifyList.get(i).set(localverifyamtIndex, localverifyamt_seq.add(finlocalamt));
							verifyList.get(i).set(verifyamountIndex, verifyamount_seq.add(finamt));
							verifyList.get(i).set(verifyamtandtaxIndex, verifyamtandtax_seq.add(finrecamt));
							
							finlocalamt = BigDecimal.ZERO;
							finamt = BigDecimal.ZERO;
							finrecamt = BigDecimal.ZERO;
							
							break;
						}
					}
					
				}
				
				//剩余金额计入最后一行
				if(finlocalamt.compareTo(BigDecimal.ZERO) != 0) {
					
					// Any remainder after all rows goes onto the last row, even if it was zeroed.
					// Example: rows 30 and 10 against -50 end as 0 and -10.
					localverifyamt = (BigDecimal) verifyList.get(verifyList.size()-1).get(localverifyamtIndex);
					verifyamount = (BigDecimal) verifyList.get(verifyList.size()-1).get(verifyamountIndex);
					verifyamtandtax = (BigDecimal) verifyList.get(verifyList.size()-1).get(verifyamtandtaxIndex);
					
					verifyList.get(verifyList.size()-1).set(localverifyamtIndex, localverifyamt.add(finlocalamt));
					verifyList.get(verifyList.size()-1).set(verifyamountIndex, verifyamount.add(finamt));
					verifyList.get(verifyList.size()-1).set(verifyamtandtaxIndex, verifyamtandtax.add(finrecamt));
				}
			}else {
				//正
				BigDecimal localverifyamt = (BigDecimal) verifyList.get(0).get(localverifyamtIndex);
				// A positive adjustment is added in full to the first verify row only.
				BigDecimal verifyamount = (BigDecimal) verifyList.get(0).get(verifyamountIndex);
				BigDecimal verifyamtandtax = (BigDecimal) verifyList.get(0).get(verifyamtandtaxIndex);
				
				verifyList.get(0).set(localverifyamtIndex, localverifyamt.add(finlocalamt));
				verifyList.get(0).set(verifyamountIndex, verifyamount.add(finamt));
				verifyList.get(0).set(verifyamtandtaxIndex, verifyamtandtax.add(finrecamt));
			}
		}
		
	}
	
	

}
