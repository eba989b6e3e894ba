/*
 * Builds the sales-outbound-based steps of the gross profit report on plain DataSets. The
 * verification query runs as a distributed AlgoX job and its output is read back as a DataSet. The
 * provisional receivable columns are filled with zeros instead of being joined from bills. Amount
 * rows are then split by whether the verified quantity equals the base quantity.
 */
package kd.scmc.sm.report.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitCalVerifyFunction;

public class CommonLogicX extends AbstractSalCrossProfitLogicX {
	private static final Log LOG = LogFactory.getLog(CommonLogicX.class);

	/**
	 * 以销售出库为基准核销
	 */
	@Override
	protected DataSet[] getBusAndVerifyDataSet(List<Long> imEntryIds, Set<Long> imIds,Map<Long, Set<Long>> orgToIDs ,FilterInfo filterInfo) {
		// Slot 0 holds provisional receivable rows and slot 1 holds verification rows; this
		// variant leaves slot 0 null.
		DataSet[] busAndVerifyDataSet = new DataSet[2];

		LOG.info("以销售出库为基准查询核销记录开始");
		// Each call opens its own session named after the class, and the query, map and sort below
		// all attach to it.
		JobSession verifySession=AlgoX.createSession(CommonLogicX.class.getSimpleName());
		SalGrossProfitXQueryHelper queryBusExec = new SalGrossProfitXQueryHelper(verifySession);
		DataSetX verifyDataSetX = queryBusExec.queryVerifyDataSet(imEntryIds, orgToIDs, filterInfo);
		verifyDataSetX=verifyDataSetX.map(new SalGrossProfitCalVerifyFunction(verifyDataSetX.getRowMeta()));
		verifyDataSetX=verifyDataSetX.orderBy(SalGrossProfitRptHelper.getVerifySortFields());
		// The output is registered before commit, and its id is kept so the finished job's rows
		// can be read back.
		DataSetOutput verifyOutput=new DataSetOutput(verifyDataSetX.getRowMeta());
		String verifyOutPutId=verifyOutput.getId();
		verifyDataSetX.output(verifyOutput);
		// The job is committed with a 3600-second limit, and the output is read only after this
		// returns.
		verifySession.commit(3600,TimeUnit.SECONDS);
		DataSet result4Verify = verifySession.readDataSet(verifyOutPutId);
		// Projects the job result onto the verification alias fields that the later steps refer
		// to.
		result4Verify = result4Verify.select(SalGrossProfitRptHelper.getVerifyAlisFields());

		LOG.info("以销售出库为基准查询核销记录结束");

		busAndVerifyDataSet[0] = null;
		busAndVerifyDataSet[1] = result4Verify;
		return busAndVerifyDataSet;
	}

	/**
	 * 补充暂估应收相关字段，值均为0
	 */
	@Override
	protected DataSet handldBusDataSet(DataSet totalResult, DataSet busDataSet) {
		// Adds three constant BigDecimal zero columns, so later amount formulas find busqty,
		// busamount and busamountandtax even though no provisional receivable rows exist here.
		totalResult = totalResult.addFields(new String[] { "Cast(0 as BigDecimal)", "Cast(0 as BigDecimal)", "Cast(0 as BigDecimal)" },
				new String[] { "busqty", "busamount", "busamountandtax" });
		
		return totalResult;
	}

	/**
	 * 按核销数量是否等于基本数量分别取字段后合并
	 */
	@Override
	protected DataSet handldAmount(DataSet amountDataSet) {
		// The two filters split the rows on the quantity comparison, and each half takes its own
		// select list via the true/false flag. Both select lists must produce matching columns for
		// the union to recombine them.
		DataSet amountDataSet4QtyNotEquals = amountDataSet.where("verbaseqty != baseqty")
				.select(SalGrossProfitRptHelper.getIncludeSelectFields(false));
		DataSet amountDataSet4QtyEquals = amountDataSet.where("verbaseqty = baseqty")
				.select(SalGrossProfitRptHelper.getIncludeSelectFields(true));
		amountDataSet = amountDataSet4QtyNotEquals.union(amountDataSet4QtyEquals);

		return amountDataSet;
	}
}
