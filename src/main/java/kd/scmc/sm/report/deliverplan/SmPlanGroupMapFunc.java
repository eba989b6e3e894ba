/*
 * Sets finnishrate on each row to the percentage of planned deliveries that were finished, on time
 * or overdue, and passes every row on with the source row meta.
 */
package kd.scmc.sm.report.deliverplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class SmPlanGroupMapFunc extends GroupReduceFunction{

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        RowMeta rowMeta = getSourceRowMeta();
        int ontimenumIndex = rowMeta.getFieldIndex("ontimenum");
        int overduenumIndex = rowMeta.getFieldIndex("overduenum");
        int plandeliverynumIndex = rowMeta.getFieldIndex("plandeliverynum");
        int finnishrateIndex = rowMeta.getFieldIndex("finnishrate");
        while (iterator.hasNext()) {
            RowX next = iterator.next();
            Integer ontimenum = next.getInteger(ontimenumIndex);
            Integer overduenum= next.getInteger(overduenumIndex);
            Integer plandeliverynum = next.getInteger(plandeliverynumIndex);
            // movePointRight(2) multiplies the count by 100 before dividing, with half-up rounding
            // to two places. Example: ontimenum 1, overduenum 1, plandeliverynum 3 gives 200/3 =
            // 66.67. A zero plandeliverynum makes divide throw ArithmeticException, and a null
            // count throws when unboxed.
            BigDecimal divide = new BigDecimal(ontimenum+overduenum).movePointRight(2).divide(new BigDecimal(plandeliverynum), 2, RoundingMode.HALF_UP);
            next.set(finnishrateIndex,divide);
            collector.collect(next);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = getSourceRowMeta();
        return sourceRowMeta;
    }
}
