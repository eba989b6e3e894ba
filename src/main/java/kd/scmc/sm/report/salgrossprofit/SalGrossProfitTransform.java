/*
 * Attaches gross-profit figures to sales report rows. When kit sales are off, all the work is
 * handed to searchProfit_improve along with the report context. Otherwise, profit rows are queried
 * per batch of bill IDs and unioned. They are then shaped into right-aliased columns that always
 * include inventryid. Next they are joined to the source rows on inventryid. Finally each joined
 * row goes through SalGrossProfitSetFunction. getBatchNum picks the batch size from the "batchnum"
 * custom parameter and the ID count, and divide uses it to split the IDs.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.report.SalGrossProfitRptXQuery;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;

public class SalGrossProfitTransform implements IDataXTransform {

    private ReportQueryParam queryParam;
    private List<Long> billIDs;
    private ReportDataCtx ctx;

    private static final Log log = LogFactory.getLog(SalGrossProfitTransform.class);

    public SalGrossProfitTransform(final ReportQueryParam queryParam, final List<Long> billIDs, final ReportDataCtx ctx) {

        this.queryParam = queryParam;
        // Writes into the caller's custom parameter map, so the flag is already set when any later
        // query reads queryParam.
        queryParam.getCustomParam().put("isFromExtreme", true);
        this.billIDs = billIDs;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(final DataSetX srcData) {
        DataSet profitDatas = null;
        // Non-kit path: the returned DataSetX comes straight from searchProfit_improve, so the
        // batching below is skipped.
        if (!KitSalesHelper.isKitSale()) {
            try {
                final Map<String, Object> param = new HashMap<>();
                param.put("reportdatactx", ctx);
                return SalGrossProfitRptXQuery.searchProfit_improve(queryParam, billIDs, srcData, param);

            } catch (final Exception e) {
                log.error(e);
                // Only the message survives in the rethrown exception; the full cause goes to the
                // log on the line above.
                throw new KDBizException(e.getMessage());
            }
        } else {

            try {

                // An empty ID list is queried once as a whole, because divide would return no
                // chunks for it and the loop would leave profitDatas null.
                if (billIDs.size() > 0) {
                    final int batchNum = getBatchNum();
                    final List<List<Long>> subLists = divide(billIDs, batchNum);
                    for (int i = 0; i < subLists.size(); i++) {
                        final DataSet subProfitDatas = SalGrossProfitRptXQuery.searchTotolProfit(queryParam, subLists.get(i), false);
                        // The first batch starts the running result and each later batch is
                        // unioned onto it. A null result from an earlier batch is replaced rather
                        // than unioned.
                        if (i == 0) {
                            profitDatas = subProfitDatas;
                        } else if (profitDatas != null) {
                            profitDatas = profitDatas.union(subProfitDatas);
                        } else {
                            profitDatas = subProfitDatas;
                        }
                    }
                } else {
                    profitDatas = SalGrossProfitRptXQuery.searchTotolProfit(queryParam, billIDs, false);
                }

                // If batching produced nothing, the whole ID list is queried in one call so
                // profitDatas is non-null before its row meta is read.
                if (profitDatas == null) {
                    profitDatas = SalGrossProfitRptXQuery.searchTotolProfit(queryParam, billIDs, false);
                }

                DataSetX profitDataX;
                // Without an inventryid column, a constant 0 Long column is added so the join key
                // exists. Every field is then re-selected under the right-side alias prefix.
                if (!SalGrossProfitXQueryHelper.isExistField("inventryid", profitDatas.getRowMeta())) {
                    profitDatas = profitDatas.addField("cast(0 as Long)", "inventryid");
                    final String[] profitDataFieldNames = profitDatas.getRowMeta().getFieldNames();
                    final String[] selectFields = new String[profitDataFieldNames.length];
                    int index = -1;
                    for (final String profitFieldName : profitDataFieldNames) {
                        selectFields[++index] = SalGrossProfitRptXQuery.getSelectFieldByAlias(profitFieldName, profitFieldName, SalProfitKeyConst.RIGHTALIGS);
                    }
                    profitDatas = profitDatas.select(selectFields);
                    final DataSetInput profitDatasInput = new DataSetInput(profitDatas);
                    final JobSession buildSession = AlgoX.createSession("SalGrossProfitTransform");
                    profitDataX = buildSession.fromInput(profitDatasInput);

                } else {
                    final DataSetInput profitDatasInput = new DataSetInput(profitDatas);
                    final JobSession buildSession = AlgoX.createSession("SalGrossProfitTransform");
                    profitDataX = buildSession.fromInput(profitDatasInput);

                    // With inventryid present, only the show selectors plus the aliased inventryid
                    // are kept, instead of every profit field.
                    final String invertoryIDField = SalGrossProfitRptXQuery.getSelectFieldByAlias("inventryid", "inventryid", SalProfitKeyConst.RIGHTALIGS);
                    final String[] baseSelector = SalGrossProfitRptXQuery.getShowSelectors(SalProfitKeyConst.RIGHTALIGS);
                    final String[] totalBaseSelector = new String[baseSelector.length + 1];
                    System.arraycopy(baseSelector, 0, totalBaseSelector, 0, baseSelector.length);
                    totalBaseSelector[baseSelector.length] = invertoryIDField;
                    profitDataX = profitDataX.select(totalBaseSelector);

                }

                final String[] sraDataFields = srcData.getRowMeta().getFieldNames();
                final String[] profitDataFields = profitDataX.getRowMeta().getFieldNames();
                // The profit-side join key is the name SalProfitKeyConst.RIGHTALIGS followed by
                // "inventryid", built from the same prefix that getSelectFieldByAlias receives
                // above.
                final String rightAlias = new StringBuilder(SalProfitKeyConst.RIGHTALIGS).append("inventryid").toString();
                // The output keeps all source fields followed by all profit fields, in that order,
                // for the map function to read.
                final JoinDataSetX saloutJoinProfitDataSetX = srcData.join(profitDataX).on("inventryid", rightAlias).select(sraDataFields,
                        profitDataFields);
                return saloutJoinProfitDataSetX.map(new SalGrossProfitSetFunction());
            } catch (final Exception e) {
                // profitDatas is closed only on failure; on success it stays open behind the
                // returned lazy DataSetX.
                if (profitDatas != null) {
                    profitDatas.close();
                }
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Splits the IDs into full chunks of batchNum, plus one final chunk for the remainder. For
     * example, 4500 IDs with batchNum 2000 give [0,2000), [2000,4000) and [4000,4500). Each chunk
     * is copied into its own ArrayList rather than kept as a view of billIDs. batchNum must be
     * positive or the division fails.
     */
    private List<List<Long>> divide(final List<Long> billIDs, final int batchNum) {
        //分割集合
        final int batch = billIDs.size() / batchNum;
        final List<List<Long>> divideLists = new ArrayList<>(batch);
        for (int i = 0; i < batch; i++) {
            final List<Long> subList = billIDs.subList(i * batchNum, (i + 1) * batchNum);
            final List<Long> newSubList = new ArrayList<>(subList.size());
            subList.forEach((e) -> {
                newSubList.add(e);
            });
            divideLists.add(newSubList);
        }
        final int modnum = billIDs.size() % batchNum;
        if (modnum > 0) {
            final List<Long> subList = billIDs.subList(batch * batchNum, batch * batchNum + modnum);
            final List<Long> newSubList = new ArrayList<>(subList.size());
            subList.forEach((e) -> {
                newSubList.add(e);
            });
            divideLists.add(newSubList);
        }
        return divideLists;
    }

    /**
     * Returns a positive chunk size, defaulting to 2000.
     */
    private int getBatchNum() {

        int batchNum = 2000;
        //获取查询参数
        if (queryParam.getCustomParam().get("batchnum") instanceof String) {
            try {
                final int parsedBatchNum = Integer.parseInt((String) queryParam.getCustomParam().get("batchnum"));
                if (parsedBatchNum > 0) {
                    batchNum = parsedBatchNum;
                }
            } catch (final NumberFormatException e) {
                log.info("batchnum param setteing error");
            }
        }
        // Limits the count to about 200 chunks. For example, 500,000 IDs at 2000 would give 250
        // chunks, so batchNum becomes 2500. Integer division can still leave one extra remainder
        // chunk: 500,100 IDs give 2500, which makes 201 chunks.
        if (billIDs.size() > batchNum) {
            final int batchNumSize = billIDs.size() / batchNum;
            //最多200个
            if (batchNumSize > 200) {
                batchNum = billIDs.size() / 200;
            }

        }
        // Any size above 500000 is lowered to 490000.
        if (batchNum > 500000) {
            batchNum = 490000;
        }

        log.info(new StringBuilder("batchnum ===").append(batchNum).toString());
        log.info(new StringBuilder("billIDs.size ===").append(billIDs.size()).toString());
        return batchNum;
    }

}
