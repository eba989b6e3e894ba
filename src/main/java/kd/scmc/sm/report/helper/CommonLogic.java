/*
 * SDK-deprecated report logic that supplies only verification records and no estimated
 * receivables. It reads ar_verifyrecord rows whose entries are revenue confirmation bills,
 * filtered by the ardate start and end values. It leaves the bus slot null and sets bus quantity
 * and amount to zero in handldBusDataSet. handldAmount then narrows the output to the include
 * fields of SalGrossProfitRptHelper.
 */
package kd.scmc.sm.report.helper;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 毛利销售报表后台类。
 */
@SdkDeprecated
public class CommonLogic extends AbstractSalCrossProfitLogic {

    @Override
    protected DataSet[] getBusAndVerifyDataSet(DataSet prepareDataSet, FilterInfo filterInfo) {

        // 结果数据集
        DataSet[] busAndVerifyDataSet = new DataSet[2];

        // 取核销记录
        QFilter filter =
            SalGrossProfitRptHelper.getDateFilter(filterInfo, "entry.e_billdate", "ardate_startdate", "ardate_enddate")
                .and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));

        // Rescaling example for the select below: localverifyamtandtax 113 with localverifyamt 200
        // and verifyamount 100 becomes 226, and a zero verifyamount yields 0 instead of dividing
        // by zero.
        DataSet verifyDataSet =
            QueryServiceHelper.queryDataSet(getClass().getName(), "ar_verifyrecord",
                SalGrossProfitRptHelper.getVerifySelectors(), new QFilter[] {filter},
                SalGrossProfitRptHelper.getVerifySort());
        // The tax-inclusive amount is read in the transaction currency; it is rescaled by local over
        // transaction amount, as SalGrossProfitCalVerifyFunction does for the X logics.
        verifyDataSet = verifyDataSet.select("billentryid", "verbaseqty", "localverifyamt",
            "(CASE WHEN verifyamount = Cast(0 as BigDecimal) THEN Cast(0 as BigDecimal) ELSE localverifyamtandtax * localverifyamt / verifyamount END) localverifyamtandtax");

        // Nothing is read for the estimated side, and handldBusDataSet below ignores its
        // busDataSet argument.
        busAndVerifyDataSet[0] = null;
        busAndVerifyDataSet[1] = verifyDataSet;
        return busAndVerifyDataSet;
    }

    /**
     * 不处理暂估应收数据，业务数量与金额置0
     */
    @Override
    protected DataSet handldBusDataSet(DataSet totalResult, DataSet busDataSet) {
        // Keeps the joined verification columns and adds a constant zero for busqty and busamount,
        // so no estimated receivable enters the totals.
        totalResult = totalResult.select(SalGrossProfitRptHelper.getSelectFieldAdd("group",
            "unitcost", "actualcost", "adjustamt", "verbaseqty", "localverifyamt", "localverifyamtandtax", "0 busqty", "0 busamount"));
        return totalResult;

    }

    @Override
    protected DataSet handldAmount(DataSet amountDataSet) {
        amountDataSet = amountDataSet.select(SalGrossProfitRptHelper.getIncludeSelectFields());
        return amountDataSet;
    }

}
