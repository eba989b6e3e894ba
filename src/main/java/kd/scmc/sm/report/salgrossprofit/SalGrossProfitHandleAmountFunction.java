/*
 * Derives per-row prices, sales amounts and gross profit from the verified local-currency amounts,
 * working in place on each row of an AlgoX dataset. The constructor resolves each column position
 * once from the source row meta, and map then reads and overwrites those columns, so the output
 * keeps exactly the source columns. Quantity is taken from verbaseqty, and the document amounts,
 * business amounts and business quantity are cleared. Money totals are rounded to the amount
 * precision of the row's currency, looked up in the supplied map.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

public class SalGrossProfitHandleAmountFunction extends MapFunction {

    /**
     * Currency objects keyed by id; may be null, in which case every row rounds to 2 decimals.
     */
    Map<Object, DynamicObject> currencyMap;

    RowMeta rowMeta;
    int baseQtyIndex;
    int verBaseQtyIndex;
    int busQtyIndex;
    int localverifyAmtAndTaxIndex;
    int localverifyAmtIndex;
    int priceIndex;
    int taxpriceIndex;
    int amountIndex;
    int amountAndTaxIndex;
    int actualcost_index;
    int busamount_index;
    int busamountandtax_index;
    int unitcost_index;
    int currency_index;
    int salAmount_index;
    int taxsalamount_index;
    int unitgrossprofit_index;
    int salgrossprofit_index;

    /**
     * Each index is looked up by column name once here rather than per row; map writes back into
     * the same layout, so every named column has to exist in the source row meta.
     */
    public SalGrossProfitHandleAmountFunction(RowMeta sourceRowMeta,Map<Object, DynamicObject> currencyMap) {
        this.rowMeta = sourceRowMeta;
        this.currencyMap  = currencyMap;

        baseQtyIndex = rowMeta.getFieldIndex("baseqty");
        verBaseQtyIndex = rowMeta.getFieldIndex("verbaseqty");
        localverifyAmtAndTaxIndex = rowMeta.getFieldIndex("localverifyamtandtax");
        localverifyAmtIndex = rowMeta.getFieldIndex("localverifyamt");
        priceIndex = rowMeta.getFieldIndex("price");
        taxpriceIndex = rowMeta.getFieldIndex("taxprice");
        amountIndex = rowMeta.getFieldIndex("amount");
        amountAndTaxIndex = rowMeta.getFieldIndex("amountandtax");
        actualcost_index = rowMeta.getFieldIndex("actualcost");
        busamount_index = rowMeta.getFieldIndex("busamount");
        busamountandtax_index = rowMeta.getFieldIndex("busamountandtax");
        busQtyIndex = rowMeta.getFieldIndex("busqty");
        unitcost_index = rowMeta.getFieldIndex("unitcost");
        currency_index = rowMeta.getFieldIndex("currency");
        salAmount_index = rowMeta.getFieldIndex("salamount");
        taxsalamount_index = rowMeta.getFieldIndex("taxsalamount");
        unitgrossprofit_index = rowMeta.getFieldIndex("unitgrossprofit");
        salgrossprofit_index = rowMeta.getFieldIndex("salgrossprofit");

    }

    @Override
    public RowX map(RowX rowX) {
        //源单数量（计算单价等使用）
        BigDecimal verBaseQty = rowX.getBigDecimal(verBaseQtyIndex);//核销后数量
        BigDecimal baseQty = verBaseQty;
        // A zero verified quantity would make the divisions below fail, so both unit prices are
        // set to zero instead. A null verbaseqty is not defaulted and makes compareTo throw.
        if (BigDecimal.ZERO.compareTo(baseQty) == 0 ) {//零值时数量应特殊处理
            rowX.set(priceIndex, BigDecimal.ZERO);
            rowX.set(taxpriceIndex, BigDecimal.ZERO);
        } else {
            BigDecimal localverifyamt = rowX.getBigDecimal(localverifyAmtIndex);
            BigDecimal localverifyAmtAndTax = rowX.getBigDecimal(localverifyAmtAndTaxIndex);

            // Unit prices keep 10 decimals, rounded half up, so 100 / 3 gives 33.3333333333. They
            // are not reduced to currency precision.
            BigDecimal price = localverifyamt.divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);
            BigDecimal taxPrice = localverifyAmtAndTax.divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);

            rowX.set(priceIndex, price);
            rowX.set(taxpriceIndex, taxPrice);
        }

        // baseqty is overwritten with the verified quantity, and the document amounts, business
        // amounts and business quantity are zeroed, so downstream totals reflect only the verified
        // part.
        rowX.set(baseQtyIndex, verBaseQty);
        rowX.set(amountIndex, BigDecimal.ZERO);
        rowX.set(amountAndTaxIndex, BigDecimal.ZERO);
        rowX.set(busamount_index, BigDecimal.ZERO);
        rowX.set(busamountandtax_index, BigDecimal.ZERO);
        rowX.set(busQtyIndex, BigDecimal.ZERO);

        // Price is read back from the row, so it is the value just written above, which is zero in
        // the zero-quantity case.
        BigDecimal price = rowX.getBigDecimal(priceIndex);
        BigDecimal actualCost = rowX.getBigDecimal(actualcost_index);//in fact amt
        BigDecimal localVerifyamt = rowX.getBigDecimal(localverifyAmtIndex);
        BigDecimal localVerifyamtAndTax = rowX.getBigDecimal(localverifyAmtAndTaxIndex);
        BigDecimal unitCost = rowX.getBigDecimal(unitcost_index);
        // The map lookup uses equals on the boxed Long, so only Long keys can match. A missing
        // entry keeps the default precision of 2.
        Long currencyID = rowX.getLong(currency_index);
        int amtprecision = 2;
        if(currencyMap!=null){
            DynamicObject currency = currencyMap.get(currencyID);
            if(currency!=null){
                amtprecision = currency.getInt("amtprecision");
            }
        }

        // Only the sales amounts and actual cost are rounded. At precision 2, localverifyamt 100
        // becomes 100.00 and actualcost 90.456 becomes 90.46, so salgrossprofit is 9.54.
        BigDecimal salAmount = localVerifyamt;//销售金额
        salAmount = salAmount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        BigDecimal taxsalamount = localVerifyamtAndTax;  //含税销售金额
        taxsalamount = taxsalamount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        actualCost = actualCost.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        rowX.set(actualcost_index, actualCost);
        // Unit gross profit uses the unrounded price: 33.3333333333 minus a unitcost of 30 gives
        // 3.3333333333.
        BigDecimal unitgrossprofit = price.subtract(unitCost);//毛利单价 = 单价-单位实际成本
        BigDecimal salgrossprofit = salAmount.subtract(actualCost); //销售毛利 = 销售金额-成本金额

        rowX.set(salAmount_index, salAmount);
        rowX.set(taxsalamount_index, taxsalamount);
        rowX.set(unitgrossprofit_index, unitgrossprofit);
        rowX.set(salgrossprofit_index, salgrossprofit);

        return rowX;

    }

    /**
     * Returns the source meta unchanged, since map only sets values in existing columns.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return super.getSourceRowMeta();
    }

}
