/*
 * Replaces nulls with BigDecimal zero in a fixed set of columns of each row passing through a map
 * step. The constructor turns the column names into positions once, against the given row layout.
 * map then patches each row in place, and the output layout is the input layout unchanged.
 */
package kd.scmc.sm.report.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class NullFieldsFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Positions of the columns to patch, in the same order as the names given to the constructor.
     */
    private int[] nullFieldIndexs;
    
    public NullFieldsFunction(RowMeta rowMeta, String[] nullFields) {
        this.sourceRowMeta = rowMeta;//原始数据行声明
        this.nullFieldIndexs = new int[nullFields.length];
        int flag=0;
        for(int i = 0; i < nullFields.length; i++) {
            String field = nullFields[i];
            // flag always equals i, so position k belongs to nullFields[k]; a null nullFields
            // array fails at its length above.
            this.nullFieldIndexs[flag]= this.sourceRowMeta.getFieldIndex(field);
            flag++;
        }
    }

    public RowX map(RowX rowX) {
        int sourceLen = this.nullFieldIndexs.length;
        for(int i = 0; i < sourceLen; i++) {
            // Only null cells change, so a stored 0 or a negative value passes through as it is.
            if(rowX.get(this.nullFieldIndexs[i])==null){//判空
                //为空设置为0
                rowX.set(this.nullFieldIndexs[i], BigDecimal.ZERO);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

}
