/*
 * Passes the data set through as is unless its row meta has all nine delivery-plan fields. When
 * they are all present, it reduces the rows with SmDerliverFunction to set the on-time, overdue,
 * unfinished and plan counters on each row.
 */
package kd.scmc.sm.report.deliverplan;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SmDeliverTransform implements IDataXTransform {
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        if (hasField(srcData.getRowMeta(), new String[]{
                "customer",
                "material",
                "operator",
                "operatorgroup",
                "ontimenum",
                "overduenum",
                "unfinishnum",
                "plandeliverynum",
                "finnishrate"})) {
            DataSetX smData = srcData.reduceGroup(new SmDerliverFunction());
            return smData;
        }
        return srcData;
    }

    /**
     * Returns false at the first field whose lookup gives null. It returns true only if every name
     * resolves, so an empty array passes.
     */
    private boolean hasField(RowMeta rowMeta, String[] fields) {
        for (String field : fields) {
            Field metaField = rowMeta.getField(field, false);
            if (metaField == null) {
                return false;
            }
        }
        return true;
    }
}
