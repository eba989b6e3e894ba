/*
 * Handles two list operations for the pre-processing tasks: unlock empties the salprofit app cache
 * that SalProfitPreTask uses for its running flag, and showdimperiod opens the list of stored
 * dimension periods in a new main tab.
 */
package kd.scmc.sm.report.salgrossprofit;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description 销售毛利提前运算任务
 */
public class SalProfitPreTaskListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if ("unlock".equals(operateKey)) {
            // Clearing the whole cache removes the ispretasking flag, so the next run starts even
            // if an earlier run has not released it.
            IAppCache appCache = AppCache.get("salprofit");
            //清理锁定参数
            appCache.clear();
        } else if ("showdimperiod".equals(operateKey)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("sm_profitdatadim");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //页面标识
            String pageID = new StringBuilder("sm_profitdatadim").append(":").append(RequestContext.get().getCurrUserId()).toString();
            listShowParameter.setPageId(pageID);

            this.getView().showForm(listShowParameter);
        }
    }
}
