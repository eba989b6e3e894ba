/*
 * Rebuilds monthly pre-summed sales gross profit data for the pre-processing task records. For
 * each selected task (an org dimension plus an org), it deletes the stored sm_profitdatadim
 * records for the recent months and any that ended before the retention window, together with
 * their sm_profitdimflow rows. Then, for each recent month, it loads the bills of
 * SalProfitKeyConst.MAINENTITY in an AlgoX job, runs them through SalGrossProfitTransform and sums
 * them by DIMENSIONS. The sums are written as flow rows linked to a new dimension record. A flag
 * in the salprofit app cache keeps a second run from starting while one is active.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.report.SalGrossProfitRptXQuery;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.helper.SalGrossProfitRptHelper;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;
import kd.scmc.sm.report.thread.SalReportTaskRunnable;

/**
 * Runs as a scheduled task; execute reads the optional String arguments manual, monthback,
 * monthkeep and pretask, plus three cancel flags that it passes on to the transform.
 */
public class SalProfitPreTask extends AbstractTask {
    // 销售毛利预处理数据
    private final static Log log = LogFactory.getLog(SalReportTaskRunnable.class);
    /**
     * Group-by columns for the monthly sums; each one is also a selector alias, so it exists on
     * the loaded data set.
     */
    public static final String[] DIMENSIONS = new String[]{
            "salorg", "customer", "bizoperator", "currency", "auxpty", "org", "material", "baseunit"};
    /**
     * Columns summed per dimension group; only baseqty, amount and amountandtax come from the
     * selector, so the rest must already be on the data set when sum runs.
     */
    public static final String[] SUMMARIES = new String[]{"baseqty", "amount", "amountandtax", "verbaseqty", "busqty", "salamount", "taxsalamount", "actualcost", "salgrossprofit", "localverifyamt", "localverifyamtandtax", "busamount", "busamountandtax"};

    /**
     * Header aliases loaded per bill; their property paths come from COMMON_FIELDS_MAP.
     */
    private static final String[] HEADER_FIELDS = new String[]{"invid", "salorg", "customer", "bizoperator", "currency", "biztime", "exchangerate"};

    /**
     * Entry-level aliases; every name here and in HEADER_FIELDS needs a key in COMMON_FIELDS_MAP,
     * because getSelector joins the mapped path as it is and a missing key would produce the text
     * null.
     */
    private static final String[] ENTRY_FIELDS_NOKITS_FIELDS = new String[]{"org", "material", "baseunit", "baseqty", "auxpty", "price", "taxprice", "taxrate", "amount", "amountandtax", "inventryid", "inventryseq"};

    /**
     * Decimal columns appended to the loaded data set by addBigDecimalFields before the transform
     * runs.
     */
    private static final String[] ENTRY_FIELDS_NOKITS_ADD_FIELDS = new String[]{"salgrossprofitrate", "unitgrossprofit", "salamount", "taxsalamount", "salgrossprofit"};

    /**
     * Maps each selector alias to its property path on the main entity; customer and material use
     * the masterid path, and org uses the entry settlement org.
     */
    private static Map<String, String> COMMON_FIELDS_MAP = new HashMap<>();

    static {
        COMMON_FIELDS_MAP.put("invid", "id");
        COMMON_FIELDS_MAP.put("salorg", "bizorg");
        COMMON_FIELDS_MAP.put("customer", "customer.masterid");
        COMMON_FIELDS_MAP.put("bizoperator", "bizoperator");
        COMMON_FIELDS_MAP.put("currency", "currency");
        COMMON_FIELDS_MAP.put("biztime", "biztime");
        COMMON_FIELDS_MAP.put("exchangerate", "exchangerate");

        COMMON_FIELDS_MAP.put("org", "billentry.entrysettleorg");
        COMMON_FIELDS_MAP.put("material", "billentry.material.masterid");
        COMMON_FIELDS_MAP.put("baseunit", "billentry.baseunit");
        COMMON_FIELDS_MAP.put("baseqty", "billentry.baseqty");
        COMMON_FIELDS_MAP.put("auxpty", "billentry.auxpty");

        COMMON_FIELDS_MAP.put("price", "billentry.price");
        COMMON_FIELDS_MAP.put("taxprice", "billentry.priceandtax");
        COMMON_FIELDS_MAP.put("taxrate", "billentry.taxrate");

        COMMON_FIELDS_MAP.put("amount", "billentry.amount");
        COMMON_FIELDS_MAP.put("amountandtax", "billentry.amountandtax");
        COMMON_FIELDS_MAP.put("inventryseq", "billentry.seq");
        COMMON_FIELDS_MAP.put("inventryid", "billentry.id");
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
        // The same salprofit cache is cleared by the list plugin's unlock operation, which drops
        // this lock by hand.
        IAppCache appCache = AppCache.get("salprofit");
        // 锁定参数
        if ("1".equals(appCache.get("ispretasking", String.class))) {
            // Another run holds the lock; this return sits outside the try, so the finally block
            // does not clear that run's flag.
            return;
        }
        // 设置锁定参数
        appCache.put("ispretasking", "1", 3600);

        log.info("salprofitPreTask excute start");
        try {

            // With kit sales enabled nothing is processed, but the finally block still releases
            // the lock.
            if (KitSalesHelper.isKitSale()) {
                return;
            }

            // When excute is true, every loaded task runs no matter which day it is scheduled for.
            boolean excute = false;
            // monthback is the number of whole months before the current one that get rebuilt;
            // monthkeep is the number of months of older data that is kept.
            int monthback = 3;
            int monthkeep = 12;
            if (arg != null && "1".equals(arg.get("manual"))) {
                excute = true;
            }
            // Only String values are parsed; a non-numeric string is logged and the default stays.
            if (arg != null && arg.get("monthback") != null && arg.get("monthback") instanceof String) {
                try {
                    monthback = Integer.parseInt((String) arg.get("monthback"));
                } catch (Exception e) {
                    log.info("param monthback is error");
                }
            }
            if (arg != null && arg.get("monthkeep") != null && arg.get("monthkeep") instanceof String) {
                try {
                    monthkeep = Integer.parseInt((String) arg.get("monthkeep"));
                } catch (Exception e) {
                    log.info("param monthkeep is error");
                }
            }
            // Keeps the retention window at least as long as the rebuild window; for example,
            // monthback 6 with monthkeep 4 gives monthkeep 6.
            if (monthkeep < monthback) {
                monthkeep = monthback;
            }
            String preTask = "";
            // A non-empty pretask limits the run to the task with that number.
            if (arg != null && arg.get("pretask") != null && arg.get("pretask") instanceof String) {
                try {
                    preTask = (String) arg.get("pretask");
                } catch (Exception e) {
                    log.info("param pretask is error");
                }
            }

            // All month windows and the scheduled-day match are measured from today's date.
            Date now = TimeServiceHelper.today();

            // 1=1 matches every task when no number is given.
            QFilter taskFilter = QFilter.of("1=1");
            if (StringUtils.isNotEmpty(preTask)) {
                taskFilter = new QFilter("number", "=", preTask);
            }

            // 加载预处理任务
            DynamicObject[] salProfitTasks = BusinessDataServiceHelper.load("sm_salprofitpretask",
                    String.join(",",
                            Arrays.asList("orgdimension", "org", "treatdatadate")
                    ), taskFilter.toArray());

            List<DynamicObject> salProfitTaskList;
            if (excute) {
                salProfitTaskList = Arrays.asList(salProfitTasks);
            } else {
                // On a scheduled run, only tasks whose treatdatadate falls on today's day of the
                // month are kept; a task with no date runs only when the run is manual.
                salProfitTaskList = Arrays.stream(salProfitTasks).filter(task -> {
                    Date date = task.getDate("treatdatadate");
                    if (date != null) {
                        return isSameDayOfMonth(date, now);
                    }
                    return false;
                }).collect(Collectors.toList());
            }

            MainEntityType salProfitDimType = EntityMetadataCache.getDataEntityType("sm_profitdatadim");

            // The selector is the same for every task and month, so it is built once.
            List<String> selector4NoKit = this.getSelector();

            // 循环处理任务
            if (salProfitTaskList != null && salProfitTaskList.size() > 0) {
                for (DynamicObject task : salProfitTaskList) {
                    // 组织维度
                    String orgdimension = task.getString("orgdimension");
                    DynamicObject org = task.getDynamicObject("org");
                    Long orgID = org.getLong("id");

                    // Loads the stored dimension records of this task's org dimension and org;
                    // they are the candidates for deletion below.
                    QFilter dimensionFilter = new QFilter("orgdimension", "=", orgdimension);
                    QFilter orgFilter = new QFilter("org", "=", orgID);
                    DynamicObject[] preDatadims = BusinessDataServiceHelper.load("sm_profitdatadim",
                            String.join(",",
                                    Arrays.asList("id", "startdate", "enddate")
                            ), new QFilter[]{orgFilter, dimensionFilter});

                    // Builds one window per month back: i=1 is last month from its first to its
                    // last day, and i=monthback is the oldest; the current month is never
                    // included. With monthback at 0 or below the list stays empty and the task
                    // does nothing.
                    List<Date[]> datesList = new ArrayList<>(monthback);
                    for (int i = 1; i <= monthback; i++) {
                        LocalDate localDate = getPreviousMonthDate(now, i);
                        Date[] dates = new Date[2];
                        dates[0] = getFirstDayOfMonth(localDate);
                        dates[1] = getLastDayOfMonth(localDate);
                        datesList.add(dates);
                    }
                    // 计算保留日期
                    LocalDate keepDate = getPreviousMonthDate(now, monthkeep);
                    // Dimension records ending before this day are old enough to delete; with
                    // monthkeep 12 it is the first day of the month twelve months back.
                    Date keepDateStart = getFirstDayOfMonth(keepDate);

                    if (datesList.size() > 0) {
                        // 获取已经预处理的维度
                        List<DynamicObject> existedDimList = Arrays.stream(preDatadims).filter(preDatadim -> {
                            Date startDate = preDatadim.getDate("startdate");
                            Date endDate = preDatadim.getDate("enddate");
                            for (Date[] date : datesList) {

                                // A record is rebuilt only when its start and end equal one window
                                // exactly, so records for other periods inside the retention
                                // window are kept.
                                if (date[0].compareTo(startDate) == 0 && date[1].compareTo(endDate) == 0) {
                                    return true;
                                }
                                // This check does not depend on the window, so any record ending
                                // before keepDateStart is selected on the first pass of the loop.
                                if (endDate.compareTo(keepDateStart) < 0) {
                                    return true;
                                }
                            }
                            // Records that match no window and are not expired are kept.
                            return false;
                        }).collect(Collectors.toList());

                        // 删除已经预处理的维度
                        Long[] existedDimIds = existedDimList.stream().map(dim -> dim.getLong("id")).toArray(Long[]::new);
                        // The dimension records and then their flow rows, linked by datadimension,
                        // are removed before any month is rebuilt, so a month whose rebuild then
                        // fails is left with no data.
                        DeleteServiceHelper.delete(salProfitDimType, existedDimIds);

                        DeleteServiceHelper.delete("sm_profitdimflow",
                                new QFilter("datadimension", "in",
                                        existedDimIds
                                ).toArray());
                        // 循环重建预处理维度
                        for (Date[] waitingDates : datesList) {

                            // The id is generated before the flows are written so each flow can
                            // point to it. The dim record is saved only after every flow batch
                            // succeeds. Any failure is logged and skips the month with no dim record,
                            // and flow batches saved before the failure are removed.
                            Long dimId_new = DB.genGlobalLongId();
                            try {
                                // Selects the completed bills of this org within the window; see
                                // getCommonFilter.
                                QFilter commonFilter = getCommonFilter(orgdimension, orgID, waitingDates);
                                // The window bounds as yyyy-MM-dd strings form the key that names
                                // the AlgoX session and the input.
                                LocalDate localDateS = waitingDates[0].toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                                String dateStringS = localDateS.toString();
                                LocalDate localDateE = waitingDates[1].toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                                String dateStringE = localDateE.toString();

                                String key = new StringBuilder("SalProfitPreTask ").append(dateStringS).append("-").append(dateStringE).toString();
                                // One AlgoX session per month runs the load, transform and sum;
                                // its output is read back after commit.
                                JobSession salOutFullSession = AlgoX.createSession(key);

                                OrmInput saloutInput = new OrmInput(key, SalProfitKeyConst.MAINENTITY,
                                        String.join(",", selector4NoKit),
                                        commonFilter.toArray());

                                // 加载出库
                                DataSetX saloutDataSetX = salOutFullSession.fromInput(saloutInput);

                                // 附加字段
                                saloutDataSetX = SalGrossProfitXQueryHelper.addBigDecimalFields(saloutDataSetX, Arrays.asList(ENTRY_FIELDS_NOKITS_ADD_FIELDS));

                                // 出库单ID
                                Set<Long> billIDs = new HashSet<>();
                                // Collects the ids of the same bills with a plain query, because
                                // the transform receives the id list separately from the data set.
                                try (DataSet saloutBill = QueryServiceHelper.queryDataSet(
                                        SalProfitPreTask.class.getName(),
                                        SalProfitKeyConst.MAINENTITY, "id",
                                        commonFilter.toArray(), null)) {
                                    for (Row row : saloutBill) {
                                        billIDs.add(row.getLong("id"));
                                    }
                                    // When no bill matches, the list gets the single id 1, so it
                                    // is never empty.
                                    if (billIDs.size() == 0) {
                                        billIDs.add(1L);
                                    }
                                }

                                // Report query parameters handed to the transform: the window
                                // start, isinclude, and flags marking the call as coming from this
                                // task.
                                ReportQueryParam queryParam = new ReportQueryParam();
                                queryParam.getFilter().addFilterItem("invdate_startdate", waitingDates[0]);
                                queryParam.getFilter().addFilterItem("isinclude", Boolean.TRUE);
                                queryParam.getCustomParam().put("isFromExtreme", Boolean.TRUE);
                                // 标记来自预处理任务
                                queryParam.getCustomParam().put("isFromPreTask", Boolean.TRUE);
                                // Each of the three cancel options is copied from the task
                                // arguments only when present, with its value unchanged.
                                for (String cancel : new String[]{"cancelcostadjust", "cancelaradjust", "cancelarbusadjust"}) {
                                    if (arg != null && arg.get(cancel) != null) {
                                        queryParam.getCustomParam().put(cancel, arg.get(cancel));
                                    }
                                }

                                ReportDataCtx reportDataCtx = new ReportDataCtx();
                                // The transform gets this month's session through the report
                                // context.
                                reportDataCtx.setCurrentJob(salOutFullSession);

                                SalGrossProfitTransform salGrossProfitTransform = new SalGrossProfitTransform(queryParam, new ArrayList<>(billIDs), reportDataCtx);
                                saloutDataSetX = salGrossProfitTransform.doTransform(saloutDataSetX);

                                // Groups by DIMENSIONS and sums SUMMARIES, giving one row per
                                // distinct combination of dimension values.
                                DataSetX result = SalGrossProfitRptXQuery.sum(saloutDataSetX, Arrays.asList(SalProfitPreTask.DIMENSIONS),
                                        Arrays.asList(SalProfitPreTask.SUMMARIES));

                                // The output id is kept so the result can be read back from the
                                // session after commit.
                                DataSetOutput output = new DataSetOutput(result.getRowMeta());
                                String outPutId = output.getId();
                                result.output(output);

                                // Commit runs the job with a 3600-second timeout; the output can
                                // be read only after this.
                                salOutFullSession.commit(3600, TimeUnit.SECONDS);

                                // Every result column is copied by name, so each one must be a
                                // field of sm_profitdimflow.
                                String[] resultFields = result.getRowMeta().getFieldNames();

                                List<DynamicObject> dimFlows = new ArrayList<>();
                                int count = 0;
                                try (DataSet sumDataSet = salOutFullSession.readDataSet(outPutId)) {
                                    for (Row row : sumDataSet) {
                                        count++;
                                        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("sm_profitdimflow");
                                        // datadimension links each flow to the dimension record
                                        // saved after the loop; opdate stamps the run day.
                                        flow.set("datadimension", dimId_new);
                                        flow.set("opdate", now);

                                        for (String fieldName : resultFields) {
                                            flow.set(fieldName, row.get(fieldName));
                                        }
                                        dimFlows.add(flow);
                                        // The check follows the add, so a batch holds 100001 rows
                                        // before it is saved and the counter is reset.
                                        if (count > 100000) {
                                            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("sm_profitdimflow"), dimFlows.toArray());
                                            dimFlows.clear();
                                            count = 0;
                                        }
                                    }
                                }
                                // Saves the last partial batch, or all rows when there were no
                                // more than 100000.
                                if (dimFlows.size() > 0) {
                                    SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("sm_profitdimflow"), dimFlows.toArray());
                                    dimFlows.clear();
                                }
                            } catch (Exception e) {
                                // 跳过这个，处理下一个
                                log.error(e);
                                // Removes any flow batches already saved under this month's new
                                // id, then moves on to the next month.
                                DeleteServiceHelper.delete("sm_profitdimflow",
                                        new QFilter("datadimension", "=", dimId_new).toArray());
                                continue;
                            }

                            // Reached only when every batch has saved; the record takes the id
                            // that the flows already point to.
                            DynamicObject profitdatadim_new = BusinessDataServiceHelper.newDynamicObject("sm_profitdatadim");
                            profitdatadim_new.set("orgdimension", orgdimension);
                            profitdatadim_new.set("org", orgID);
                            profitdatadim_new.set("startdate", waitingDates[0]);
                            profitdatadim_new.set("enddate", waitingDates[1]);
                            profitdatadim_new.set("id", dimId_new);
                            SaveServiceHelper.save(salProfitDimType, new Object[]{profitdatadim_new});
                        }
                    }
                }
            }
        } finally {
            // Clears the whole salprofit cache, releasing the lock on every exit from the try,
            // including exceptions and the kit-sale return.
            appCache.clear();
            log.info("salprofitPreTask excute end");
        }
    }

    /**
     * Tells whether dateY is the run day for a task scheduled on dateX's day of the month. Equal
     * days give true; when the scheduled day does not exist in dateY's month, that month's last
     * day matches instead. For example, a task scheduled on the 31st matches on the 30th of a
     * 30-day month.
     */
    private boolean isSameDayOfMonth(Date dateX, Date dateY) {
        LocalDate localDateX = dateX.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localDateY = dateY.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // 比较日期的当月日
        if (localDateX.getDayOfMonth() == localDateY.getDayOfMonth()) {
            return true;
        } else {

            // 获取当月最后一天
            LocalDate lastDayOfMonthX = localDateX.with(TemporalAdjusters.lastDayOfMonth());
            LocalDate lastDayOfMonthY = localDateY.with(TemporalAdjusters.lastDayOfMonth());

            if (lastDayOfMonthX.getDayOfMonth() <= lastDayOfMonthY.getDayOfMonth()) {
                if (localDateX.getDayOfMonth() == localDateY.getDayOfMonth()) {
                    return true;
                }
            } else {
                // 预处理时间为大月，当前为小月
                // 预处理日大于当前月最后一天，当前为当月最后一天时，返回true
                if (localDateX.getDayOfMonth() > lastDayOfMonthY.getDayOfMonth()) {
                    // Only the last day of the shorter month stands in for the missing scheduled
                    // day.
                    if (localDateY.equals(lastDayOfMonthY)) {
                        return true;
                    }
                } else {
                    if (localDateX.getDayOfMonth() == localDateY.getDayOfMonth()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * minusMonths keeps the day and clamps it to the shorter month's end, so the 31st moved one
     * month back into a 30-day month gives the 30th; callers use only the month.
     */
    private LocalDate getPreviousMonthDate(Date treatdatadate, int monthback) {
        // 将treatdatadate转换为LocalDate
        LocalDate localDate = treatdatadate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // 获取前monthback个月的日期
        return localDate.minusMonths(monthback);
    }

    /**
     * Midnight in the system time zone, so the window bounds depend on the server's zone.
     */
    private Date convertToDate(LocalDate localDate) {
        // 将LocalDate转换为Date对象，并设置时间为当天的开始（00:00:00）
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private Date getFirstDayOfMonth(LocalDate date) {
        // 获取当月第一天的日期
        LocalDate firstDayOfMonth = date.with(TemporalAdjusters.firstDayOfMonth());
        // 转换并返回Date对象
        return convertToDate(firstDayOfMonth);
    }

    /**
     * Gives midnight of the last day, not its end; getCommonFilter passes it through
     * getStartOrEndDate with TRUE for the upper bound.
     */
    private Date getLastDayOfMonth(LocalDate date) {
        // 获取当月最后一天的日期
        LocalDate lastDayOfMonth = date.with(TemporalAdjusters.lastDayOfMonth());
        // 转换并返回Date对象
        return convertToDate(lastDayOfMonth);
    }

    /**
     * Builds entries such as "billentry.material.masterid material": the property path, a space,
     * then the alias, with header fields first. It is protected, so a subclass can change the
     * loaded columns.
     */
    protected List<String> getSelector() {
        List<String> selectors = new ArrayList<>(HEADER_FIELDS.length + ENTRY_FIELDS_NOKITS_FIELDS.length);

        for (String field : HEADER_FIELDS) {
            selectors.add(COMMON_FIELDS_MAP.get(field) + " " + field);
        }

        for (String field : ENTRY_FIELDS_NOKITS_FIELDS) {
            selectors.add(COMMON_FIELDS_MAP.get(field) + " " + field);
        }
        return selectors;
    }

    /**
     * The org is matched on the bill's bizorg unless the dimension is settleorg, which matches the
     * entry settlement org instead; any other value falls back to bizorg.
     */
    private QFilter getCommonFilter(String orgdimension, Long orgID, Date[] waitingDates) {
        QFilter qFilter4NoKit = new QFilter("bizorg", "=", orgID);
        if ("settleorg".equals(orgdimension)) {
            qFilter4NoKit = new QFilter("billentry.entrysettleorg", "=", orgID);
        }
        // biztime must fall within the window, with both bounds adjusted by the helper.
        qFilter4NoKit.and(new QFilter("biztime", ">=", SalGrossProfitRptHelper.getStartOrEndDate(waitingDates[0], Boolean.FALSE)));
        qFilter4NoKit.and(new QFilter("biztime", "<=", SalGrossProfitRptHelper.getStartOrEndDate(waitingDates[1], Boolean.TRUE)));
        // Only bills with status C are included.
        qFilter4NoKit.and(new QFilter("billstatus", "=", "C"));

        // Excludes the inventory schemes with these numbers, and entries flagged as logistics
        // bills.
        qFilter4NoKit.and(new QFilter("invscheme.number", "not in",
                new String[]{"211", "2111", "240", "2401"}));
        qFilter4NoKit.and(new QFilter("billentry.logisticsbill", "=", Boolean.FALSE));

        return qFilter4NoKit;
    }
}
