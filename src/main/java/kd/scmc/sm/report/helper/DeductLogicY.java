/*
 * Builds, as AlgoX datasets, the per-entry totals of verified and estimated-receivable quantities
 * and amounts for a sales gross profit report, and prepares the amount and cost data around them.
 * getBusAndVerifyDataSet either sums verification records alone or merges them with business rows,
 * deducts within each group and sums per billentryid. The cost dataset from searchParam is joined
 * in one of two places: costJoinVerify when isPrepareData is false, or beforeHandleDataSet when it
 * is true. handleAmount then adds the calculation fields and applies currency price and amount
 * precisions.
 */
package kd.scmc.sm.report.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.report.function.SynFieldFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitAggFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitCalVerifyFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitDeductionFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitGroupSetFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitHandleFullAmountFunction;

/**
 * 核心的一段抵扣。 做一些朴素的抵扣。 并返回当中计算的过程值。
 * 
 **/
public class DeductLogicY extends AbstractSalCrossProfitLogicY {

    /**
     * The session and search parameters go to the parent; searchParam is later read for the
     * ReportQueryParam and the costdatasetx cost dataset.
     */
    public DeductLogicY(JobSession session, Map<String, Object> searchParam) {
        super(session, searchParam);
    }

	@Override
    protected DataSetX getBusAndVerifyDataSet(List<Long> imIds,Set<Long> settleOrgIds, FilterInfo filterInfo) {
        SalGrossProfitXQueryHelper queryVerifyAndBusExec = new SalGrossProfitXQueryHelper(verifySession);
        DataSetX verifyDataSetX = queryVerifyAndBusExec.queryVerifyDataSet_improve(imIds, settleOrgIds,
            filterInfo, this.queryParam);
        verifyDataSetX = adjustVerifyDataSet(verifyDataSetX, imIds, settleOrgIds, filterInfo);

        verifyDataSetX = verifyDataSetX.map(new SalGrossProfitCalVerifyFunction(verifyDataSetX.getRowMeta()));
        DataSetX verifyDataSetTotal;
        boolean isCancelArBusAdjust = false;
        // The custom parameter counts only when it is the String "true"; a Boolean or any other
        // value leaves the adjustment on.
        if(searchParam.get("ReportQueryParam") != null){
            ReportQueryParam queryParam = (ReportQueryParam)searchParam.get("ReportQueryParam");
            if(queryParam.getCustomParam().get("cancelarbusadjust") instanceof String
                    && "true".equals(queryParam.getCustomParam().get("cancelarbusadjust"))){
                isCancelArBusAdjust = true;
            }
        }
        // This branch also runs when isNever reports true for imIds.
        if (isCancelArBusAdjust || SalGrossProfitXQueryHelper.isNever(imIds)) {// 不反算暂估应收
            // 核销记录按billentryid分组汇总，暂估应收字段补零
            Grouper groupby = verifyDataSetX.groupBy(new String[] {"billentryid"});
            verifyDataSetX = groupby.sum("verbaseqty").sum("localverifyamt").sum("localverifyamtandtax");
            verifyDataSetTotal = SalGrossProfitXQueryHelper.addBigDecimalFields(verifyDataSetX, addBusFieldNames);
        }else{
            // 添加计算类型和分组字段，用于将核销数据和本期暂估应收数据正确分组
            Field[] subAddFields = new Field[] {new Field("calctype", DataType.StringType),
                new Field("grouptype", DataType.LongType)};
            // Verification rows are tagged calctype "1" and group type 1 before the group-set
            // function runs on billentryid.
            Object[] subAddValueA = new Object[] {"1", 1L};
            verifyDataSetX = verifyDataSetX.addFields(subAddFields, subAddValueA);
            verifyDataSetX = verifyDataSetX
                    .map(new SalGrossProfitGroupSetFunction(verifyDataSetX.getRowMeta(), "1", "billentryid"));

            // Called with empty id collections, unlike the query for part B; the left join keeps
            // every verification row, whether or not business data matches.
            DataSetX busDataSetXJoin = queryVerifyAndBusExec.queryBusDataSet_improve(new ArrayList<Long>(),
                    new HashSet<>(), filterInfo, this.queryParam);
            DataSetX verifyDataSetPartA = verifyDataSetX.leftJoin(busDataSetXJoin).on("billentryid", "bussrcentryid")
                    .select(verifyDataSetX.getRowMeta().getFieldNames(), busDataSetXJoin.getRowMeta().getFieldNames());

            // 1.业务数据
            DataSetX busDataSetY = queryVerifyAndBusExec.queryBusDataSet_improve(imIds, settleOrgIds, filterInfo, this.queryParam);
            // 2.核销数据
            DataSetX verifyDataSetY = queryVerifyAndBusExec.queryVerifyDataSet_improve(new ArrayList<Long>(),
                new HashSet<>(), filterInfo, this.queryParam);

            // Part B is tagged calctype "2", so in the sort below its rows follow part A rows of
            // the same billentryid.
            Object[] subAddValueB = new Object[] {"2", 2L};
            verifyDataSetY = verifyDataSetY.addFields(subAddFields, subAddValueB);

            // The right join keeps every business row for imIds, including those with no
            // verification record.
            DataSetX verifyDataSetPartB = verifyDataSetY.rightJoin(busDataSetY).on("billentryid", "bussrcentryid")
                    .select(verifyDataSetY.getRowMeta().getFieldNames(), busDataSetY.getRowMeta().getFieldNames());

            String[] sourceFields = new String[] {"bussrcentryid", "bizdate"};
            String[] targetFields = new String[] {"billentryid", "createtime"};

            // Maps bussrcentryid onto billentryid and bizdate onto createtime, so part B uses the
            // same key and time columns as part A for the union, sort and grouping.
            verifyDataSetPartB = verifyDataSetPartB
                    .map(new SynFieldFunction(sourceFields, targetFields, verifyDataSetPartB.getRowMeta()));
            verifyDataSetPartB = verifyDataSetPartB.map(new SalGrossProfitGroupSetFunction(
                verifyDataSetPartB.getRowMeta(), "2", "billentryid"));
            verifyDataSetTotal = verifyDataSetPartA.union(verifyDataSetPartB);
            // Within each entry, rows are ordered by calc type and then by creation time; the
            // deduction function reads them in this order.
            verifyDataSetTotal = verifyDataSetTotal.orderBy(new String[] {"billentryid", "calctype", "createtime"});
            Grouper groupby = verifyDataSetTotal.groupBy(new String[] {"grouptype"});
            DataSetX result =
                    groupby.reduceGroup(new SalGrossProfitDeductionFunction(verifyDataSetTotal.getRowMeta()));
            
            // The deducted rows are summed back to one row per billentryid over both the
            // verification and the business figures.
            Grouper groupbyTotal = result.groupBy(new String[] {"billentryid"});
            verifyDataSetTotal =
                    groupbyTotal.sum("verbaseqty").sum("localverifyamt").sum("localverifyamtandtax")
                            .sum("busqty").sum("busamount").sum("busamountandtax");
        }

        // The prepare-data path joins the cost data in beforeHandleDataSet, so this join is
        // skipped there.
        if(!isPrepareData()) {
        	log.info("cost join verify");
        	verifyDataSetTotal = costJoinVerify(verifyDataSetTotal);
        }
        
        return verifyDataSetTotal;
    }

	@Override
    protected DataSetX handleAmount(DataSetX amountDataSet) {
		
        // 添加真正需要的字段
        amountDataSet = SalGrossProfitXQueryHelper.addBigDecimalFields(amountDataSet, CALC_FIELDS);
    	
		// Loads every currency record, using the always-true 1=1 filter, with its price and amount
		// precisions; the map function receives this map.
		Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency",
				"id, priceprecision, amtprecision", new QFilter[] { QFilter.of("1=1") });

		amountDataSet=amountDataSet.map(new SalGrossProfitHandleFullAmountFunction(amountDataSet.getRowMeta(),currencyMap));
		
		return amountDataSet;
	}

	@Override
    protected DataSetX beforeHandleDataSet(DataSetX prepareDataSet) {
		
		// Only in prepare-data mode: joins cost onto each inventory entry, then aggregates the
		// four amount columns per invid group.
		if(isPrepareData()) {
			log.info("isPrepareData=true");
			
			DataSetX costDataSetX = (DataSetX) searchParam.get("costdatasetx");
			
			// The left join keeps each inventory entry that has no cost row.
			JoinDataSetX join = prepareDataSet.leftJoin(costDataSetX);
	        prepareDataSet = join.on("inventryid", "costentryid").select(prepareDataSet.getRowMeta().getFieldNames(),
	        		costDataSetX.getRowMeta().getFieldNames());
	        // Sorted by invid and entry sequence before the group fields are set.
	        prepareDataSet = prepareDataSet.orderBy(new String[] {"invid", "inventryseq"});
			
        	Field[] subAddFields = new Field[] {new Field(CALCFIELD[0], DataType.StringType),
                    new Field(CALCFIELD[1], DataType.LongType)};
            Object[] subAddValueA = new Object[] {"1", 1L};

            prepareDataSet = prepareDataSet.addFields(subAddFields, subAddValueA);
            prepareDataSet = prepareDataSet.map(
                    new SalGrossProfitGroupSetFunction(prepareDataSet.getRowMeta(), "1", "invid"));
            // Groups on the second helper field set per invid and aggregates actualcost,
            // adjustamt, amount and amountandtax with SalGrossProfitAggFunction.
            prepareDataSet = prepareDataSet.groupBy(new String[] {CALCFIELD[1]}).reduceGroup(
                new SalGrossProfitAggFunction(new String[] {"actualcost", "adjustamt", "amount", "amountandtax"}));
            // The helper grouping fields are dropped once aggregation is finished.
            prepareDataSet = prepareDataSet.removeFields(CALCFIELD);
		}
		return prepareDataSet;
    }

	/**
	 * Needs a ReportQueryParam that isFromExtreme accepts, and also needs isKitSale to be true.
	 */
	private boolean isPrepareData() {
		return searchParam.get("ReportQueryParam")!=null 
				&& SalGrossProfitXQueryHelper.isFromExtreme((ReportQueryParam)searchParam.get("ReportQueryParam"))
				&& KitSalesHelper.isKitSale();
	}
	
	private DataSetX costJoinVerify(DataSetX verifyDataSetTotal) {
        DataSetX costDataSetX = (DataSetX) searchParam.get("costdatasetx");
        // A full join keeps cost rows without verification and verification rows without cost.
        verifyDataSetTotal = costDataSetX.fullJoin(verifyDataSetTotal).on("costentryid", "billentryid").select(
        		costDataSetX.getRowMeta().getFieldNames(),
        		verifyDataSetTotal.getRowMeta().getFieldNames());

        // Maps costentryid onto billentryid, so rows coming only from the cost side also carry an
        // entry id in billentryid.
        verifyDataSetTotal = verifyDataSetTotal.map(new SynFieldFunction(new String[] {"costentryid"},
            new String[] {"billentryid"}, verifyDataSetTotal.getRowMeta()));
        
        return verifyDataSetTotal;
	}
	

}
