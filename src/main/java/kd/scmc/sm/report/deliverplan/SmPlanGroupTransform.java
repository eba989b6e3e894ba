/*
 * When all nine delivery-plan fields are in the row meta, fills in the completion rate with
 * SmPlanGroupMapFunc and sorts the result ascending by customer, material, operator and operator
 * group. Otherwise it returns the input unsorted and unchanged.
 */
package kd.scmc.sm.report.deliverplan;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SmPlanGroupTransform implements IDataXTransform {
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
            // The sort runs after the reduce, so the rows come out ordered with finnishrate
            // already set.
            DataSetX orderBy = srcData.reduceGroup(new SmPlanGroupMapFunc())
                    .orderBy(new String[]{"customer asc", "material asc","operator asc","operatorgroup asc"});
            return orderBy;
        }
        return srcData;
    }

    /**
     * Returns false at the first field whose lookup gives null; an empty array passes.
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
