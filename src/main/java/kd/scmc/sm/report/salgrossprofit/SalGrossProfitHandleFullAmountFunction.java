/*
 * Computes full sales amounts, unit prices, actual cost and gross profit for each row. It combines
 * the not-yet-settled share of the source document amount with the verified and business amounts
 * already held in local currency. The constructor resolves column positions once. map first
 * replaces nulls in a fixed set of numeric columns with zero, then prorates the document amounts,
 * derives prices, adds the cost adjustment, and finally rounds totals to the row currency's amount
 * precision. Rows are changed in place and keep the source columns.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

public class SalGrossProfitHandleFullAmountFunction extends MapFunction {

    /**
     * Currency objects keyed by id; may be null, in which case amounts round to 2 decimals.
     */
    Map<Object, DynamicObject> currencyMap;
    int baseQtyIndex;
    int verBaseQtyIndex;
    int busQtyIndex;
    int amountIndex;
    int amountAndTaxIndex;
    int exchangerateIndex;
    int localverifyAmtIndex;
    int localverifyAmtAndTaxIndex;
    int busamountIndex;
    int busamountandtaxIndex;
    int adjustCostAmtIndex;
    int actualCostIndex;
    int priceIndex;
    int taxpriceIndex;
    int unitcostIndex;
    int currencyIndex;
    int salAmountIndex;
    int taxsalamountIndex;
    int unitgrossprofitIndex;
    int salgrossprofitIndex;
    RowMeta rowMeta;
    /**
     * Columns that map defaults to zero when null, so the arithmetic below can read them without
     * null checks. baseqty, amount, amountandtax and exchangerate are not in this list and are
     * used in arithmetic directly.
     */
    private static final String[] nullFields = new String[]{"unitcost", "actualcost", "adjustamt", "verbaseqty", "localverifyamt", "localverifyamtandtax", "busqty", "busamount", "busamountandtax"};
    private int[] nullFieldIndexs;

    public SalGrossProfitHandleFullAmountFunction(RowMeta sourceRowMeta, Map<Object, DynamicObject> currencyMap) {
        this.currencyMap = currencyMap;
        this.rowMeta = sourceRowMeta;
        // flag always advances together with i, so the index array lines up position for position
        // with nullFields.
        this.nullFieldIndexs = new int[nullFields.length];
        int flag = 0;
        for(int i = 0; i < nullFields.length; ++i) {
            String field = nullFields[i];
            this.nullFieldIndexs[flag] = sourceRowMeta.getFieldIndex(field);
            ++flag;
        }

        baseQtyIndex = rowMeta.getFieldIndex("baseqty");
        verBaseQtyIndex = rowMeta.getFieldIndex("verbaseqty");
        busQtyIndex = rowMeta.getFieldIndex("busqty");
        amountIndex = rowMeta.getFieldIndex("amount");
        amountAndTaxIndex = rowMeta.getFieldIndex("amountandtax");
        exchangerateIndex = rowMeta.getFieldIndex("exchangerate");
        localverifyAmtIndex = rowMeta.getFieldIndex("localverifyamt");
        localverifyAmtAndTaxIndex = rowMeta.getFieldIndex("localverifyamtandtax");
        busamountIndex = rowMeta.getFieldIndex("busamount");
        busamountandtaxIndex = rowMeta.getFieldIndex("busamountandtax");
        adjustCostAmtIndex = rowMeta.getFieldIndex("adjustamt");
        actualCostIndex = rowMeta.getFieldIndex("actualcost");
        priceIndex = rowMeta.getFieldIndex("price");
        taxpriceIndex = rowMeta.getFieldIndex("taxprice");
        unitcostIndex = rowMeta.getFieldIndex("unitcost");
        currencyIndex = rowMeta.getFieldIndex("currency");
        salAmountIndex = rowMeta.getFieldIndex("salamount");
        taxsalamountIndex = rowMeta.getFieldIndex("taxsalamount");
        unitgrossprofitIndex = rowMeta.getFieldIndex("unitgrossprofit");
        salgrossprofitIndex = rowMeta.getFieldIndex("salgrossprofit");
    }

    public RowX map(RowX rowX) {
        this.getResultRowMeta();
        int sourceLen = this.nullFieldIndexs.length;

        // Zeroing happens before any value is read, so each later read of these columns sees zero
        // instead of null.
        for(int i = 0; i < sourceLen; ++i) {
            Object obj = rowX.get(this.nullFieldIndexs[i]);
            if (obj == null) {
                rowX.set(this.nullFieldIndexs[i], BigDecimal.ZERO);
            }
        }

        BigDecimal baseQty = rowX.getBigDecimal(baseQtyIndex);//出库数量
        BigDecimal verBaseQty = rowX.getBigDecimal(verBaseQtyIndex);//核销数量
        BigDecimal busQty = rowX.getBigDecimal(busQtyIndex);//业务数量

        // Quantity not yet covered by verification or business records: baseqty 10, verbaseqty 4
        // and busqty 2 give 4.
        BigDecimal remainQty = baseQty.subtract(verBaseQty).subtract(busQty);//剩余数量 = 数量-核销数量-业务数量

        BigDecimal amount = rowX.getBigDecimal(amountIndex);//源单单价中数量的无税金额
        BigDecimal amountAndTax = rowX.getBigDecimal(amountAndTaxIndex);//源单单价中数量的含税金额
        BigDecimal exchangerate = rowX.getBigDecimal(exchangerateIndex);

        BigDecimal localverifyAmt = rowX.getBigDecimal(localverifyAmtIndex);//源单明细核销中数量的无税本位币金额
        BigDecimal localverifyAndTaxAmt = rowX.getBigDecimal(localverifyAmtAndTaxIndex);//源单明细核销中数量的含税本位币金额
        BigDecimal busamount = rowX.getBigDecimal(busamountIndex);//业务中数量的无税本位币金额
        BigDecimal busamountandTax = rowX.getBigDecimal(busamountandtaxIndex);//业务中数量的含税本位币金额

        // A zero base quantity would make the divisions fail, so prices and the prorated document
        // amounts are set to zero. The sales amounts then reduce to the verified plus business
        // amounts.
        if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
            rowX.set(priceIndex, BigDecimal.ZERO);//数量为零时无税单价为零
            rowX.set(taxpriceIndex, BigDecimal.ZERO);//数量为零时含税单价为零
            rowX.set(amountIndex, BigDecimal.ZERO);//数量为零时数量金额为零
            rowX.set(amountAndTaxIndex, BigDecimal.ZERO);//数量为零时数量价税合计为零
        } else {
            // The document amount is converted with the exchange rate and prorated by remainQty /
            // baseQty. With rate 1, amount 50 and the quantities above, this is 50 × 4 / 10 = 20.
            // The unit price spreads that amount, plus a verified 30 and business 15, over
            // baseqty: 65 / 10 = 6.5. Both values keep 10 decimals, rounded half up.
            BigDecimal calcAmount = exchangerate.multiply(amount).multiply(remainQty).divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);
            BigDecimal price = calcAmount.add(localverifyAmt).add(busamount).divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);

            BigDecimal calcAmountAndTax = exchangerate.multiply(amountAndTax).multiply(remainQty).divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);
            BigDecimal taxPrice = calcAmountAndTax.add(localverifyAndTaxAmt).add(busamountandTax).divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);

            rowX.set(priceIndex, price);
            rowX.set(taxpriceIndex, taxPrice);
            rowX.set(amountIndex, calcAmount);
            rowX.set(amountAndTaxIndex, calcAmountAndTax);
        }

        BigDecimal adjustCostAmt = rowX.getBigDecimal(adjustCostAmtIndex);
        BigDecimal actualCost = rowX.getBigDecimal(actualCostIndex);
        // The cost adjustment is added to actual cost before rounding, so gross profit reflects
        // the adjusted cost.
        actualCost = actualCost.add(adjustCostAmt);
        rowX.set(actualCostIndex, actualCost);
        BigDecimal price = rowX.getBigDecimal(priceIndex);
        // amount and amountAndTax are read again so they hold the prorated values written above
        // rather than the original document totals.
        amount = rowX.getBigDecimal(amountIndex);
        amountAndTax = rowX.getBigDecimal(amountAndTaxIndex);

        BigDecimal unitCost = rowX.getBigDecimal(unitcostIndex);
        Long currencyID = rowX.getLong(currencyIndex);
        int amtprecision = 2;
        if (this.currencyMap != null) {
            DynamicObject currency = this.currencyMap.get(currencyID);
            if (currency != null) {
                amtprecision = currency.getInt("amtprecision");
            }
        }

        // Sales amount is the prorated document amount plus the verified and business amounts,
        // rounded to currency precision: 20 + 30 + 15 gives 65.00 at precision 2. The unit price
        // stays unrounded.
        BigDecimal salAmount = amount.add(localverifyAmt).add(busamount);
        salAmount = salAmount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        BigDecimal taxsalamount = amountAndTax.add(localverifyAndTaxAmt).add(busamountandTax);
        taxsalamount = taxsalamount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        actualCost = actualCost.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        rowX.set(actualCostIndex, actualCost);
        BigDecimal unitgrossprofit = price.subtract(unitCost);
        // Gross profit subtracts the rounded cost from the rounded sales amount, so both sides use
        // the same precision.
        BigDecimal salgrossprofit = salAmount.subtract(actualCost);
        rowX.set(salAmountIndex, salAmount);
        rowX.set(taxsalamountIndex, taxsalamount);
        rowX.set(unitgrossprofitIndex, unitgrossprofit);
        rowX.set(salgrossprofitIndex, salgrossprofit);
        return rowX;
    }

    public RowMeta getResultRowMeta() {
        return super.getSourceRowMeta();
    }
}
