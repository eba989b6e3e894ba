/*
 * Restores profit-related columns row by row, in place, from aliased copies whose names carry the
 * RIGHTALIGS prefix. The field list comes from SalProfitMidResultConst.PROFIT_FIELDS and is
 * extended with group outside kit sales. Fields absent from the row meta are skipped.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.consts.SalProfitMidResultConst;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;

/**
 * Description: 将毛利相关字段的值替换为其别名字段（RIGHTALIGS前缀）中的值
 */
public class SalGrossProfitSetFunction extends MapFunction {

    /**
     * A per-instance copy of the shared list, so adding group does not change the constant.
     */
    List<String> PROFIT_FIELDS;

    SalGrossProfitSetFunction() {
        PROFIT_FIELDS = new ArrayList<>(SalProfitMidResultConst.PROFIT_FIELDS);
        // The kit-sale check runs once, at construction, so each instance uses one field list for
        // all its rows.
        if(!KitSalesHelper.isKitSale()){
            //非套件销售，将物料分组字段也拿出来
            PROFIT_FIELDS.add("group");
        }
    }

    @Override
    public RowX map(RowX rowX) {
        // Field positions are looked up for every row and field rather than cached.
        RowMeta rowMeta = this.getResultRowMeta();
        PROFIT_FIELDS.stream().forEach(s -> {
            boolean existField = SalGrossProfitXQueryHelper.isExistField(s, rowMeta);
            if(existField){//按判断是否存在做处理
                int fieldIndex = rowMeta.getFieldIndex(s);
                String fieldAlias = new StringBuilder(SalProfitKeyConst.RIGHTALIGS).append(s).toString();
                // The alias column name is RIGHTALIGS followed by the field name, and its value
                // overwrites the original field.
                int aliasIndex = rowMeta.getFieldIndex(fieldAlias);

                //设置原值为aliasIndex的值
                rowX.set(fieldIndex, rowX.get(aliasIndex));
            }

        });
        return rowX;
    }

    /**
     * 获取结果集结构
     */
    @Override
    public RowMeta getResultRowMeta() {
        return super.getSourceRowMeta();
    }
}
