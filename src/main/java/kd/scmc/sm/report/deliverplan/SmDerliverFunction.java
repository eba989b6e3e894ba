/*
 * Marks each delivery-plan row as finished on time, finished overdue or unfinished by writing 0/1
 * flags into the row itself, which is then emitted with the source row meta. It reads the bill
 * close status, row close status and row terminate status, the planned and actual delivery dates,
 * and the planned and actual quantities by index. The counters it writes are the same ones
 * SmPlanGroupMapFunc reads.
 */
package kd.scmc.sm.report.deliverplan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class SmDerliverFunction extends GroupReduceFunction {
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        RowMeta rowMeta = getSourceRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        // Field indexes are resolved once per reduce call and reused for every row in the
        // iterable.
        int closestatusIndex = rowMeta.getFieldIndex("closestatus");
        int rowclosestatusIndex = rowMeta.getFieldIndex("rowclosestatus");
        int rowterminatestatusIndex = rowMeta.getFieldIndex("rowterminatestatus");
        int plandeliverydateIndex = rowMeta.getFieldIndex("plandeliverydate");
        int actdeliverydateIndex = rowMeta.getFieldIndex("actdeliverydate");
        int plantodelivernumIndex = rowMeta.getFieldIndex("plantodelivernum");
        int actualtodelivernumIndex = rowMeta.getFieldIndex("actualtodelivernum");
        int ontimenumIndex = rowMeta.getFieldIndex("ontimenum");
        int overduenumIndex = rowMeta.getFieldIndex("overduenum");
        int unfinishnumIndex = rowMeta.getFieldIndex("unfinishnum");
        int plandeliverynumIndex = rowMeta.getFieldIndex("plandeliverynum");
        while (iterator.hasNext()) {
            RowX x = new RowX(fieldNames.length + 3);
            RowX next = iterator.next();
            for (int index = 0; index < fieldNames.length; index++) {
                String fieldName = fieldNames[index];
                Object value = next.get(rowMeta.getFieldIndex(fieldName));
                x.set(index, value);
            }
            // Every row counts as exactly one planned delivery, whatever the input held.
            next.set(plandeliverynumIndex,1);//默认1
            String closestatus = next.getString(closestatusIndex);
            String rowclosestatus = next.getString(rowclosestatusIndex);
            String rowterminatestatus = next.getString(rowterminatestatusIndex);
            Date plandeliverydate = next.getDate(plandeliverydateIndex);
            Date actdeliverydate = next.getDate(actdeliverydateIndex);
            BigDecimal plantodelivernum = next.getBigDecimal(plantodelivernumIndex);
            BigDecimal actualtodelivernum = next.getBigDecimal(actualtodelivernumIndex);
            //按时完成
            if (("A".equalsIgnoreCase(closestatus)&&("B".equalsIgnoreCase(rowclosestatus)||"B".equalsIgnoreCase(rowterminatestatus))&&actdeliverydate==null&&actualtodelivernum!=null&&actualtodelivernum.compareTo(BigDecimal.ZERO)==0)||
                    ("B".equalsIgnoreCase(closestatus)&&actualtodelivernum!=null&&actualtodelivernum.compareTo(BigDecimal.ZERO)==0&&actdeliverydate==null)||
                    ("A".equalsIgnoreCase(closestatus)&&("B".equalsIgnoreCase(rowclosestatus)||"B".equalsIgnoreCase(rowterminatestatus))&&actdeliverydate!=null&& plandeliverydate!=null&&actdeliverydate.compareTo(plandeliverydate)<=0)||
                    ("B".equalsIgnoreCase(closestatus)&&actdeliverydate!=null&& plandeliverydate!=null&&actdeliverydate.compareTo(plandeliverydate)<=0)||
                    ("A".equalsIgnoreCase(closestatus)&&"A".equalsIgnoreCase(rowclosestatus)&&"A".equalsIgnoreCase(rowterminatestatus)&&actdeliverydate!=null&& plandeliverydate!=null&&actdeliverydate.compareTo(plandeliverydate)<=0&&actualtodelivernum!=null&&plantodelivernum!=null&&actualtodelivernum.compareTo(plantodelivernum)>=0)) {
                // Status codes are compared ignoring case, and a null status matches nothing. A
                // closed bill (B), or an open bill whose row is closed or terminated (B), is on
                // time if it has no actual date and zero actual quantity, or if its actual date is
                // on or before the planned date. A fully open row (A, A, A) is on time only if its
                // actual date is on or before the planned date and the actual quantity is at least
                // the planned quantity. Example: open row, planned 5, actual 5, delivered a day
                // early gives 1.
                next.set(ontimenumIndex,1);
            } else {
                next.set(ontimenumIndex,0);
            }
            //逾期完成
            if (("B".equalsIgnoreCase(closestatus)&&actdeliverydate!=null&& plandeliverydate!=null&&actdeliverydate.compareTo(plandeliverydate)>0)||
                    ("A".equalsIgnoreCase(closestatus)&&("B".equalsIgnoreCase(rowclosestatus)||"B".equalsIgnoreCase(rowterminatestatus))&&actdeliverydate!=null&&plandeliverydate!=null&& actdeliverydate.compareTo(plandeliverydate)>0)||
                    ("A".equalsIgnoreCase(closestatus)&&"A".equalsIgnoreCase(rowclosestatus)&&"A".equalsIgnoreCase(rowterminatestatus)&&actdeliverydate!=null&&plandeliverydate!=null&&actdeliverydate.compareTo(plandeliverydate)> 0&&actualtodelivernum!=null&&plantodelivernum!=null&&actualtodelivernum.compareTo(plantodelivernum) >= 0)) {
                // Uses the same status branches as on time, but the actual date falls after the
                // planned date. A closed row with no actual date is never overdue. An open row
                // also needs the actual quantity to be at least the planned quantity, so an open
                // row with a late date and a short quantity gets 0 here.
                next.set(overduenumIndex, 1);
            }else {
                next.set(overduenumIndex,0);
            }
            //未完成
            if ("A".equalsIgnoreCase(closestatus)&&"A".equalsIgnoreCase(rowclosestatus)&&"A".equalsIgnoreCase(rowterminatestatus)&&actualtodelivernum!=null&&plantodelivernum!=null&&actualtodelivernum.compareTo(plantodelivernum) < 0){
              // Applies only to fully open rows (A, A, A) whose actual quantity is below the
              // planned quantity, whatever the dates. Example: planned 10, actual 4 gives 1. An
              // open row never scores both unfinished and on time or overdue, but an open row that
              // is fully delivered with a null date scores 0 on all three.
              next.set(unfinishnumIndex, 1);
            }else {
                next.set(unfinishnumIndex,0);
            }
            // Emits the source row with its flags overwritten in place.
            collector.collect(next);
        }
    }

    /**
     * The result meta is the source meta, since only existing columns are overwritten.
     */
    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = getSourceRowMeta();
        return sourceRowMeta;
    }
}
