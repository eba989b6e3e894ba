/*
 * Builds the sales-outbound-based gross profit steps on AlgoX DataSetX pipelines, using the
 * inherited verifySession, queryParam and searchParam. Verification records are queried, adjusted,
 * mapped and summed per outbound entry, with zero provisional receivable columns added. Prepared
 * rows are left-joined to a cost DataSetX taken from searchParam. Actual cost is then recomputed,
 * either by kit-sale grouping or row by row, and amounts are finally reduced to currency
 * precision.
 */
package kd.scmc.sm.report.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.report.function.NullFieldsFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitCalVerifyFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitCalcCostFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitGroupSetFunction;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitHandleAmountFunction;

public class CommonLogicY extends AbstractSalCrossProfitLogicY {
	private static final Log LOG = LogFactory.getLog(CommonLogicY.class);
	/**
	 * These are the fields passed to NullFieldsFunction at the start of handleAmount, before any
	 * cost arithmetic reads them.
	 */
	private static final String[] verifyFields = { "unitcost", "actualcost", "adjustamt", "verbaseqty", "localverifyamt",
			"localverifyamtandtax", "busqty", "busamount", "busamountandtax" };
	
	/**
	 * The session and params go to the parent, which supplies verifySession, queryParam and
	 * searchParam used below.
	 */
	public CommonLogicY(JobSession session,Map<String,Object> params) {
		super(session,params);
	}
	
	/**
	 * 以销售出库为基准核销，按分录汇总核销数量和金额
	 */
	@Override
	protected DataSetX getBusAndVerifyDataSet(List<Long> imIds, Set<Long> settleOrgIds ,FilterInfo filterInfo) {
		LOG.info("以销售出库为基准查询核销记录开始");

		// Attaches to the inherited verifySession instead of opening a new session.
		SalGrossProfitXQueryHelper queryBusExec = new SalGrossProfitXQueryHelper(verifySession);
		DataSetX verifyDataSetX = queryBusExec.queryVerifyDataSet_improve(imIds,settleOrgIds,filterInfo,queryParam);
		verifyDataSetX=adjustVerifyDataSet(verifyDataSetX,imIds,settleOrgIds,filterInfo);
		verifyDataSetX = verifyDataSetX.map(new SalGrossProfitCalVerifyFunction(verifyDataSetX.getRowMeta()));
		
		// Collapses several verification records of one outbound entry into a single row. For
		// example, records with verbaseqty 3 and 2 for the same billentryid become one row with 5.
		Grouper groupby = verifyDataSetX.groupBy(new String[] {"billentryid"});
		verifyDataSetX = groupby.sum("verbaseqty").sum("localverifyamt").sum("localverifyamtandtax");
		// The addBusFieldNames columns are added as BigDecimal fields, so the grouped rows carry
		// the provisional receivable columns the later steps read.
		verifyDataSetX = SalGrossProfitXQueryHelper.addBigDecimalFields(verifyDataSetX, addBusFieldNames);
		return verifyDataSetX;
	}
	
	/**
	 * 以销售出库为基准
	 */
	@Override
	protected DataSetX handleAmount(DataSetX amountDataSet) {
		amountDataSet = amountDataSet.map(new NullFieldsFunction(amountDataSet.getRowMeta(),verifyFields));
		amountDataSet = beforeHandAmount(amountDataSet);
		// CALC_FIELDS are added after cost is settled and before the currency step. The currency
		// step loads every bd_currency record (filter 1=1) keyed by id, with its price and amount
		// precision, for the amount function.
		amountDataSet = SalGrossProfitXQueryHelper.addBigDecimalFields(amountDataSet, CALC_FIELDS);

		// 币别的单价精度和金额精度
		Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency",
				"id, priceprecision, amtprecision", new QFilter[]{QFilter.of("1=1")});
		// 处理金额数据,因为要根据单价精度和金额精度将金额缩小成指定的精度
		amountDataSet = amountDataSet.map(new SalGrossProfitHandleAmountFunction(amountDataSet.getRowMeta(), currencyMap));

		return amountDataSet;
	}
	
	@Override
	protected DataSetX beforeHandleDataSet(DataSetX prepareDataSet) {
		// The cost DataSetX must already be stored in searchParam under "costdatasetx" before this
		// runs.
		DataSetX costDataSetX = (DataSetX) searchParam.get("costdatasetx");
		JoinDataSetX join = prepareDataSet.leftJoin(costDataSetX);
		// A left join keeps every prepared row, including rows with no cost entry, and carries all
		// columns from both sides.
		prepareDataSet = join.on("inventryid", "costentryid").select(
				prepareDataSet.getRowMeta().getFieldNames(), costDataSetX.getRowMeta().getFieldNames());

		return prepareDataSet;
	}
	
	private DataSetX beforeHandAmount(DataSetX amountDataSet) {
		// The kit-sale path is taken only when a ReportQueryParam is present, it comes from the
		// extreme version, and kit sales are enabled; otherwise costs are recomputed row by row.
		if(searchParam.get("ReportQueryParam") != null 
		   && SalGrossProfitXQueryHelper.isFromExtreme((ReportQueryParam)searchParam.get("ReportQueryParam"))
		   && KitSalesHelper.isKitSale() ) {//如果是套包销分析极速版且是套包销
			//按照核心企业销售出库单的id+分录序列排序,然后对组序列赋值
			amountDataSet = amountDataSet.orderBy(new String[] { "invid", "inventryseq" });
			//添加组序列字段
			amountDataSet = amountDataSet.addFields(new Field[]{new Field(CALCFIELD[0], DataType.StringType),new Field(CALCFIELD[1], DataType.LongType)},
					new Object[] {"1",1L});
			//按照组序列分组
			amountDataSet = amountDataSet.map(new SalGrossProfitGroupSetFunction(amountDataSet.getRowMeta(), "1","invid"));
			
			//计算单位成本和成本
			amountDataSet = amountDataSet.groupBy(new String[] {CALCFIELD[1]}).reduceGroup(new SalGrossProfitCalcCostFunction());
			// The temporary group columns are dropped, so both paths return the same row shape.
			amountDataSet = amountDataSet.removeFields(CALCFIELD);
		}else {
			//实际成本加上调整金额，核销数量不等于基本数量时按核销数量重算
			amountDataSet = amountDataSet.map(new MapFunction() {
				@Override
				public RowX map(RowX rowX) {
					int baseQtyIndex = getResultRowMeta().getFieldIndex("baseqty");
					int verBaseQtyIndex = getResultRowMeta().getFieldIndex("verbaseqty");
					int unitcostIndex = getResultRowMeta().getFieldIndex("unitcost");
					int actualCostIndex = getResultRowMeta().getFieldIndex("actualcost");
					int adjustCostAmtIndex = getResultRowMeta().getFieldIndex("adjustamt");
					
					BigDecimal baseQty = rowX.getBigDecimal(baseQtyIndex);
					BigDecimal verBaseQty = rowX.getBigDecimal(verBaseQtyIndex);
					BigDecimal unitCost = rowX.getBigDecimal(unitcostIndex);
					BigDecimal adjustCostAmt = rowX.getBigDecimal(adjustCostAmtIndex);
					BigDecimal actualCost = rowX.getBigDecimal(actualCostIndex);
					
					// When the quantities differ, cost is rebuilt from the verified quantity. For
					// example, baseqty 10, verbaseqty 4, unitcost 2.5 and adjustamt 1 give 4 × 2.5
					// = 10, plus 1, for 11. When they are equal, as with actualcost 25, the result
					// is 25 + 1 = 26.
					if(baseQty.compareTo(verBaseQty) != 0) {
						//核销数量不等于基准数量时，实际成本=核销数量*单位成本+调整金额
						actualCost = verBaseQty.multiply(unitCost).setScale(10, BigDecimal.ROUND_HALF_UP);
						rowX.set(actualCostIndex,actualCost.add(adjustCostAmt));
					}else {
						rowX.set(actualCostIndex,actualCost.add(adjustCostAmt));
					}

					return rowX;
				}

				@Override
				public RowMeta getResultRowMeta() {
					// The row is changed in place, so the output keeps the source row meta.
					return super.getSourceRowMeta();
				}
			});
		}
		
		return amountDataSet;
	}
}
