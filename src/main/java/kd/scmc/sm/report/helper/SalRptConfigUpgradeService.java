/*
 * Registers new report fields in the sales report configuration as upgrade steps, one public
 * method per step, and the steps do not depend on each other. Each step builds a
 * ReportFieldUpdateInfo for each new field, naming the report, its field entity, the source bill
 * entity and its columns. It reads the field's localized display name from the report field
 * entity's metadata, passes it to initDataSourceInfo, and then calls updateReportInfo with a
 * label. When a field's metadata lookup fails, the exception is logged and that field is skipped
 * while the rest continue. Each public step ends by clearing the cache for scmc_report_conf.
 */
package kd.scmc.sm.report.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.upgrade.ReportFieldUpdateInfo;

/**
 * 销售报表配置升级计划
 * 表：scmc_report_conf
 */
public class SalRptConfigUpgradeService
{
    private static final Log logger = LogFactory.getLog(SalRptConfigUpgradeService.class);

    // 修改时间
    private static final String CURRENTTIME = "2099-06-30 00:00:00";

    // 计算新增计算公式字段
    private static final String[] ADD_FIELDS_CAlC = {"exchangerate","amountandtax", "taxrate","invid","inventryseq"};

    /**
     * 2025Q3升级计划
     */
    public static void update2025Q3()
    {
        logger.info("SalRptConfigUpgradeService updated start.");

        //添加业务日期字段配置
        addBizDate();

        // The field entity metadata is loaded once and reused for every field's display-name
        // lookup in the loop.
        MainEntityType reportEntityTyope = EntityMetadataCache.getDataEntityType("sm_salprofitmidresult");
        //添加计算字段
        for(String field : ADD_FIELDS_CAlC)
        {
            // A fresh info object is built for each field, so settings from one field never carry
            // over to the next.
            ReportFieldUpdateInfo reportFieldInfo = new ReportFieldUpdateInfo();
            reportFieldInfo.setModifyDateUpdate(CURRENTTIME);
            reportFieldInfo.setReportSign("sm_salgrossprofitrptx");
            reportFieldInfo.setReportFieldEntity("sm_salprofitmidresult");
            reportFieldInfo.setNewField(field);
            reportFieldInfo.setSrcEntity("im_saloutbill");
            // If the field's metadata or display name cannot be read, the catch logs the exception
            // and continue skips updateReportInfo for that field only.
            try
            {
                String text = reportEntityTyope.getFields().get(field).getDisplayName().getLocaleValue();
                reportFieldInfo.initDataSourceInfo(" ", "0", text, "", "1", "C", "");
            } catch (Exception e)
            {
                logger.error(e);
                continue;
            }
            // This call is outside the try, so an exception here is not caught and stops both the
            // remaining fields and the cache clear below.
            reportFieldInfo.updateReportInfo("sm_salgrossprofitrptx's " + field);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("scmc_report_conf");
        // This is reached only when the loop finishes normally; it clears the cache kept for the
        // scmc_report_conf entity type after all fields are written.
        BusinessDataServiceHelper.removeCache(type);
        logger.info("SalRptConfigUpgradeService update success.");
    }

    /**
     * 添加业务日期
     */
    private static ReportFieldUpdateInfo addBizDate()
    {
        // Unlike the calculated fields, biztime also sets both the source column and the full
        // source column.
        ReportFieldUpdateInfo reportFieldInfo = new ReportFieldUpdateInfo();
        reportFieldInfo.setModifyDateUpdate(CURRENTTIME);
        reportFieldInfo.setReportSign("sm_salgrossprofitrptx");
        reportFieldInfo.setReportFieldEntity("sm_salprofitmidresult");
        reportFieldInfo.setNewField("biztime");
        reportFieldInfo.setSrcEntity("im_saloutbill");
        reportFieldInfo.setSrcCol("biztime");
        reportFieldInfo.setFullSrcCol("biztime");

        // Here updateReportInfo sits inside the try, so any failure, including one in the update
        // itself, is only logged and update2025Q3 goes on to the calculated fields.
        try
        {
            MainEntityType reportEntityTyope = EntityMetadataCache.getDataEntityType("sm_salprofitmidresult");
            String text = reportEntityTyope.getFields().get("biztime").getDisplayName().getLocaleValue();
            reportFieldInfo.initDataSourceInfo(" ", "0", text, "", "1", "C", "");
            reportFieldInfo.updateReportInfo("sm_salgrossprofitrptx's " + "biztime");
        }
        catch(Exception e)
        {
            logger.error(e);
        }
        // The same object comes back whether or not the update succeeded.
        return reportFieldInfo;
    }




    /**
     * Static fields initialize in textual order, so these keys are assigned before
     * ADD_FIELDS_PROFITCENTER copies them into its array.
     */
    private static String PROFITCENTER = "profitcenter";
    private static String CPROFITCENTER = "cprofitcenter";

    // 新增利润中心字段
    private static final String[] ADD_FIELDS_PROFITCENTER
            = {CPROFITCENTER, PROFITCENTER};

    public static void update2026Q1(){
        logger.info("SalRptConfigUpgradeService update2026Q1 start.");
        // The field entity is read once for both profit center fields, in array order:
        // cprofitcenter first, then profitcenter.
        MainEntityType reportEntityType = EntityMetadataCache.getDataEntityType("sm_salorderbill_repo");
        //添加统计维度
        for(String field : ADD_FIELDS_PROFITCENTER) {
            ReportFieldUpdateInfo reportFieldInfo = new ReportFieldUpdateInfo();
            reportFieldInfo.setModifyDateUpdate(CURRENTTIME);
            reportFieldInfo.setReportSign("sm_salorderbillrpt_new");
            reportFieldInfo.setReportFieldEntity("sm_salorderbill_repo");
            reportFieldInfo.setNewField(field);

            reportFieldInfo.setSrcEntity("sm_salorder");
            reportFieldInfo.setSrcCol(field);
            // The full source path qualifies the column with the billentry entry, e.g.
            // billentry.cprofitcenter.
            reportFieldInfo.setFullSrcCol("billentry"+"."+field);

            // The head_org display name is read outside the try, so a failure there propagates out
            // of update2026Q1 instead of skipping one field; it is also looked up again on every
            // pass.
            reportFieldInfo.setDataSegOrg("head_org");
            reportFieldInfo.setDataSegOrgName(
                    EntityMetadataCache.getDataEntityType("sm_salorderbillrpt_new").getAllFields().get("head_org")
                    .getDisplayName().getLocaleValue()
            );

            try {
                String text = reportEntityType.getFields().get(field).getDisplayName().getLocaleValue();
                ReportFieldUpdateInfo.DataSourceInfo dsInfo =
                        reportFieldInfo.initDataSourceInfo(" ", "0", text,
                                "", "0", "A", "A");
                // The after field is set on the data source info that initDataSourceInfo returns,
                // and names remark for both profit center fields.
                dsInfo.setAfterField("remark");
            } catch (Exception e)
            {
                logger.error(e);
                continue;
            }
            reportFieldInfo.updateReportInfo("sm_salorderbillrpt_new's " + field);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("scmc_report_conf");
        BusinessDataServiceHelper.removeCache(type);
        logger.info("SalRptConfigUpgradeService update2026Q1 success.");
    }

    //预收金额
    private static String PRERECAMT = "prerecamt";
    //已收金额
    private static String RECAMT = "recamt";

    // 增加金额字段
    private static final String[] ADD_FIELDS_RECAMT
            = {PRERECAMT, RECAMT};

    public static void update2026Q2(){
        logger.info("SalRptConfigUpgradeService update2026Q2 start.");

        MainEntityType reportEntityType = EntityMetadataCache.getDataEntityType("sm_salorderbill_repo");
        //添加金额字段
        for(String field : ADD_FIELDS_RECAMT) {

            ReportFieldUpdateInfo reportFieldInfo = new ReportFieldUpdateInfo();
            // This step uses its own literal timestamp instead of CURRENTTIME, and unlike
            // update2026Q1 it sets no data segment organization.
            reportFieldInfo.setModifyDateUpdate("2099-07-01 00:00:00");
            reportFieldInfo.setReportSign("sm_salorderbillrpt_new");
            reportFieldInfo.setReportFieldEntity("sm_salorderbill_repo");
            reportFieldInfo.setNewField(field);

            reportFieldInfo.setSrcEntity("sm_salorder");
            reportFieldInfo.setSrcCol(field);
            // This gives full source paths such as billentry.prerecamt and billentry.recamt.
            reportFieldInfo.setFullSrcCol("billentry"+"."+field);
            try {
                String text = reportEntityType.getFields().get(field).getDisplayName().getLocaleValue();
                ReportFieldUpdateInfo.DataSourceInfo dsInfo =
                        reportFieldInfo.initDataSourceInfo(" ", "0", text,
                                "", "1", "B", "");
                // Both amount fields name confirmqty as their after field.
                dsInfo.setAfterField("confirmqty");
            } catch (Exception e)
            {
                logger.error(e);
                continue;
            }
            reportFieldInfo.updateReportInfo("sm_salorderbillrpt_new's " + field);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("scmc_report_conf");
        BusinessDataServiceHelper.removeCache(type);
        logger.info("SalRptConfigUpgradeService update2026Q2 success.");
    }
}
