/*
 * Builds the distributed datasets behind a sales gross-profit report: sales outbound headers and
 * entries, material group details, cost records, cost adjustments, receivable verification records
 * and receivable business bills. Each query method turns the report's FilterInfo and custom
 * parameters into QFilter conditions, wraps them in one or more OrmInput sources and opens them
 * through the shared JobSession, so every DataSetX it returns comes from that session. Large id
 * lists are cut into batches (divide sized by getBatchNum, or the set-based batch with fixed
 * counts), and each batch becomes its own OrmInput; the session reads all of them as one dataset.
 * When the id list is null or holds only the id 1 (see isNever), the improved methods return a
 * dataset with the usual columns and the always-false filter 1=-1, so later steps still see the
 * expected schema. The static filter builders and custom-parameter readers need no instance.
 */
package kd.scmc.sm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;

public class SalGrossProfitXQueryHelper {

    private static final Log log = LogFactory.getLog(SalGrossProfitXQueryHelper.class);
    /**
     * Every DataSetX this helper returns is opened from this session; the constructor is the only
     * place it is set.
     */
    private JobSession session;

    /**
     * 初始化Session
     *
     * @param session
     */
    public SalGrossProfitXQueryHelper(JobSession session) {
        this.session = session;
    }

    /**
     * Reads group and material pairs from the material group detail entity for the material
     * standard chosen in the filter, narrowed to the selected groups when any are chosen (see
     * getMatFilters).
     */
    public DataSetX queryMaterialGroup(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        OrmInput mateialGroupInput = new OrmInput(" kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryMaterialGroup", "bd_materialgroupdetail",
                getMatSelectors(), new QFilter[]{getMatFilters(filterInfo)});
        RowMeta rowMeta = mateialGroupInput.getRowMeta();
        Field group = rowMeta.getField("group");
        // Both columns are retyped to long on the input's row meta before the session opens it, so
        // the dataset carries group and material as long values.
        group.setDataType(DataType.LongType);
        Field material = rowMeta.getField("material");
        material.setDataType(DataType.LongType);
        DataSetX detailDataSetX = session.fromInput(mateialGroupInput);
        return detailDataSetX;
    }

    /**
     * Reads only id, org and biztime of sales outbound headers; the header conditions from
     * getSalOutFilters are ANDed with the caller's date filter, and the combined filter is the
     * only condition on the input.
     */
    public DataSetX querySalOutDataSet(ReportQueryParam queryParam, QFilter dateFilter) {
        FilterInfo filterInfo = queryParam.getFilter();
        QFilter salOutFilter = getSalOutFilters(filterInfo);
        salOutFilter.and(dateFilter);
        OrmInput saloutDataSetInput = new OrmInput(" kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.querySalOutDataSet", "im_saloutbill", "id,org,biztime", new QFilter[]{salOutFilter});
        DataSetX saloutDataSet = session.fromInput(saloutDataSetInput);
        return saloutDataSet;
    }

    /**
     * Reads the full entry column set (getSalOutSelectors) for the given bill ids in a single
     * input without batching, narrowed by the entry conditions from getSalOutTotalFilters4KitSale.
     */
    public DataSetX querySalOutEntryDataSet(ReportQueryParam queryParam, List<Long> saloutIds) {
        QFilter saloutEntryFilter = getSalOutTotalFilters4KitSale(queryParam);
        QFilter idQFilter = new QFilter("id", "in", saloutIds);
        OrmInput salOutDataSetInput = new OrmInput(" kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.querySalOutDataSet", "im_saloutbill", getSalOutSelectors(),
                new QFilter[]{idQFilter, saloutEntryFilter});
        DataSetX salOutDataSet = session.fromInput(salOutDataSetInput);
        return salOutDataSet;
    }

    public DataSetX querySalOutEntrySimpleDataSet(ReportQueryParam queryParam, List<Long> saloutIds) {
        // A null list, or a list holding only the id 1, yields an empty dataset that still has the
        // simple columns, because 1=-1 matches no row.
        if (SalGrossProfitXQueryHelper.isNever(saloutIds)) {
            OrmInput salOutDataSetInput = new OrmInput(" kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.querySalOutEntrySimpleDataSet",
                    "im_saloutbill", getSalOutSimpleSelectors(),
                    new QFilter[]{QFilter.of("1=-1")});
            DataSetX salOutDataSet = session.fromInput(salOutDataSetInput);
            return salOutDataSet;
        }
        QFilter saloutEntryFilter = getSalOutTotalFilters4KitSale(queryParam);
        // On the extreme entry with kit sales enabled, only kit child and standard entries are
        // kept, so kit parents are left out here; getSalOutTotalFilters keeps parents and standard
        // entries instead.
        if (SalGrossProfitXQueryHelper.isFromExtreme(queryParam) && KitSalesHelper.isKitSale()) {
            QFilter kitProductTypeFilter = new QFilter("billentry.kitproducttype", "=", "kitchild");
            kitProductTypeFilter.or(new QFilter("billentry.kitproducttype", "=", "standard"));
            saloutEntryFilter.and(kitProductTypeFilter);
        }
        // An empty but non-null list is not caught by isNever and skips this branch, so it reaches
        // the last query, which has no id restriction at all.
        if (saloutIds != null && saloutIds.size() > 0) {
            int batchNum = getBatchNum(saloutIds, queryParam);
            // For example, 4500 ids with the default batch size 2000 become three id lists of
            // 2000, 2000 and 500, and therefore three inputs sharing the same entry filter.
            List<List<Long>> idSets = divide(saloutIds, batchNum);
            OrmInput[] retValue = new OrmInput[idSets.size()];
            for (int i = 0; i < idSets.size(); i++) {
                QFilter idQFilter = new QFilter("id", "in", idSets.get(i));
                OrmInput salOutDataSetInput = new OrmInput(" kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.querySalOutEntrySimpleDataSet",
                        "im_saloutbill", getSalOutSimpleSelectors(),
                        new QFilter[]{idQFilter, saloutEntryFilter});
                retValue[i] = salOutDataSetInput;
            }
            // All batch inputs are handed to the session together, so the caller gets one dataset
            // covering every batch.
            DataSetX salOutDataSet = session.fromInput(retValue);
            return salOutDataSet;
        }
        OrmInput salOutDataSetInput = new OrmInput(" kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.querySalOutEntrySimpleDataSet",
                "im_saloutbill", getSalOutSimpleSelectors(),
                new QFilter[]{saloutEntryFilter});
        DataSetX salOutDataSet = session.fromInput(salOutDataSetInput);
        return salOutDataSet;
    }

    /**
     * Splits imIds by size: up to 500 ids stay in one set, up to 5000 go into 8 sets, more go into
     * 16; each set becomes one cost-record input limited to main cost accounts and to records
     * whose issplitcreate flag is false.
     */
    @Deprecated
    public DataSetX queryCostDataSet(List<Long> imEntryIds, Set<Long> imIds) {
        List<Set<Long>> idSets = new ArrayList<>();
        if (imIds.size() <= 500) {
            idSets.add(imIds);
        } else if (imIds.size() <= 5000) {
            batch(imIds, idSets, 8);
        } else {
            batch(imIds, idSets, 16);
        }
        List<OrmInput> retValue = new ArrayList<>(idSets.size());
        for (int i = 0; i < idSets.size(); i++) {
            QFilter filter = new QFilter("bizbillid", "in", idSets.get(i));
            filter.and(new QFilter("costaccount.ismainaccount", "=", Boolean.TRUE));
            filter.and(new QFilter("issplitcreate", "=", Boolean.FALSE));
            OrmInput costInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryMaterialGroup", "cal_costrecord_subentity", getCostSelectors(),
                    new QFilter[]{filter});
            retValue.add(costInput);
        }
        DataSetX costDataSetX = session.fromInput(retValue.toArray(new OrmInput[0]));
        return costDataSetX;
    }

    public DataSetX queryCostDataSet_improve(ReportQueryParam queryParam, List<Long> imIds, Set<Long> settleOrgIDs) {
        // A null list or the single id 1 returns an empty dataset with the cost columns through
        // the always-false filter.
        if (SalGrossProfitXQueryHelper.isNever(imIds)) {
            OrmInput costInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.queryCostDataSet", "cal_costrecord_subentity", getCostSelectors(),
                    new QFilter[]{QFilter.of("1=-1")});
            DataSetX costDataSetX = session.fromInput(costInput);
            return costDataSetX;
        }
        QFilter commonfilter = getCostAdjustFilter(queryParam, settleOrgIDs);
        // The material condition is skipped only when the request comes from the extreme entry and
        // kit sales are enabled; every other case adds it, the same rule
        // getSalOutTotalFilters4KitSale applies to outbound entries.
        if (SalGrossProfitXQueryHelper.isFromExtreme(queryParam)) {
            if (!KitSalesHelper.isKitSale()) {
                QFilter materialFilter = QFilter.of("1=1");
                DynamicObjectCollection datas = queryParam.getFilter().getDynamicObjectCollection("material_f");
                if (datas != null && datas.size() > 0) {
                    List<Object> pks = new ArrayList<>();
                    for (DynamicObject data : datas) {
                        pks.add(data.get("id"));
                    }
                    // Selected material ids are matched against the cost entry's material master
                    // id, so the filter compares master ids rather than material version ids.
                    materialFilter = new QFilter("entry.material.masterid", "in", pks.toArray());
                }
                commonfilter.and(materialFilter);
            }
        } else {
            QFilter materialFilter = QFilter.of("1=1");
            DynamicObjectCollection datas = queryParam.getFilter().getDynamicObjectCollection("material_f");
            if (datas != null && datas.size() > 0) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject data : datas) {
                    pks.add(data.get("id"));
                }
                materialFilter = new QFilter("entry.material.masterid", "in", pks.toArray());
            }
            commonfilter.and(materialFilter);//物料主数据id,添加物料过滤
        }
        // Only cost records whose business entity is the sales outbound bill are read, whichever
        // branch follows.
        QFilter bizEntityFilter = new QFilter("bizentityobject", "=", "im_saloutbill");
        commonfilter.and(bizEntityFilter);
        // An empty but non-null list passes isNever and falls through to the final query, which
        // reads cost records by org, date, account and material only.
        if (imIds != null && imIds.size() > 0) {
            List<Long> imList = new ArrayList<>(imIds);
            int batchNum = getBatchNum(imList, queryParam);
            List<List<Long>> idSets = divide(imList, batchNum);
            OrmInput[] conditions = new OrmInput[idSets.size()];
            for (int i = 0; i < idSets.size(); i++) {
                QFilter filter = new QFilter("bizbillid", "in", idSets.get(i));
                // The shared commonfilter is ANDed into every batch filter, while the
                // issplitcreate condition is added per batch here and only once to commonfilter in
                // the fallback path below.
                filter.and(commonfilter);
                filter.and(new QFilter("issplitcreate", "=", Boolean.FALSE));
                OrmInput costInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.queryCostDataSet",
                        "cal_costrecord_subentity", getCostSelectors(),
                        new QFilter[]{filter});
                conditions[i] = costInput;
            }
            DataSetX costDataSetX = session.fromInput(conditions);
            return costDataSetX;
        }
        commonfilter.and(new QFilter("issplitcreate", "=", Boolean.FALSE));
        OrmInput costInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.queryCostDataSet", "cal_costrecord_subentity", getCostSelectors(),
                new QFilter[]{commonfilter});
        DataSetX costDataSetX = session.fromInput(costInput);
        return costDataSetX;
    }

    /**
     * 成本调整
     *
     * @param queryParam
     * @param settleOrgIDs
     * @param condition
     * @return
     */
    public DataSetX queryCostAdjustDataSet(ReportQueryParam queryParam, Set<Long> settleOrgIDs, Map<String, Object> condition) {
        // Reads cost adjustment and standard cost difference entries for the given settlement orgs
        // from the book-date start onward, applies the same material rule as
        // queryCostDataSet_improve, and returns the summed adjustment per source entry; the
        // condition map is not read.
        QFilter commonfilter = getCostAdjustFilter(queryParam, settleOrgIDs);
        if (SalGrossProfitXQueryHelper.isFromExtreme(queryParam)) {
            if (!KitSalesHelper.isKitSale()) {
                QFilter materialFilter = QFilter.of("1=1");
                DynamicObjectCollection datas = queryParam.getFilter().getDynamicObjectCollection("material_f");
                if (datas != null && datas.size() > 0) {
                    List<Object> pks = new ArrayList<>();
                    for (DynamicObject data : datas) {
                        pks.add(data.get("id"));
                    }
                    materialFilter = new QFilter("entryentity.material.masterid", "in", pks.toArray());
                }
                commonfilter.and(materialFilter);
            }
        } else {
            QFilter materialFilter = QFilter.of("1=1");
            DynamicObjectCollection datas = queryParam.getFilter().getDynamicObjectCollection("material_f");
            if (datas != null && datas.size() > 0) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject data : datas) {
                    pks.add(data.get("id"));
                }
                materialFilter = new QFilter("entryentity.material.masterid", "in", pks.toArray());
            }
            commonfilter.and(materialFilter);//物料主数据id,添加物料过滤
        }
        // Only the cost-adjust source gets this entity restriction; the standard cost difference
        // bill input uses commonfilter alone.
        QFilter bizEntityFilter = new QFilter("entryentity.invbizentityobject", "=", "cal_costrecord_subentity");
        OrmInput costAdjustInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.queryCostAdjustDataSet",
                "cal_costadjust_subentity", getCostAdjustSelectors(),
                new QFilter[]{commonfilter, bizEntityFilter});

        OrmInput costdiffInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper.queryCostdiffInputDataSet",
                "cal_stdcostdiffbill", getCostAdjustSelectors(),
                new QFilter[]{commonfilter});
        // Both inputs use the same selectors, so their rows share the srcentryid and adjustamt
        // columns and can be read as one dataset.
        OrmInput[] conditions = new OrmInput[2];
        conditions[0] = costAdjustInput;
        conditions[1] = costdiffInput;

        DataSetX costAdjustDataSetX = session.fromInput(conditions);
        // Rows from both sources are summed per srcentryid; for example adjust rows of 10 and -3
        // plus a difference row of 5 for one entry give a single row with adjustamt 12.
        costAdjustDataSetX = costAdjustDataSetX.groupBy(new String[]{"srcentryid"}).sum("adjustamt");
        return costAdjustDataSetX;
    }


    private static QFilter getCostAdjustFilter(ReportQueryParam queryParam,
                                               Set<Long> settleOrgIDs) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The start date must be set in the filter; it is moved to 00:00:00 so the bookdate lower
        // bound covers the whole first day, e.g. a value at 15:30 becomes midnight of the same
        // day.
        Date startDate = filterInfo.getDate("invdate_startdate");
        startDate.setHours(0);
        startDate.setMinutes(0);
        startDate.setSeconds(0);
        QFilter bookDateFilter = new QFilter("bookdate", ">=", startDate);
        QFilter settleOrgFilter = QFilter.of("1=1");
        // An empty org set leaves the org condition as 1=1, so both the account lookup and the
        // returned filter then cover every org.
        Set<Long> settleOrgIDSet = new HashSet<>(settleOrgIDs);
        if (settleOrgIDSet.size() > 0) {
            settleOrgFilter = new QFilter("calorg", "in", settleOrgIDSet);
        }

        // 查询主账簿集合
        Set<Long> costAccountIDs = new HashSet<>();
        // Main cost accounts in the chosen orgs are looked up right away, and try-with-resources
        // closes the DataSet once their ids are collected.
        try (DataSet costAccountSet = QueryServiceHelper.queryDataSet("cal_bd_costaccount",
                "cal_bd_costaccount", "id", new QFilter[]{settleOrgFilter, new QFilter("ismainaccount", "=", Boolean.TRUE)}, null)) {
            for (Row row : costAccountSet) {
                costAccountIDs.add(row.getLong("id"));
            }
        }

        QFilter costAccountFilter = QFilter.of("1=1");
        // If no main account is found, no cost-account restriction is added rather than one that
        // matches nothing.
        if (costAccountIDs.size() > 0) {
            costAccountFilter = new QFilter("costaccount", "in", costAccountIDs);
        }

        // The returned filter is the org filter object itself with the date and account conditions
        // ANDed on, and bookdate gets only a lower bound, no upper one.
        QFilter filter = settleOrgFilter;
        filter.and(bookDateFilter);
        filter.and(costAccountFilter);

        return filter;
    }


    /**
     * 应收核销
     *
     * @param imEntryIds
     * @param orgToIDs
     * @param filterInfo
     * @return
     */
    public DataSetX queryVerifyDataSet(List<Long> imEntryIds, Map<Long, Set<Long>> orgToIDs, FilterInfo filterInfo) {
        // Builds one or more verification-record inputs per org: the org key is matched by
        // equality and its bill ids go into sets of one, 8 or 16 by size; a null or empty map
        // yields the empty verification dataset.
        if (orgToIDs == null || orgToIDs.size() == 0) {
            OrmInput verifyInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryVerifyDataSet", "ar_verifyrecord", SalGrossProfitRptHelper.getVerifySelectors(),
                    new QFilter[]{QFilter.of("1=-1")});
            DataSetX verifyDataSetX = session.fromInput(verifyInput);
            return verifyDataSetX;
        }
        List<OrmInput> retValue = new ArrayList<>();
        Set<String> verifyRelation = new HashSet<>();
        verifyRelation.add("arsalout");
        verifyRelation.add("arsalreturn");
        // Sets are built per map entry, so an org with 600 bills gets 8 inputs while an org with
        // 300 bills gets one, and all of them end up in the same input list.
        orgToIDs.forEach((key, value) -> {
            List<Set<Long>> idSets = new ArrayList<>();
            if (value.size() <= 500) {
                idSets.add(value);
            } else if (value.size() <= 5000) {
                batch(value, idSets, 8);
            } else {
                batch(value, idSets, 16);
            }
            StringBuilder saloutBillsMsg = new StringBuilder();
            saloutBillsMsg.append("orgID:").append(key).append(" has ").append(value.size()).append(" saloutBills");
            log.info(saloutBillsMsg.toString());
            for (int i = 0; i < idSets.size(); i++) {
                QFilter filter = new QFilter("org", "=", key);// 按组织和单据id过滤
                filter.and(new QFilter("billid", "in", idSets.get(i)));
                // The date range on entry.e_billdate comes from the ardate_startdate and
                // ardate_enddate filter values, and only the arsalout and arsalreturn relations
                // are kept.
                QFilter filter4Verify = SalGrossProfitRptHelper.getDateFilter(filterInfo, "entry.e_billdate", "ardate_startdate", "ardate_enddate").
                        and(new QFilter("verifyrelation", "in", verifyRelation));
                filter.and(filter4Verify);
                OrmInput verifyInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryVerifyDataSet",
                        "ar_verifyrecord", SalGrossProfitRptHelper.getVerifySelectors(),
                        new QFilter[]{filter});
                retValue.add(verifyInput);
            }
        });
        // Inputs for every org are read together as one dataset.
        DataSetX verifyDataSetX = session.fromInput(retValue.toArray(new OrmInput[0]));
        return verifyDataSetX;
    }


    /**
     * Reads verification records for the outbound bill ids across all given settlement orgs,
     * batching ids through getBatchNum and divide; no orgs, a null id list or the single id 1 give
     * the empty dataset.
     */
    public DataSetX queryVerifyDataSet_improve(List<Long> imIds, Set<Long> settleOrgIds, FilterInfo filterInfo, ReportQueryParam queryParam) {
        if (settleOrgIds == null || settleOrgIds.size() == 0 || SalGrossProfitXQueryHelper.isNever(imIds)) {
            OrmInput verifyInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryVerifyDataSet", "ar_verifyrecord", SalGrossProfitRptHelper.getVerifySelectors(),
                    new QFilter[]{QFilter.of("1=-1")});
            DataSetX verifyDataSetX = session.fromInput(verifyInput);
            return verifyDataSetX;
        }

        Set<String> verifyRelation = new HashSet<>();
        verifyRelation.add("arsalout");
        verifyRelation.add("arsalreturn");
        // An empty but non-null id list skips batching and reaches the final query, which filters
        // by org, date range and relation only.
        if (imIds != null && imIds.size() > 0) {
            // 分成若干个子集
            int batchNum = getBatchNum(imIds, queryParam);
            List<List<Long>> subLists = divide(imIds, batchNum);
            // 打印日志
            log.info("settleOrgIds's size=" + settleOrgIds.size());
            log.info("imIds's size=" + imIds.size());
            List<OrmInput> retValue = new ArrayList<>(subLists.size());
            for (int i = 0; i < subLists.size(); i++) {
                // Unlike queryVerifyDataSet, all settlement orgs go into one in-condition per
                // batch instead of one input per org.
                QFilter filter = new QFilter("org", "in", settleOrgIds);// 按组织和单据id过滤
                filter.and(new QFilter("billid", "in", subLists.get(i)));
                QFilter filter4Verify = SalGrossProfitRptHelper.getDateFilter(filterInfo, "entry.e_billdate", "ardate_startdate", "ardate_enddate").
                        and(new QFilter("verifyrelation", "in", verifyRelation));
                filter.and(filter4Verify);
                OrmInput verifyInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryVerifyDataSet",
                        "ar_verifyrecord", SalGrossProfitRptHelper.getVerifySelectors(),
                        new QFilter[]{filter});
                retValue.add(verifyInput);
            }
            DataSetX verifyDataSetX = session.fromInput(retValue.toArray(new OrmInput[0]));
            return verifyDataSetX;

        }
        QFilter filter = new QFilter("org", "in", settleOrgIds);
        // Same date and relation conditions as the batched branch, built once for the single
        // input.
        QFilter filter4Verify = SalGrossProfitRptHelper.getDateFilter(filterInfo, "entry.e_billdate", "ardate_startdate", "ardate_enddate").
                and(new QFilter("verifyrelation", "in", verifyRelation));
        filter.and(filter4Verify);
        OrmInput verifyInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryVerifyDataSet",
                "ar_verifyrecord", SalGrossProfitRptHelper.getVerifySelectors(),
                new QFilter[]{filter});
        DataSetX verifyDataSetX = session.fromInput(verifyInput);
        return verifyDataSetX;
    }


    /**
     * 业务单据
     *
     * @param imEntryIds
     * @param imIds
     * @param filterInfo
     * @return
     */
    public DataSetX queryBusDataSet(List<Long> imEntryIds, Set<Long> imIds, FilterInfo filterInfo) {
        // Reads audited receivable business bills whose entry source bill id is among imIds and
        // that are not fully invoiced, within the ardate range on bizdate; a null or empty set
        // yields the empty dataset.
        if (imIds == null || imIds.size() == 0) {
            OrmInput busInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryBusDataSet", "ar_busbill", SalGrossProfitRptHelper.getBusSelectors(),
                    new QFilter[]{QFilter.of("1=-1")});
            DataSetX busDataSetX = session.fromInput(busInput);
            return busDataSetX;
        }
        List<Set<Long>> idSets = new ArrayList<>();
        // 打印日志
        StringBuilder saloutBillsMsg = new StringBuilder();
        saloutBillsMsg.append("all has ").append(imIds.size()).append(" saloutBills");
        log.info(saloutBillsMsg.toString());
        // Up to 500 ids stay in one set, up to 5000 go into 8 sets and more go into 16, so 6000
        // ids give 16 sets of 375.
        if (imIds.size() <= 500) {
            idSets.add(imIds);
        } else if (imIds.size() <= 5000) {
            batch(imIds, idSets, 8);
        } else {
            batch(imIds, idSets, 16);
        }
        List<OrmInput> retValue = new ArrayList<>(idSets.size());
        for (int i = 0; i < idSets.size(); i++) {
            QFilter filter = new QFilter("entry.e_srcbillid", "in", idSets.get(i));
            // The date filter is rebuilt for each batch, so each input gets its own filter object.
            QFilter filter4Bus = SalGrossProfitRptHelper.getDateFilter(filterInfo, "bizdate", "ardate_startdate", "ardate_enddate");
            filter4Bus.and(new QFilter("billstatus", "=", "C"));
            filter4Bus.and(new QFilter("isfullinvoice", "=", Boolean.FALSE));
            filter.and(filter4Bus);
            OrmInput busInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryBusDataSet", "ar_busbill", SalGrossProfitRptHelper.getBusSelectors(), new QFilter[]{filter});
            retValue.add(busInput);
        }
        DataSetX busDataSetX = session.fromInput(retValue.toArray(new OrmInput[0]));
        return busDataSetX;
    }

    /**
     * Same business-bill conditions as queryBusDataSet, plus a settlement-org restriction, with
     * batch sizes from getBatchNum instead of fixed counts.
     */
    public DataSetX queryBusDataSet_improve(List<Long> imIds, Set<Long> settleOrgIds, FilterInfo filterInfo, ReportQueryParam queryParam) {
        if (settleOrgIds == null || settleOrgIds.size() == 0 || SalGrossProfitXQueryHelper.isNever(imIds)) {
            OrmInput busInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryBusDataSet", "ar_busbill", SalGrossProfitRptHelper.getBusSelectors(),
                    new QFilter[]{QFilter.of("1=-1")});
            DataSetX busDataSetX = session.fromInput(busInput);
            return busDataSetX;
        }
        // An empty but non-null list passes isNever and falls through to the final query, which
        // has no source bill restriction.
        if (imIds != null && imIds.size() > 0) {
            int batchNum = getBatchNum(imIds, queryParam);
            List<List<Long>> idSets = divide(imIds, batchNum);
            // 打印日志

            log.info("imIds's size=" + imIds.size());
            log.info("idSets's size=" + idSets.size());
            List<OrmInput> retValue = new ArrayList<>(idSets.size());
            for (int i = 0; i < idSets.size(); i++) {
                QFilter filter = new QFilter("org", "in", settleOrgIds);// 结算组织
                filter.and(new QFilter("entry.e_srcbillid", "in", idSets.get(i)));
                QFilter filter4Bus = SalGrossProfitRptHelper.getDateFilter(filterInfo, "bizdate", "ardate_startdate", "ardate_enddate");
                filter4Bus.and(new QFilter("billstatus", "=", "C"));
                filter4Bus.and(new QFilter("isfullinvoice", "=", Boolean.FALSE));
                filter.and(filter4Bus);
                OrmInput busInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryBusDataSet", "ar_busbill", SalGrossProfitRptHelper.getBusSelectors(),
                        new QFilter[]{filter});
                retValue.add(busInput);
            }
            DataSetX busDataSetX = session.fromInput(retValue.toArray(new OrmInput[0]));
            return busDataSetX;
        }
        // Without ids, every audited, not fully invoiced bill of the settlement orgs within the
        // date range is read.
        QFilter filter = new QFilter("org", "in", settleOrgIds);// 结算组织
        QFilter filter4Bus = SalGrossProfitRptHelper.getDateFilter(filterInfo, "bizdate", "ardate_startdate", "ardate_enddate");
        filter4Bus.and(new QFilter("billstatus", "=", "C"));
        filter4Bus.and(new QFilter("isfullinvoice", "=", Boolean.FALSE));
        filter.and(filter4Bus);
        OrmInput busInput = new OrmInput("kd.scmc.sm.report.helper.SalGrossProfitBaseXQuery.queryBusDataSet", "ar_busbill", SalGrossProfitRptHelper.getBusSelectors(),
                new QFilter[]{filter});
        DataSetX busDataSetX = session.fromInput(busInput);
        return busDataSetX;

    }
    /**
     * 拆分子list.
     *
     * @param billIDs
     * @return List
     */
    private List<List<Long>> divide(List<Long> billIDs, int batchNum) {
        // batchNum must be above zero; for example 4500 ids with batchNum 2000 give batch 2, two
        // lists of 2000, then modnum 500 adds a third list of 500.
        int batch = billIDs.size() / batchNum;
        List<List<Long>> divideLists = new ArrayList<List<Long>>(batch);
        // 分组子集
        for (int i = 0; i < batch; i++) {
            List<Long> subList = billIDs.subList(i * batchNum, (i + 1) * batchNum);
            List<Long> newSubList = new ArrayList<Long>(subList.size());
            // subList is only a view of billIDs, so each slice is copied into its own ArrayList
            // and the result no longer depends on the source list.
            subList.forEach(e -> newSubList.add(e));
            divideLists.add(newSubList);
        }
        // 取分组后剩余的数据
        int modnum = billIDs.size() % batchNum;
        if (modnum > 0) {
            List<Long> subList = billIDs.subList(batch * batchNum, batch * batchNum + modnum);
            List<Long> newSubList = new ArrayList<Long>(subList.size());
            subList.forEach(e -> newSubList.add(e));
            divideLists.add(newSubList);
        }

        return divideLists;
    }

    /**
     * 最大批次不要超过200.
     *
     * @param billIDs
     * @return int
     */
    private int getBatchNum(List<Long> billIDs, ReportQueryParam queryParam) {
        // The default size of 2000 is kept when the custom param batchnum is missing, is not a
        // String, or cannot be parsed; a parse failure is only logged.
        int batchNum = 2000;

        if (queryParam.getCustomParam().get("batchnum") instanceof String) {
            try {
                batchNum = Integer.parseInt((String)queryParam.getCustomParam().get("batchnum"));
            } catch (NumberFormatException e) {
                log.info("batchnum param setteing error");
            }
        }

        // For example 1,000,000 ids give 500 batches of 2000, which is above 200, so the size
        // becomes 1,000,000 / 200 = 5000 and the ids split into 200 batches.
        if (billIDs.size() > batchNum) {
            int batchNumSize = billIDs.size() / batchNum;
            if (batchNumSize > 200) {
                batchNum = billIDs.size() / 200;
            }
        }

        // Sizes above 500000 drop to 490000; e.g. 200,000,000 ids would give 1,000,000 per batch,
        // which is reduced to 490000, so more than 200 batches result.
        if (batchNum > 500000) {
            batchNum = 490000;
        }
        log.info("batchnum ===" + batchNum);
        log.info("billIDs.size ===" + billIDs.size());
        return batchNum;
    }

    /**
     * 获得物料查询字段.
     *
     * @return String
     */
    private String getMatSelectors() {
        return "group,material";
    }

    /**
     * 获得物料标准查询条件.
     *
     * @param filterInfo {@link FilterInfo}
     * @return QFilter
     */
    private QFilter getMatFilters(FilterInfo filterInfo) {
        // matstandard must be set in the filter; the group condition is added only when some
        // groups are chosen under the key matroup.
        QFilter filter = new QFilter("standard", "=", filterInfo.getDynamicObject("matstandard").getPkValue());
        DynamicObjectCollection matGroup = filterInfo.getDynamicObjectCollection("matroup");
        if (matGroup != null && matGroup.size() > 0) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject data : matGroup) {
                pks.add(data.get("id"));
            }
            filter.and(new QFilter("group", "in", pks));
        }

        return filter;
    }

    /**
     * 获得销售出库单单据子单据(筛选套件用)
     *
     * @return String
     */
    private String getSalOutSimpleSelectors() {
        // The entry settlement org is aliased as org, so callers read the bill id and entry org
        // under short names.
        List<String> selectors = Arrays.asList("id", "billentry.entrysettleorg org");
        return String.join(",", selectors);
    }

    /**
     * 获得销售出库单单据子单据(筛选套件用)(全量的)
     *
     * @return
     */
    private String getSalOutSelectors() {
        // Aliases give the columns downstream names, e.g. header id as invid, bizorg as salorg,
        // entry id as inventryid, and customer and material as their master ids, matching the
        // master ids used in the filters.
        List<String> selectors = Arrays.asList("id invid",
                "bizorg salorg", "biztime", "exchangerate",
                "customer.masterid customer", "bizoperator",
                "currency", "billentry.id inventryid", "billentry.seq inventryseq",
                "billentry.kitproducttype kitproducttype", "billentry.kitpid kitpid",
                "billentry.entrysettleorg org",
                "billentry.material.masterid material",
                "billentry.auxpty auxpty", "billentry.baseunit baseunit",
                "billentry.baseqty baseqty", "billentry.amount amount",
                "billentry.amountandtax amountandtax", "billentry.taxrate taxrate");

        return String.join(",", selectors);
    }

    /**
     * 获得销售出库单过滤条件.
     *
     * @param filterInfo {@link FilterInfo}
     * @return QFilter{@link QFilter}
     */
    public static QFilter getSalOutFilters(FilterInfo filterInfo) {
        // Header-level conditions: the business org filter applies unless radiogroup is 1
        // (settlement-org view), then customer, operator and business type selections, audited
        // status C, excluded inventory scheme numbers and the selected materials.
        QFilter saloutFilter = QFilter.of("1=1");
        String value = filterInfo.getString("radiogroup");
        if (!"1".equals(value)) {// 按业务组织查看
            setFilter(filterInfo, saloutFilter, "bizorg_f");
        }
        for (String prop : getCommonProp()) {
            setFilter(filterInfo, saloutFilter, prop);
        }
        saloutFilter.and(new QFilter("billstatus", "=", "C"));
        saloutFilter.and(new QFilter("invscheme.number", "not in", new String[]{"211", "2111", "240", "2401"}));
        // A bill matches when any of its entries carries a selected material, because the
        // condition is on billentry.material.masterid.
        DynamicObjectCollection datas = filterInfo.getDynamicObjectCollection("material_f");
        if (datas != null && datas.size() > 0) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject data : datas) {
                pks.add(data.get("id"));
            }
            saloutFilter.and(new QFilter("billentry.material.masterid", "in", pks.toArray()));
        }
        return saloutFilter;
    }

    /**
     * 销售出库单子账单过滤条件
     *
     * @param filterInfo
     * @return
     */
    public static QFilter getSalOutTotalFilters(FilterInfo filterInfo) {
        // Builds on the simple entry filter, then keeps only non-logistics entries and, with kit
        // sales enabled, only kit parent and standard entries.
        QFilter saloutEntryFilter = getSalOutEntrySimpleFilters(filterInfo);
        // 7.非逻辑仓单
        saloutEntryFilter.and(new QFilter("billentry.logisticsbill", "=", Boolean.FALSE));
        if (KitSalesHelper.isKitSale()) {
            QFilter kitProductTypeFilter = new QFilter("billentry.kitproducttype", "=", "kitparent");
            kitProductTypeFilter.or(new QFilter("billentry.kitproducttype", "=", "standard"));
            saloutEntryFilter.and(kitProductTypeFilter);
        }
        return saloutEntryFilter;
    }

    public static QFilter getSalOutEntrySimpleFilters(FilterInfo filterInfo) {
        // Only in settlement-org view (radiogroup 1) is the entry settlement org restricted; the
        // material condition applies whenever materials are selected.
        QFilter saloutEntryFilter = QFilter.of("1=1");
        String value = filterInfo.getString("radiogroup");
        if ("1".equals(value)) {// 按结算组织查看
            setFilter(filterInfo, saloutEntryFilter, "billentry.entrysettleorg_f");
        }
        DynamicObjectCollection datas = filterInfo.getDynamicObjectCollection("material_f");
        if (datas != null && datas.size() > 0) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject data : datas) {
                pks.add(data.get("id"));
            }
            saloutEntryFilter.and(new QFilter("billentry.material.masterid", "in", pks.toArray()));
        }
        return saloutEntryFilter;
    }

    /**
     * Same settlement-org and logistics conditions as getSalOutTotalFilters, but with no kit
     * product type condition; the material condition depends on the entry point and kit sales.
     */
    public static QFilter getSalOutTotalFilters4KitSale(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        QFilter saloutEntryFilter = QFilter.of("1=1");
        String value = filterInfo.getString("radiogroup");
        if ("1".equals(value)) {// 按结算组织查看
            setFilter(filterInfo, saloutEntryFilter, "billentry.entrysettleorg_f");
        }
        // Only the extreme entry with kit sales enabled skips the header material condition; every
        // other combination applies it.
        if (SalGrossProfitXQueryHelper.isFromExtreme(queryParam)) {
            if (!(KitSalesHelper.isKitSale())) {    //未启用套件销售表头“物料”进行过滤
                DynamicObjectCollection datas = filterInfo.getDynamicObjectCollection("material_f");
                if (datas != null && datas.size() > 0) {
                    List<Object> pks = new ArrayList<>();
                    for (DynamicObject data : datas) {
                        pks.add(data.get("id"));
                    }
                    saloutEntryFilter.and(new QFilter("billentry.material.masterid", "in", pks.toArray()));
                }
            }
        } else {    //其他入口同样按表头物料过滤
            DynamicObjectCollection datas = filterInfo.getDynamicObjectCollection("material_f");
            if (datas != null && datas.size() > 0) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject data : datas) {
                    pks.add(data.get("id"));
                }
                saloutEntryFilter.and(new QFilter("billentry.material.masterid", "in", pks.toArray()));
            }
        }
        // 7.非逻辑仓单
        saloutEntryFilter.and(new QFilter("billentry.logisticsbill", "=", Boolean.FALSE));
        return saloutEntryFilter;
    }

    /**
     * dataset是否有字段field
     *
     * @param field
     * @return
     */
    public static boolean isExistField(String field,RowMeta rowMeta) {
        // Compares names exactly and case-sensitively, stopping at the first match.
        String[] fieldNameExists = rowMeta.getFieldNames();
        for (String fieldExist : fieldNameExists) {
            if (fieldExist.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ar中有需要聚合的字段在srcData中都是null，但是又聚合不出来，所以其值应该默认为0
     *
     */
    public static DataSetX addBigDecimalFields(DataSetX srcData, List<String> replenish_valuesLack) {
        // Adds each listed name that the dataset lacks as a non-null BigDecimal column set to
        // zero; names already present keep their values, and if none are missing srcData is
        // returned as it was.
        RowMeta rowMeta = srcData.getRowMeta();
        List<Field> replenish_fields = new ArrayList<>();
        List<BigDecimal> replenish_values = new ArrayList<>();
        //需要补充的field和其值
        replenish_valuesLack.forEach(f -> {
            if(!isExistField(f,rowMeta)){
                //如果聚合的字段不存在，则补充了该字段，且其值为0
                Field field = new Field(f, DataType.BigDecimalType,false);
                replenish_fields.add(field);
                replenish_values.add(BigDecimal.ZERO);
            }
        });
        if (replenish_fields.size() > 0) {
            // Fields and default values are added in the same order, so the n-th new field gets
            // the n-th zero.
            srcData = srcData.addFields(replenish_fields.toArray(new Field[replenish_values.size()]), replenish_values.toArray());
        }
        return srcData;
    }

    /**
     * 获得成本记录查询字段.
     *
     * @return String
     */
    private String getCostSelectors() {
        // The cost entry's business bill entry id is exposed as costentryid next to the unit and
        // total actual cost.
        List<String> selectors = Arrays.asList("entry.bizbillentryid costentryid",
                "entry.id costrecordentryid", "entry.unitactualcost unitcost",
                "entry.actualcost actualcost");
        return String.join(",", selectors);
    }

    /**
     * 获得成本调整、实际调整查询字段.
     *
     * @return String
     */
    private String getCostAdjustSelectors() {
        // srcentryid is the key that queryCostAdjustDataSet groups on, and adjustamt is the value
        // it sums.
        List<String> selectors = Arrays.asList("entryentity.invbillentryid srcentryid",
                "entryentity.adjustamt adjustamt");
        return String.join(",", selectors);
    }

    /**
     * The filter key is the part after the first dot, and the field is the part before the last
     * underscore. Examples: billentry.entrysettleorg_f reads key entrysettleorg_f and filters
     * billentry.entrysettleorg; bizorg_f reads bizorg_f and
     * filters bizorg. prop must contain an underscore. Customers are compared by masterid,
     * everything else by id. An empty selection returns the filter unchanged.
     */
    private static QFilter setFilter(FilterInfo filterInfo, QFilter filter, String prop) {
        DynamicObjectCollection values = filterInfo.getDynamicObjectCollection(prop.substring(prop.indexOf('.') + 1));
        if ("customer_f".equals(prop)) {
            if (values != null && values.size() > 0) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject data : values) {
                    pks.add(data.get("masterid"));
                }
                return filter.and(new QFilter("customer.masterid", "in", pks.toArray()));
            }
        } else if (values != null && values.size() > 0) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject data : values) {
                pks.add(data.get("id"));
            }
            return filter.and(new QFilter(prop.substring(0, prop.lastIndexOf('_')), "in", pks.toArray()));
        }
        // The callers ignore this return value and rely on and() having extended the filter object
        // they passed in.
        return filter;
    }


    /**
     * Header filters applied by getSalOutFilters in both org view modes; setFilter maps them to
     * customer.masterid, bizoperator and biztype.
     */
    private static String[] getCommonProp() {
        return new String[]{"customer_f", "bizoperator_f", "biztype_f"};
    }

    /**
     * 需要分批处理
     *
     * @param imIds .
     * @param idSets .
     * @param batchNum .
     * @return Set
     */
    private Set<Long> batch(Set<Long> imIds, List<Set<Long>> idSets, int batchNum) {
        // batchNum sets are always created; each of the first batchNum-1 takes up to size/batchNum
        // ids and the last takes the rest, e.g. 1203 ids in 8 sets give seven of 150 and one of
        // 153.
        int batch = imIds.size() / batchNum;
        Set<Long> idSet = new HashSet<>();
        Iterator<Long> imIdIterator = imIds.iterator();
        for (int i = 0; i < batchNum; i++) {
            int count = 1;
            idSet = new HashSet<>();
            idSets.add(idSet);
            if (i != batchNum - 1) {
                while (imIdIterator.hasNext() && (count <= batch)) {
                    idSet.add(imIdIterator.next());
                    count++;
                }
            } else {
                while (imIdIterator.hasNext()) {
                    idSet.add(imIdIterator.next());
                    count++;
                }
            }
        }

        // Only the last set is returned, and the callers here ignore it, because the sets are
        // delivered through idSets.
        return idSet;
    }

    /**
     * 自定义参数isFromExtreme是否为true
     * @param queryParam
     * @return
     */
    public static boolean isFromExtreme(ReportQueryParam queryParam) {
        // Only a Boolean TRUE value counts; a missing value or the String "true" reads as false.
        return Boolean.TRUE.equals(queryParam.getCustomParam().get("isFromExtreme"));
    }

    /**
     * 自定义参数isFromPreTask是否为true
     *
     * @param queryParam
     * @return
     */
    public static boolean isFromPreTask(ReportQueryParam queryParam) {
        // Same rule as isFromExtreme: only a Boolean TRUE under isFromPreTask returns true.
        return Boolean.TRUE.equals(queryParam.getCustomParam().get("isFromPreTask"));
    }

    public static boolean isNever(List<Long> saloutIds) {
        // A null list or a list holding exactly the single id 1 counts as having no rows, while an
        // empty list does not, so callers handle empty lists on their own path.
        return saloutIds == null || (saloutIds.size() == 1 && Long.valueOf(1L).equals(saloutIds.get(0)));
    }

}
