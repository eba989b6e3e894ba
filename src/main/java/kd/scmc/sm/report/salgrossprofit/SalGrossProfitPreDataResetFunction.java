/*
 * Prepares opening rows by copying verified amounts into the sales amount columns and computing
 * gross profit from them. The constructor resolves each column position once from the source row
 * meta. map then reads the verified quantity, verified amounts and actual cost and writes the
 * results back into the same row, so the output keeps the source columns. Unlike the
 * amount-handling functions, it applies no currency precision and leaves prices as they are.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Description: 期初数据重置：销售金额直接取核销金额，数量取核销后数量，其余金额与业务数量置零
 */
public class SalGrossProfitPreDataResetFunction extends MapFunction {

    int baseQtyIndex;
    int amountIndex;
    int amountAndTaxIndex;
    int verBaseQtyIndex;
    int localverifyAmtIndex;
    int localverifyAmtAndTaxIndex;
    int salAmountIndex;
    int taxsalamountIndex;
    int salgrossprofitIndex;
    int actualCostIndex;
    int busQtyIndex;
    int busAmountIndex;
    int busAmountandtaxIndex;
    RowMeta rowMeta;

    public SalGrossProfitPreDataResetFunction(RowMeta sourceRowMeta) {

        this.rowMeta = sourceRowMeta;

        baseQtyIndex = rowMeta.getFieldIndex("baseqty");
        verBaseQtyIndex = rowMeta.getFieldIndex("verbaseqty");
        amountIndex = rowMeta.getFieldIndex("amount");
        amountAndTaxIndex = rowMeta.getFieldIndex("amountandtax");
        localverifyAmtIndex = rowMeta.getFieldIndex("localverifyamt");
        localverifyAmtAndTaxIndex = rowMeta.getFieldIndex("localverifyamtandtax");
        actualCostIndex = rowMeta.getFieldIndex("actualcost");
        salAmountIndex = rowMeta.getFieldIndex("salamount");
        taxsalamountIndex = rowMeta.getFieldIndex("taxsalamount");
        salgrossprofitIndex = rowMeta.getFieldIndex("salgrossprofit");
        busQtyIndex = rowMeta.getFieldIndex("busqty");
        busAmountIndex = rowMeta.getFieldIndex("busamount");
        busAmountandtaxIndex = rowMeta.getFieldIndex("busamountandtax");

    }

    @Override
    public RowX map(RowX rowX) {
        // All values are read before any column is set, so the writes below cannot change what is
        // used. A null verified amount or actual cost is not defaulted, and subtract then throws.
        BigDecimal verBaseQty = rowX.getBigDecimal(verBaseQtyIndex);//核销后数量
        BigDecimal localverifyAmt = rowX.getBigDecimal(localverifyAmtIndex);
        BigDecimal localverifyAmtAndTax = rowX.getBigDecimal(localverifyAmtAndTaxIndex);
        BigDecimal actualCost = rowX.getBigDecimal(actualCostIndex);

        // Amounts are copied without rescaling; taxsalamount takes the tax-inclusive verified
        // amount.
        rowX.set(salAmountIndex, localverifyAmt);
        rowX.set(taxsalamountIndex, localverifyAmtAndTax);

        rowX.set(amountIndex, BigDecimal.ZERO);
        rowX.set(amountAndTaxIndex, BigDecimal.ZERO);
        rowX.set(baseQtyIndex, verBaseQty);
        rowX.set(busQtyIndex, BigDecimal.ZERO);
        rowX.set(busAmountIndex, BigDecimal.ZERO);
        rowX.set(busAmountandtaxIndex, BigDecimal.ZERO);
        // Gross profit is the verified amount minus actual cost, with no rounding: 100 minus
        // 80.456 gives 19.544.
        BigDecimal salgrossprofit = localverifyAmt.subtract(actualCost);
        rowX.set(salgrossprofitIndex, salgrossprofit);
        return rowX;

    }

    /**
     * Returns the source meta unchanged, because map only overwrites existing columns.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return super.getSourceRowMeta();
    }

}
