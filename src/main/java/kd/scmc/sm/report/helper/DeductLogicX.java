/*
 * Loads verification records and estimated-receivable business rows for a set of sales outbound
 * entries in one AlgoX job, copies both into per-entry row maps held by a MidResultInfo, and
 * returns the two datasets with the business one passed through that object's match. Later in the
 * report flow, handldBusDataSet collapses the business rows per source entry and left-joins them
 * onto the totals, and handldAmount turns the joined quantities and amounts into unit prices and
 * remaining amounts.
 */
package kd.scmc.sm.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.sm.report.pojo.MidResultInfo;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitCalVerifyFunction;

/**
 * 核心的一段抵扣。 做一些朴素的抵扣。 并返回当中计算的过程值。
 * */

public class DeductLogicX extends AbstractSalCrossProfitLogicX {

	private static final Log log = LogFactory.getLog(DeductLogicX.class);

	/**
	 * 做了大量的中间数据的收集
	 * */
	@Override
	protected DataSet[] getBusAndVerifyDataSet(List<Long> imEntryIds, Set<Long> imIds,
			Map<Long, Set<Long>> orgToIDs, FilterInfo filterInfo) {

		log.info("核心的一段抵扣逻辑开始");

		log.info("以销售出库为基准查询核销记录开始");
		
		// Both queries below run in this one session, so neither output can be read until the
		// single commit further down has finished.
		JobSession verifyAndBusSession=AlgoX.createSession("DeductLogicX");
		SalGrossProfitXQueryHelper queryVerifyAndBusExec = new SalGrossProfitXQueryHelper(verifyAndBusSession);
		
		// 1.先查询核销记录和业务数据		
		DataSetX verifyDataSetX=queryVerifyAndBusExec.queryVerifyDataSet(imEntryIds, orgToIDs, filterInfo);
		// The calculation function is applied before sorting, so the sort sees the rows it
		// produces.
		verifyDataSetX = verifyDataSetX.map(new SalGrossProfitCalVerifyFunction(verifyDataSetX.getRowMeta()));
		verifyDataSetX=verifyDataSetX.orderBy(SalGrossProfitRptHelper.getVerifySortFields());
		
		// Each output's id is captured now because readDataSet after the commit finds the result
		// only by that id.
		DataSetOutput verifyOutput= new DataSetOutput(verifyDataSetX.getRowMeta());
		String verifyOutPutId=verifyOutput.getId();
		verifyDataSetX.output(verifyOutput);

		log.info("以销售出库查询暂估应收单记录开始");
		DataSetX busDataSetX=queryVerifyAndBusExec.queryBusDataSet(imEntryIds, imIds, filterInfo);
		busDataSetX=busDataSetX.orderBy(SalGrossProfitRptHelper.getBusSortFields());
		
		DataSetOutput busOutput= new DataSetOutput(busDataSetX.getRowMeta());
		String busOutputId=busOutput.getId();
		busDataSetX.output(busOutput);
		
		try {
			// Runs both jobs with a limit of 2*60*60 = 7200 seconds, that is two hours; any
			// failure is passed on to the caller unchanged.
			verifyAndBusSession.commit(2*60*60, TimeUnit.SECONDS);
		}
		catch (Exception ex) {
			throw ex;
		}
		//均是查询的结果
		DataSet result4Verify=verifyAndBusSession.readDataSet(verifyOutPutId);
		// Narrows the verification rows to the helper's aliased field list; this narrowed schema
		// is what MidResultInfo receives.
		result4Verify=result4Verify.select(SalGrossProfitRptHelper.getVerifyAlisFields());
		log.info("以销售出库为基准查询核销记录结束");
		
		
		DataSet result4Bus=verifyAndBusSession.readDataSet(busOutputId);
		result4Bus=result4Bus.select(SalGrossProfitRptHelper.getBusAlisFields());
		
		log.info("以销售出库为基准查询暂估应收结束");
		MidResultInfo midResult = new MidResultInfo(result4Bus.getRowMeta(),result4Verify.getRowMeta());
		
		Field[] fields4Bus = result4Bus.getRowMeta().getFields();
		
		// 2.调整数据结构，按源分录分组
		log.info("开始整理暂估应收记录");

		int busnum=0;
		// Iterates a copy, so result4Bus itself can still be returned or handed to match
		// afterwards.
		try (DataSet result4BusCopy = result4Bus.copy()){
			for (Row busRow : result4BusCopy) {
				busnum++;
				Long inventEntryID = busRow.getLong("bussrcentryid");// 取业务源的ID.各个字段
				Map<String, Object> busRowMap= new HashMap<String, Object>(fields4Bus.length);
							
				for(Field field: fields4Bus) {
					Object fieldValue=busRow.get(field.getName());
					busRowMap.put(field.getName(),fieldValue);
				}
							
				// Rows are keyed by bussrcentryid, and several rows with the same source entry end
				// up in one list in sorted order.
				List<Map<String, Object>> records= midResult.getBusRecords().computeIfAbsent(inventEntryID, (k) -> new ArrayList<>());
				records.add(busRowMap);						
			}
		}
		
		log.info("结束整理暂估应收记录"+busnum);
		
		// With no business rows there is nothing to match, so both datasets are returned without
		// further changes.
		if (midResult.getBusRecords().size()==0)
		 {
			log.info("未检索暂估应收，核心抵扣逻辑提前返回了");
			 return new DataSet[]{result4Bus,result4Verify};
		 }
		
		log.info("开始整理应收核算记录");
		Field[] fields4Verify = result4Verify.getRowMeta().getFields();
		int verifynum=0;
		log.info("暂估应收记录大于100000条");
		 
		try (DataSet result4VerifyCopy = result4Verify.copy()){
			for (Row verifyRow : result4VerifyCopy) {
				verifynum++;
				// Verification rows are keyed by billentryid, the business entry they verify,
				// which puts them under the same ids as the business map.
				Long inventEntryID = verifyRow.getLong("billentryid");// 按核销记录的业务分录ID分组
				Map<String, Object> verifyRowMap= new HashMap<String, Object>(fields4Verify.length);
							
				for(Field field: fields4Verify) {
					Object fieldValue=verifyRow.get(field.getName());
					verifyRowMap.put(field.getName(),fieldValue);
				}
				List<Map<String, Object>> records= midResult.getVerifyRecords().computeIfAbsent(inventEntryID, (k) -> new ArrayList<>());
				records.add(verifyRowMap);					
			}
		}
		
		log.info("结束整理应收核算记录"+verifynum);
		
		if (midResult.getVerifyRecords().size()==0)
		 {
			log.info("未检索核销记录，核心抵扣逻辑提前返回了");
			 return new DataSet[]{result4Bus,result4Verify};
		 }
		
		// 3返回中间简单调整过的数据结构，
		result4Bus=midResult.match(result4Bus);

		log.info("核心的一段抵扣逻辑结束");
		return new DataSet[]{result4Bus,result4Verify};
	}

	/**
	 * 这个是覆写的 主要需要 对于业务单据的统计时处理基础核销单据Id,还是其明细单据id
	 */
	@Override
	protected DataSet handldBusDataSet(DataSet totalResult, DataSet busDataSet) {

		// 1.需要进行一遍预处理以保证物料统计正确
		GroupbyDataSet groupby = busDataSet.groupBy(new String[] { "bussrcentryid" });
		// Example: two business rows for source entry 5 with busqty 3 and 2 become one row with
		// busqty 5, so the join below adds at most one row per inventory entry.
		groupby.sum("busqty");
		groupby.sum("busamount");
		groupby.sum("busamountandtax");
		busDataSet = groupby.finish();
		// 业务数据按照bussrcentryid汇总，
		JoinDataSet join4Bus = totalResult.join(busDataSet, JoinType.LEFT);

		// With a left join, every totalResult row is kept; entries without business rows get no
		// values in the three bus columns.
		totalResult = join4Bus.on("inventryid", "bussrcentryid")
				.select(totalResult.getRowMeta().getFieldNames(), new String[] { "busqty", "busamount", "busamountandtax" }).finish();

		return totalResult;
	}

	@Override
	protected DataSet handldAmount(DataSet amountDataSet) {

		// Example with exchangerate 1, baseqty 10, verbaseqty 4, busqty 2, amount 100,
		// localverifyamt 50 and busamount 30: the unverified share is 10-4-2 = 4, amount becomes
		// 100/10*4 = 40, and price becomes (40+50+30)/10 = 12. The old amount and amountandtax are
		// named for exclusion because the expressions redefine both names.
		String[] selector = SalGrossProfitRptHelper.getSelectFieldAddExclude(new String[] { 
				"group", "unitcost", "actualcost",
				"(exchangerate * amount / baseqty * ( baseqty - verbaseqty - busqty ) + localverifyamt + busamount) / baseqty price",
				// 含税价
				"(exchangerate * amountandtax / baseqty * ( baseqty - verbaseqty - busqty ) + localverifyamtandtax + busamountandtax) / baseqty taxprice",
				"amount*exchangerate*(baseqty - verbaseqty - busqty)/baseqty  amount",
				"amountandtax*exchangerate*(baseqty - verbaseqty - busqty)/baseqty  amountandtax",
				"localverifyamt", "busamount", "localverifyamtandtax", "busamountandtax" },
				new StringBuilder("amount").append(",").append("amountandtax").toString());
		amountDataSet = amountDataSet.select(selector);
		return amountDataSet;
	}


}
