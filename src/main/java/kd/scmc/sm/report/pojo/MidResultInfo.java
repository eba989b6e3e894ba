/*
 * Offsets verification quantities against business rows and rebuilds the business data set from
 * the adjusted rows. Callers fill busRecords and verifyRecords through their getters, which return
 * the live maps, grouping row maps under the same Long key. match then pairs the two lists by key,
 * edits business rows in place, and returns either a new DataSet built with busRowMeta or the data
 * set it was given. Both branches of match empty the maps, so loaded records serve a single call.
 * verifyRowMeta is only stored and returned.
 */
package kd.scmc.sm.report.pojo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MidResultInfo
{
    private Map<Long, List<Map<String, Object>>> busRecords = new HashMap<>();

    private Map<Long, List<Map<String, Object>>> verifyRecords = new HashMap<>();

    private RowMeta busRowMeta;

    private RowMeta verifyRowMeta;

    public MidResultInfo(RowMeta busRowMeta, RowMeta verifyRowMetap)
    {
        this.busRowMeta = busRowMeta;
        this.verifyRowMeta = verifyRowMetap;
    }

    public RowMeta getVerifyRowMeta()
    {
        return verifyRowMeta;
    }

    /**
     * 用核销记录冲减业务记录的数量和金额，有匹配时按冲减后的业务记录重建数据集
     */
    public DataSet match(DataSet sourceBusDataSet)
    {
        // The flag is kept in a map because the lambda cannot assign a captured local variable.
        Map<String, Boolean> isMatch = new HashMap<>();

        verifyRecords.forEach((k, v) -> {

            // Verification records whose key has no business list are ignored.
            List<Map<String, Object>> busRecs = busRecords.get(k);
            if (busRecs == null)
            {
                return;
            }

            for (Map<String, Object> verifyInfo : v)
            {
                Date verfyDate = (Date) verifyInfo.get("createtime");
                // verbaseqty is the quantity still to offset for this verification record, and it
                // shrinks as business rows absorb it.
                BigDecimal verbaseqty = (BigDecimal) verifyInfo.get("verbaseqty");

                for (Map<String, Object> billData : busRecs)
                {
                    Date busDate = (Date) billData.get("bizdate");
                    // Only business rows dated on or before the verification's createtime are
                    // offset; later rows are skipped.
                    if (busDate.compareTo(verfyDate) > 0)
                    {
                        continue;
                    }

                    // The flag is set before the sign check, so an eligible row of opposite sign
                    // still triggers a rebuild even when nothing changes.
                    isMatch.put("isMatch", Boolean.TRUE);
                    BigDecimal rate = (BigDecimal) billData.get("busrate");
                    BigDecimal baseQty = (BigDecimal) billData.get("baseqty");


                    // A negative product means the two quantities have opposite signs, and such
                    // rows are left alone; a zero on either side passes.
                    if (verbaseqty.multiply(baseQty).compareTo(BigDecimal.ZERO) < 0)
                    {
                        continue;
                    }

                    // When the verification exceeds this row, the row is zeroed and the remainder
                    // moves on: 10 against 4 leaves 6 for the next row, and -10 against -4 leaves
                    // -6.
                    if (verbaseqty.abs().compareTo(baseQty.abs()) > 0)
                    {
                        billData.put("busqty", BigDecimal.ZERO);
                        billData.put("qty", BigDecimal.ZERO);
                        billData.put("baseqty", BigDecimal.ZERO);

                        billData.put("busamount", BigDecimal.ZERO);
                        billData.put("busamountandtax", BigDecimal.ZERO);

                        verbaseqty = verbaseqty.subtract(baseQty);
                        continue;
                    }

                    // An exact match zeroes the row and ends this verification record's loop;
                    // compareTo ignores scale, so 4 and 4.00 count as equal.
                    if (verbaseqty.compareTo(baseQty) == 0)
                    {
                        billData.put("busqty", BigDecimal.ZERO);
                        billData.put("qty", BigDecimal.ZERO);
                        billData.put("baseqty", BigDecimal.ZERO);

                        billData.put("busamount", BigDecimal.ZERO);
                        billData.put("busamountandtax", BigDecimal.ZERO);
                        break;
                    }

                    // For a partial offset, baseqty 10, verbaseqty 4 and busrate 2 give busqty and
                    // baseqty 6 and qty 3; a zero busrate makes the divide throw
                    // ArithmeticException.
                    BigDecimal surplusQty = baseQty.subtract(verbaseqty);
                    billData.put("busqty", surplusQty);
                    billData.put("qty", surplusQty.divide(rate, 10, RoundingMode.HALF_UP));
                    billData.put("baseqty", surplusQty);

                    BigDecimal busAmount = (BigDecimal) billData.get("busamount");
                    BigDecimal busAmountAndTax = (BigDecimal) billData.get("busamountandtax");

                    int amtprecision = (Integer) billData.get("amtprecision");// 小数点位数
                    BigDecimal price = (BigDecimal) billData.get("busprice");//无税单价
                    BigDecimal priceAndTax = (BigDecimal) billData.get("buspriceandtax");//含税单价

                    BigDecimal exchangerate = (BigDecimal) billData.get("exchangerate");//汇率
                    // Stored amounts are rounded to the row's amount precision before the offset
                    // amount is subtracted.
                    busAmount = busAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                    busAmountAndTax = busAmountAndTax.setScale(amtprecision, RoundingMode.HALF_UP);


                    BigDecimal subAmount;
                    BigDecimal subAmountAndTax;

                    // Offset amount = verbaseqty / busrate * unit price, then divided by
                    // exchangerate when quotation is "1" and multiplied by it otherwise, rounded
                    // to amtprecision. For example, 4 / 2 * 5 with rate 1 and precision 2 gives
                    // 10.00; a zero exchangerate makes the quotation branch throw.
                    if (billData.get("quotation") != null && "1".equals(billData.get("quotation")))
                    {
                        subAmount = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(price)
                                .divide(exchangerate, amtprecision, RoundingMode.HALF_UP);
                        subAmountAndTax = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(priceAndTax)
                                .divide(exchangerate, amtprecision, RoundingMode.HALF_UP);
                    } else
                    {
                        subAmount = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(price)
                                .multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP);
                        subAmountAndTax = verbaseqty.divide(rate, 10, RoundingMode.HALF_UP).multiply(priceAndTax)
                                .multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP);
                    }

                    billData.put("busamount", busAmount.subtract(subAmount));
                    billData.put("busamountandtax", busAmountAndTax.subtract(subAmountAndTax));
                    // A partial offset uses up the verification quantity, so the next verification
                    // record starts.
                    break;
                }
            }
        });

        if (Boolean.TRUE.equals(isMatch.get("isMatch")))
        {
            Algo algo = Algo.create(this.getClass().getName());
            Collection<Object[]> busRowList = new ArrayList<>();
            // Every business row is rebuilt, changed or not, taking values by field name in
            // busRowMeta's field order; a missing key becomes null.
            busRecords.forEach((k, v) ->
                    v.forEach(busMap -> {
                        Object[] busInfo = new Object[busRowMeta.getFieldCount()];
                        Field[] fields4Bus = busRowMeta.getFields();
                        for (int i = 0; i < fields4Bus.length; ++i)
                        {
                            busInfo[i] = busMap.get(fields4Bus[i].getName());
                        }
                        busRowList.add(busInfo);
                    })
            );

            DataSet busDataSet = algo.createDataSet(busRowList.iterator(), busRowMeta);


            // The source is closed only after its replacement exists, and a close failure becomes
            // a KDBizException with a localized message.
            if (sourceBusDataSet != null)
            {
                try
                {
                    sourceBusDataSet.close();
                } catch (Throwable e)
                {
                    throw new KDBizException(ResManager.loadKDString("关闭暂估核销数据源失败。", "MidResultInfo_0", "scmc-sm-report"));
                }
            }
            // The row arrays are separate from the maps, so clearing the records leaves
            // busDataSet's rows untouched.
            gc();

            return busDataSet;
        } else
        {
            gc();
            // With no match the given data set comes back unchanged, null included.
            return sourceBusDataSet;
        }
    }

    /**
     * Each inner list is cleared before the maps, so lists a caller still holds from the getters
     * are emptied as well.
     */
    private void gc()
    {
        verifyRecords.forEach((k, v) -> v.clear());
        busRecords.forEach((k, v) -> v.clear());

        verifyRecords.clear();
        busRecords.clear();
    }

    public Map<Long, List<Map<String, Object>>> getBusRecords()
    {
        return busRecords;
    }

    public Map<Long, List<Map<String, Object>>> getVerifyRecords()
    {
        return verifyRecords;
    }
}
