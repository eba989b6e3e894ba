/*
 * Drives the filter form of the sales gross profit report. It runs a one-time configuration
 * upgrade on open and fills default orgs, dates, material standard and grouping on new data. While
 * the user edits, it clears dependent filters and limits each F7 picker to orgs the user may see.
 * verifyQuery checks the filter and copies form custom params into the query, and beforeQuery adds
 * the whole filter. The pretask operation takes two passes: beforeDoOperation asks for
 * confirmation and cancels, then confirmCallBack sets a page-cache flag and re-invokes the
 * operation, which starts a background pre-processing task. Permitted org id lists are kept in the
 * page cache as JSON.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.helper.SmDbParamServiceHelper;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.helper.SalGrossProfitRptHelper;
import kd.scmc.sm.report.helper.SalRptConfigUpgradeService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售毛利报表
 */
@SdkDeprecated
public class SalGrossProfitRptXSPlugin extends AbstractReportFormPlugin  implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(SalGrossProfitRptXSPlugin.class);
    /**
     * Serves as the operation key, the confirm callback id and the page-cache key. That cache
     * entry holds "true" only between a confirmed dialog and the operation pass it re-invokes.
     */
    private final static String PRETSAK_KEY = "pretask";
    /**
     * System parameter read in afterBindData. Only the exact string "true" shows the pretask
     * controls.
     */
    private final static String ENBLESALPROFITPRETASK_PARAM = "enblesalprofitpretask";
    /**
     * Field key of the pretask checkbox, which afterBindData shows or hides and setPreTaskEnable
     * enables, disables and resets.
     */
    private final static String ISPRETASK = "ispretask";
    /**
     * 显示总数量时,默认选择的分组条件
     */
    private final static Set<String> DEFAULT_EXPAND_GROUPBY = new HashSet<String>() {{
        // Only membership is used: afterCreateNewData keeps a showkeycols entry only if it is in
        // this set.
        add("currency");
        add("baseunit");
    }};
    /**
     * 当前用户的销售组织 pagecache key
     */
    private final static String HAS_PERMISSION_SAL_ORG = "hasPermissionPurOrg";

    /**
     * The upgrade is guarded by a stored parameter that is written only after the upgrade returns.
     * If the upgrade throws, the flag stays unset and the upgrade is tried again on the next open.
     * Any exception is logged and swallowed, so opening the form never fails because of it.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 销售毛利报表配置项升级，仅在参数未记录时执行一次
        try{
            // A null value means the flag was never saved. Any non-null value, not just "1", skips
            // the upgrade.
            Object value = SmDbParamServiceHelper.getValue("updateSalGrossProfitRpt2025Q3");
            if (value == null){
                SalRptConfigUpgradeService.update2025Q3();
                SmDbParamServiceHelper.saveParam("updateSalGrossProfitRpt2025Q3", "1");
            }
        }
        catch (Exception ex){
            log.error(ex);
        }


    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // A null parameter or any value other than "true" hides all three controls: the checkbox,
        // the settings operation and the pretask operation. This keeps the pretask feature
        // invisible unless it is switched on.
        if("true".equals(SmDbParamServiceHelper.getValue(ENBLESALPROFITPRETASK_PARAM))){
            getView().setVisible(true, new String[]{ISPRETASK});
            getView().setVisible(true, new String[]{"pretasksetting"});
            getView().setVisible(true, new String[]{PRETSAK_KEY});
        }
        else{
            getView().setVisible(false, new String[]{ISPRETASK});
            getView().setVisible(false, new String[]{"pretasksetting"});
            getView().setVisible(false, new String[]{PRETSAK_KEY});
        }
    }

    /**
     * Registers this plugin as the before-F7 listener on seven basedata fields, so beforeF7Select
     * can filter each picker by field key. Each control is null-checked, so a form layout missing
     * one of them still works.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 核算组织
        BasedataEdit org = (BasedataEdit) this.getView().getControl("entrysettleorg_f");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        // 销售组织
        BasedataEdit salorg = (BasedataEdit) this.getView().getControl("bizorg_f");
        if (salorg != null) {
            salorg.addBeforeF7SelectListener(this);
        }

        // 物料标准
        BasedataEdit mat = (BasedataEdit) this.getView().getControl("matstandard");
        if (mat != null) {
            mat.addBeforeF7SelectListener(this);
        }

        // 业务员
        BasedataEdit operator = (BasedataEdit) this.getView().getControl("bizoperator_f");
        if (operator != null) {
            operator.addBeforeF7SelectListener(this);
        }
        // 物料
        BasedataEdit material_f = (BasedataEdit) this.getView().getControl("material_f");
        if (material_f != null) {
            material_f.addBeforeF7SelectListener(this);
        }
        // 客户
        BasedataEdit customer_f = (BasedataEdit) this.getView().getControl("customer_f");
        if (customer_f != null) {
            customer_f.addBeforeF7SelectListener(this);
        }
        // 物料分组
        BasedataEdit matroup = (BasedataEdit) this.getView().getControl("matroup");
        if (matroup != null) {
            matroup.addBeforeF7SelectListener(this);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // Only entity operations are inspected. Operations from other sources, and entity
        // operations with other keys, pass through with only the super call.
        if(args.getSource()!=null &&args.getSource() instanceof DefaultEntityOperate ){
            if(PRETSAK_KEY.equals(((DefaultEntityOperate)args.getSource()).getOperateKey())){
                // The "salprofit" app cache is shared beyond this page. An "ispretasking" entry of
                // "1" is treated as a run in progress, and the operation stops here with a message
                // and the confirm flag cleared.
                IAppCache appCache = AppCache.get("salprofit");
                if("1".equals(appCache.get("ispretasking", String.class))){
                    getView().showMessage(ResManager.loadKDString("正在执行中，请勿重复执行！", "SalGrossProfitRptXSPlugin_0",
                            "scmc-sm-report"));
                 getPageCache().remove(PRETSAK_KEY);
                 return;
                }
                // First pass: with no confirmed flag, the operation shows a confirm dialog and is
                // cancelled. confirmCallBack sets the flag to "true" on Yes and invokes the
                // operation again, so only that second pass gets past this block.
                String isConfirmed = getPageCache().get(PRETSAK_KEY);
                if(!"true".equals(isConfirmed)){
                    String confirmMsg=ResManager.loadKDString("将执行预处理任务，请确认是否启动？","SalGrossProfitRptXSPlugin_1", "scmc-sm-report");
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Wait,new ConfirmCallBackListener(PRETSAK_KEY,this));
                    args.setCancel(true);
                    return;
                }
                // The running flag is read again on the confirmed pass, because the dialog may
                // have stayed open while another run started.
                if("1".equals(appCache.get("ispretasking", String.class))){
                    getView().showMessage(ResManager.loadKDString("正在执行中，请勿重复执行！", "SalGrossProfitRptXSPlugin_0",
                            "scmc-sm-report"));
                    getPageCache().remove(PRETSAK_KEY);
                    return;
                }
                // Task arguments come from the form's custom params. monthback defaults to "3" and
                // monthkeep to "12", and only String values replace those defaults. Neither value
                // is checked to be numeric here.
                Map<String,Object> arg = new HashMap<>();
                String monthback ="3";
                if(getView().getFormShowParameter().getCustomParam("monthback") instanceof String){
                    monthback = (String)getView().getFormShowParameter().getCustomParam("monthback");
                }
                String monthkeep ="12";
                if(getView().getFormShowParameter().getCustomParam("monthkeep") instanceof String){
                    monthkeep = (String)getView().getFormShowParameter().getCustomParam("monthkeep");
                }
                // Each cancel-adjust flag is added only when its custom param is the string
                // "true". Otherwise the key is absent from the map rather than set to false.
                if(getView().getFormShowParameter().getCustomParam("cancelcostadjust") instanceof String){
                    String cancelcostadjust = (String)getView().getFormShowParameter().getCustomParam("cancelcostadjust");
                    if("true".equals(cancelcostadjust)){
                        arg.put("cancelcostadjust", "true");
                    }
                }
                if(getView().getFormShowParameter().getCustomParam("cancelaradjust") instanceof String){
                    String cancelaradjust = (String)getView().getFormShowParameter().getCustomParam("cancelaradjust");
                    if("true".equals(cancelaradjust)){
                        arg.put("cancelaradjust", "true");
                    }
                }
                if(getView().getFormShowParameter().getCustomParam("cancelarbusadjust") instanceof String){
                    String cancelarbusadjust = (String)getView().getFormShowParameter().getCustomParam("cancelarbusadjust");
                    if("true".equals(cancelarbusadjust)){
                        arg.put("cancelarbusadjust", "true");
                    }
                }
                // Marks the run as started by hand from this form rather than on a schedule.
                arg.put("manual", "1");//手工执行

                arg.put("monthback", monthback);
                arg.put("monthkeep", monthkeep);
                // The task runs on the SCMC pool for the SCMC_TRACKLOG task type, so the operation
                // returns at once. The request context the task gets is whatever
                // RequestContext.get() returns inside the pooled lambda.
                SCMCThread preTaskThread = SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG);
                preTaskThread.execute(() -> {
                    RequestContext ctx = RequestContext.get();
                    SalProfitPreTask task = new SalProfitPreTask();
                    task.execute(ctx, arg);
                });
                // Clearing the confirmed flag after submitting means the next click on the
                // operation asks for confirmation again.
                getPageCache().remove(PRETSAK_KEY);
            }
            else  if("pretasksetting".equals(((DefaultEntityOperate)args.getSource()).getOperateKey())){
                // Opens the pretask settings list in a new main tab. The page id joins the form id
                // and the current user id, e.g. user 1001 gives "sm_salprofitpretask:1001", so the
                // id is fixed per user.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("sm_salprofitpretask");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                String pageID = new StringBuilder("sm_salprofitpretask").append(":")
                        .append(RequestContext.get().getCurrUserId()).toString();
                listShowParameter.setPageId(pageID);
                getView().showForm(listShowParameter);
            }
        }
    }


    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The login org is loaded for its fisaccounting and fissale flags, which decide whether it
        // can serve as the default accounting org and sales org.
        Long orgId = RequestContext.get().getOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");

        // 核算组织取当前登录组织
        List<Long> orgList = OrgHelper.getHasPermissionOrg("sm_salgrossprofitrptx", OrgHelper.getFisAccountViewType());
        // The login org is used only if it is an accounting org and in the permitted list;
        // otherwise the first permitted org is used. Example: permitted [10, 20] with login 20 as
        // an accounting org gives 20, while login 30 gives 10. A null or empty list leaves the
        // field unset.
        if (orgList != null && orgList.size() > 0) {
            if (org.getBoolean("fisaccounting") && orgList.contains(orgId)) {
                this.getModel().setValue("entrysettleorg_f", new Object[]{orgId});
            } else {
                this.getModel().setValue("entrysettleorg_f", new Object[]{orgList.get(0)});
            }
        }
        // 销售组织取当前登录组织
        String formId = getView().getFormShowParameter().getFormId();

        List<Long> salOrgList;
        // The permitted sales orgs, looked up for this form's id, are cached as JSON under their
        // own key. This is a different cache entry from the "bizorg_f" key beforeF7Select fills
        // for the picker.
        String pkSet = getPageCache().get(HAS_PERMISSION_SAL_ORG);
        if(pkSet == null || pkSet.length() < 1){
            salOrgList = OrgHelper.getHasPermissionOrg(formId, OrgHelper.getFisSaleViewType());
            getPageCache().put(HAS_PERMISSION_SAL_ORG, SerializationUtils.toJsonString(salOrgList));
        }
        else {
            salOrgList = SerializationUtils.fromJsonString(pkSet, List.class);
        }
        if (salOrgList != null && salOrgList.size() > 0) {
            // Same rule as the accounting org: the login org if it is a sales org and permitted,
            // else the first permitted sales org.
            if (org.getBoolean("fissale") && salOrgList.contains(orgId)) {
                this.getModel().setValue("bizorg_f", new Object[]{orgId});
            } else {
                this.getModel().setValue("bizorg_f", new Object[]{salOrgList.get(0)});
            }
        }
        // 默认时间为当前月前1个月与当前月  当前日期 + 前一个月
        Calendar now = Calendar.getInstance();

        // The end date is computed from now before the Calendar is moved back a month, so this
        // order matters. The end comes from the current month with flag TRUE, and the start from
        // the previous month with flag FALSE.
        this.getModel().setValue("invdate_enddate", SalGrossProfitRptHelper.getStartOrEndDate(now.getTime(), Boolean.TRUE));

        now.add(Calendar.MONTH, -1);
        this.getModel().setValue("invdate_startdate", SalGrossProfitRptHelper.getStartOrEndDate(now.getTime(), Boolean.FALSE));

        // 默认选择 默认物料标准
        QFilter filter = new QFilter("ispreset", "=", Boolean.TRUE);
        // Picks the preset material group standard. If none exists, the field stays empty, and
        // verifyQuery will refuse to run until the user chooses one.
        DynamicObject one = BusinessDataServiceHelper.loadSingle("bd_materialgroupstandard", "id", new QFilter[]{filter});
        if (one != null) {
            this.getModel().setValue("matstandard", one.get("id"));
        }

        // 显示数量时 默认分组条件仅保留币别、基本单位
        String showkeycols = (String)getModel().getValue("showkeycols");
        // Keeps only non-empty showkeycols entries that are in DEFAULT_EXPAND_GROUPBY, in their
        // original order. For example, "acc,currency,customer,baseunit" becomes
        // "currency,baseunit".
        List<String> groupList = new ArrayList<>();
        String[] values = showkeycols.split(",");
        for (String string : values) {
            if(!StringUtils.isNotEmpty(string) || string.equals("acc") || !DEFAULT_EXPAND_GROUPBY.contains(string)){
                continue;
            }
            groupList.add(string);
        }
        getModel().setValue("showkeycols", String.join(",", groupList));

        // 默认 显示数量
        getModel().setValue("showtotalqty", Boolean.TRUE);


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first changed row is examined. Its old value decides whether dependent fields
        // are reset.
        Object oldValue = changeSet[0].getOldValue();
        switch (key) {
            case "bizorg_f":
            case "entrysettleorg_f":
                // 核算组织或者销售组织发生变化时
                Object newValue = changeSet[0].getNewValue();
                // A change from null, such as the first value being assigned, leaves bizoperator,
                // material, customer and the standard alone. Only a real change from an existing
                // selection clears them.
                if (oldValue != null) {
                    this.getModel().setValue("bizoperator_f", null);
                    this.getModel().setValue("material_f", null);
                    this.getModel().setValue("customer_f", null);
                    // An emptied org selection clears the material standard. Otherwise the
                    // standard is reset to the preset one, and the group is cleared only when a
                    // preset standard is found.
                    if(null==newValue||((MulBasedataDynamicObjectCollection)newValue).isEmpty()){
                        this.getModel().setValue("matstandard", null);
                    }else {
                        QFilter filter = new QFilter("ispreset", "=", Boolean.TRUE);
                        DynamicObject one = BusinessDataServiceHelper.loadSingle("bd_materialgroupstandard", "id", new QFilter[]{filter});
                        if(one!=null){
                            this.getModel().setValue("matstandard", one.get("id"));
                            this.getModel().setValue("matroup", null);
                        }
                    }
                }
                // Pretask eligibility depends on how many orgs are chosen, so it is rechecked
                // after every org change, including the first assignment.
                setPreTaskEnable();
                break;
            // Material group and material are tied to the chosen standard, so a real change of
            // standard clears both.
            case "matstandard":
                // 物料标准发生变化时
                if (oldValue != null) {
                    this.getModel().setValue("matroup", null);
                    this.getModel().setValue("material_f", null);
                }
                break;
            // Switching the query mode clears material, customer and operator even when the old
            // value is null. Those selections were made against the other org type.
            case "radiogroup":
                // 切换查询模式,清空物料、客户和业务员
                this.getModel().setValue("material_f", null);
                this.getModel().setValue("customer_f", null);
                this.getModel().setValue("bizoperator_f", null);
                setPreTaskEnable();
                break;
            // The AR date range and the include flag both feed setPreTaskEnable, so each change
            // rechecks whether pre-processing is allowed.
            case "ardate_startdate":
            case "ardate_enddate":
            case "isinclude":
                setPreTaskEnable();
                break;
            default:
                break;

        }

    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // The picker parameter is cast to ListShowParameter so each case below can set a list
        // filter or custom params on it.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "entrysettleorg_f": // 核算组织 仅允当前登录用户有权限，且可见财务组织视图的组织
                // The permitted accounting orgs are cached under the key "org". An empty entry, or
                // the JSON text "null" written when the lookup returned null, triggers a fresh
                // lookup that is then stored. Otherwise the cached list is used directly.
                String pkSet = getPageCache().get("org");
                if(StringUtils.isEmpty(pkSet)||"null".equals(pkSet)) {
                    List<Long> orgList = OrgHelper.getHasPermissionOrg("sm_salgrossprofitrptx", OrgHelper.getFisAccountViewType());
                    getPageCache().put("org",SerializationUtils.toJsonString(orgList));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                }else{
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet, List.class)));
                }
                break;
            case "bizorg_f":  // 销售组织 可见销售组织视图的组织
                // Same caching for sales orgs, under the key "bizorg_f" and with the sales view
                // type.
                String salpkSet = getPageCache().get("bizorg_f");
                if(StringUtils.isEmpty(salpkSet)||"null".equals(salpkSet)) {
                    List<Long> orgList = OrgHelper.getHasPermissionOrg("sm_salgrossprofitrptx", OrgHelper.getFisSaleViewType());
                    getPageCache().put("bizorg_f",SerializationUtils.toJsonString(orgList));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                }else{
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(salpkSet, List.class)));
                }
                break;
            case "bizoperator_f": // 业务员
                DynamicObject[] bizOperators = null;
                // A radiogroup value of "1" means query by accounting org, which must then be
                // chosen. Any other value means query by sales org. The operator list is limited
                // to sales-type operator groups in the first mode, and to groups tied to the
                // chosen sales orgs in the second.
                if("1".equals(this.getModel().getValue("radiogroup"))) {
                    DynamicObjectCollection accorg = (DynamicObjectCollection) getModel().getValue("entrysettleorg_f");
                    if (accorg == null || accorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SalGrossProfitRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                    QFilter typeFilter = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.SALEGRP.getValue());
                    showParameter.getListFilterParameter().setFilter(typeFilter);
                }else{
                    DynamicObjectCollection salorg = (DynamicObjectCollection) getModel().getValue("bizorg_f");
                    if (salorg == null || salorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                    String formId = getView().getFormShowParameter().getFormId();
                    getOperatorGroupByUser((DynamicObjectCollection) getModel().getValue("bizorg_f"),formId,showParameter);
                }
                break;
            case "matstandard":
                // 物料标准
                if("1".equals(this.getModel().getValue("radiogroup"))) {
                    DynamicObjectCollection accorg = (DynamicObjectCollection) getModel().getValue("entrysettleorg_f");
                    if (accorg == null || accorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SalGrossProfitRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                }
                else{
                    DynamicObjectCollection salorg = (DynamicObjectCollection) getModel().getValue("bizorg_f");
                    if (salorg == null || salorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
            case "matroup":
                // 物料分组
                DynamicObject matstandardX = (DynamicObject)getModel().getValue("matstandard");
                // With no standard chosen, the group picker is cancelled without a message.
                if(matstandardX == null){
                    e.setCancel(true);
                    return;
                }
                DynamicObjectCollection salOrgsX = (DynamicObjectCollection) getModel().getValue("bizorg_f");
                DynamicObjectCollection accountOrgsX = (DynamicObjectCollection) getModel().getValue("entrysettleorg_f");
                // useOrg is first set from the first sales org, then overwritten by the first
                // accounting org when one exists. Example: sales [A] and accounting [B] give
                // useOrg B. get(1) reads the second property of the multi-basedata row, the
                // referenced org object.
                if (salOrgsX != null && salOrgsX.size() > 0) {
                    DynamicObject org = (DynamicObject) salOrgsX.get(0).get(1);
                    showParameter.setCustomParam("useOrg",  org.getPkValue().toString());
                }
                if (accountOrgsX != null && accountOrgsX.size() > 0) {
                    DynamicObject org = (DynamicObject) accountOrgsX.get(0).get(1);
                    showParameter.setCustomParam("useOrg",  org.getPkValue().toString());
                }
                showParameter.setCustomParam("groupStandard", matstandardX.getPkValue());
                break;
            case "material_f": // 物料
                if("1".equals(this.getModel().getValue("radiogroup"))) {
                    DynamicObjectCollection accorg = (DynamicObjectCollection) getModel().getValue("entrysettleorg_f");
                    if (accorg == null || accorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SalGrossProfitRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                }
                else{
                    DynamicObjectCollection salorg = (DynamicObjectCollection) getModel().getValue("bizorg_f");
                    if (salorg == null || salorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                }
                // getCurrentOrgIds returns null when the mode is neither "1" nor "2", or when the
                // mode's org field is empty. In that case the method returns without cancelling
                // the event and without setting a material filter.
                List<Long> materiaOrgIds = getCurrentOrgIds();
                if (materiaOrgIds == null) return;
                // Restricts materials to the base data assigned to the chosen orgs of the current
                // mode.
                QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", materiaOrgIds, true);
                showParameter.getListFilterParameter().setFilter(materialFilter);

                DynamicObjectCollection salOrgs = (DynamicObjectCollection) getModel().getValue("bizorg_f");
                DynamicObjectCollection accountOrgs = (DynamicObjectCollection) getModel().getValue("entrysettleorg_f");
                if (salOrgs != null && salOrgs.size() > 0) {
                    DynamicObject org = (DynamicObject) salOrgs.get(0).get(1);
                    showParameter.setCustomParam("useOrg",  org.getPkValue().toString());
                }
                if (accountOrgs != null && accountOrgs.size() > 0) {
                    DynamicObject org = (DynamicObject) accountOrgs.get(0).get(1);
                    showParameter.setCustomParam("useOrg",  org.getPkValue().toString());
                }

                // The standard is checked only after the filter and useOrg are set. A missing
                // standard still cancels the picker with a message.
                DynamicObject matstandard = (DynamicObject) getModel().getValue("matstandard");
                if (matstandard == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "SalGrossProfitRptPlugin_2", "scmc-sm-report"));
                    e.setCancel(true);
                    return;
                }
                showParameter.setCustomParam("groupStandard", String.valueOf(matstandard.getPkValue()));
                showParameter.setShowApproved(false);//不过滤审核状态


                break;
            case "customer_f": //客户
                if("1".equals(this.getModel().getValue("radiogroup"))) {
                    DynamicObjectCollection accorg = (DynamicObjectCollection) getModel().getValue("entrysettleorg_f");
                    if (accorg == null || accorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SalGrossProfitRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                }
                else{
                    DynamicObjectCollection salorg = (DynamicObjectCollection) getModel().getValue("bizorg_f");
                    if (salorg == null || salorg.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillRptPlugin_1", "scmc-sm-report"));
                        e.setCancel(true);
                        return;
                    }
                }
                // For customers, both a null and an empty id list return without a filter.
                List<Long> cusOrgIds = getCurrentOrgIds();
                if (cusOrgIds == null || cusOrgIds.size() == 0) return;
                QFilter customerFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", cusOrgIds, true);
                showParameter.getListFilterParameter().setFilter(customerFilter);
                showParameter.setShowApproved(false);//不过滤审核状态

                break;

            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Only the value "history" is forwarded for querymodel; any other string is dropped.
        if(getView().getFormShowParameter().getCustomParam("querymodel") instanceof String){
            String model = (String)getView().getFormShowParameter().getCustomParam("querymodel");
            if("history".equals(model)) {
                queryParam.getCustomParam().put("querymodel", "history");
            }
        }
        // batchnum and aheadmonth are forwarded unchanged whenever they are Strings.
        if(getView().getFormShowParameter().getCustomParam("batchnum") instanceof String){
            String batchnum = (String)getView().getFormShowParameter().getCustomParam("batchnum");
            queryParam.getCustomParam().put("batchnum", batchnum);
        }
        if(getView().getFormShowParameter().getCustomParam("aheadmonth") instanceof String){
            String aheadmonth = (String)getView().getFormShowParameter().getCustomParam("aheadmonth");
            queryParam.getCustomParam().put("aheadmonth", aheadmonth);
        }
        // Like the pretask arguments, each cancel flag is forwarded only as "true" and is
        // otherwise absent. iscancelentrusted is forwarded here but not passed to the pretask.
        if(getView().getFormShowParameter().getCustomParam("cancelcostadjust") instanceof String){
            String cancelcostadjust = (String)getView().getFormShowParameter().getCustomParam("cancelcostadjust");
            if("true".equals(cancelcostadjust)){
                queryParam.getCustomParam().put("cancelcostadjust", "true");
            }
        }

        if(getView().getFormShowParameter().getCustomParam("cancelaradjust") instanceof String){
            String cancelaradjust = (String)getView().getFormShowParameter().getCustomParam("cancelaradjust");
            if("true".equals(cancelaradjust)){
                queryParam.getCustomParam().put("cancelaradjust", "true");
            }
        }

        if(getView().getFormShowParameter().getCustomParam("cancelarbusadjust") instanceof String){
            String cancelarbusadjust = (String)getView().getFormShowParameter().getCustomParam("cancelarbusadjust");
            if("true".equals(cancelarbusadjust)){
                queryParam.getCustomParam().put("cancelarbusadjust", "true");
            }
        }

        if(getView().getFormShowParameter().getCustomParam("iscancelentrusted") instanceof String){
            String isCancelEntrusted = (String)getView().getFormShowParameter().getCustomParam("iscancelentrusted");
            if("true".equals(isCancelEntrusted)){
                queryParam.getCustomParam().put("iscancelentrusted", "true");
            }
        }

        // splitdays is always put into the query as an int. It defaults to 90, an empty string
        // keeps 90, and a non-numeric value falls back to 90. For example, "30" gives 30 and "abc"
        // gives 90.
        int splitdays =90;
        if(getView().getFormShowParameter().getCustomParam("splitdays") instanceof String){
            String splitdays_str = (String)getView().getFormShowParameter().getCustomParam("splitdays");
            try{
                if(StringUtils.isNotEmpty(splitdays_str)){
                    splitdays = Integer.parseInt(splitdays_str);
                }
            }
            catch (Exception e){
                splitdays =90;
            }
        }
        queryParam.getCustomParam().put("splitdays",splitdays);

        // All custom params above are written before validation, so they stay on queryParam even
        // when this method returns false.
        FilterInfo filter = queryParam.getFilter();
        if (filter == null) return false;
        // An empty item list means the report is being refreshed before any query has been run.
        if (filter != null && filter.getFilterItems() != null && filter.getFilterItems().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无法刷新，请先进行查询。", "SalGrossProfitRptPlugin_6", "scmc-sm-report"));
            return false;
        }
        // The same mode rule as the pickers: "1" requires accounting orgs, and any other value
        // requires sales orgs.
        String value = filter.getString("radiogroup");
        if("1".equals(value)) {
            DynamicObjectCollection org = filter.getDynamicObjectCollection("entrysettleorg_f");
            if (org == null || org.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SalGrossProfitRptPlugin_1", "scmc-sm-report"));
                return false;
            }
        }
        else{
            DynamicObjectCollection salorg = filter.getDynamicObjectCollection("bizorg_f");
            if (salorg == null || salorg.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillRptPlugin_1", "scmc-sm-report"));
                return false;
            }
        }
        // Both dates of the range are required.
        Date date = filter.getDate("invdate_startdate");
        if (date == null || filter.getDate("invdate_enddate") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售出库单日期范围。", "SalGrossProfitRptPlugin_3", "scmc-sm-report"));
            return false;
        }
        DynamicObject mat = filter.getDynamicObject("matstandard");
        if (mat == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "SalGrossProfitRptPlugin_2", "scmc-sm-report"));
            return false;
        }
        // A null groupby fails. An empty string is not caught by this check.
        String groupBy=filter.getString("groupby");
        if(groupBy==null){
            this.getView().showTipNotification(ResManager.loadKDString("分级汇总方式不能为空，请至少选择一种。", "SalGrossProfitRptPlugin_4", "scmc-sm-report"));
            return false;

        }
        // periodlimit gives the allowed span in months. If reading it throws, or it is 0, the span
        // becomes 999999999, which acts as no monthly limit.
        Date startDate = filter.getDate("invdate_startdate");
        Date endDate = filter.getDate("invdate_enddate");
        //invdate_enddate
        Instant instant = endDate.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
        int diffMonth = 999999999;
        try{
            diffMonth = filter.getInt("periodlimit");
        }
        catch(Exception e){
            log.error(e.getMessage());
        }
        if(diffMonth==0){
            diffMonth = 999999999;
        }
        // The cut-off is the end date's local day in the system zone, minus the allowed months.
        // With an end on the 15th of month M and a limit of 3, the cut-off is the 15th of month
        // M-3.
        LocalDate compareDate = localDateTime.toLocalDate().minusMonths(diffMonth);
        // java.sql.Date.valueOf gives midnight of the cut-off day and the test is strictly before,
        // so a start on the cut-off day itself is accepted.
        if (startDate.before(java.sql.Date.valueOf(compareDate))) {
            String message = ResManager.loadKDString("销售出库单日期范围不允许超过%s个月。",
                    "SalGrossProfitRptPlugin_5", "scmc-sm-report");
            message = String.format(message, diffMonth);
            this.getView().showTipNotification(message);
            return false;
        }
        // 日期范围不允许超过2年
        LocalDate compareDateX = localDateTime.toLocalDate().minusYears(2);
        // This cap applies even when periodlimit allows more or is unlimited. The effective span
        // is therefore the smaller of periodlimit months and two years.
        if (startDate.before(java.sql.Date.valueOf(compareDateX))) {
            String message = ResManager.loadKDString("销售出库单日期范围不允许超过2年。",
                    "SalGrossProfitRptPlugin_7", "scmc-sm-report");
            this.getView().showTipNotification(message);
            return false;
        }


        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Any non-null isUseSQL value is forwarded as its string form.
        Object isUseSQL = showParam.getCustomParam("isUseSQL");
        if (isUseSQL != null) {
            queryParam.getCustomParam().put("isUseSQL", String.valueOf(isUseSQL));
        }

        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        // Runs after verifyQuery has accepted the filter.
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();

        // 筛选条件
        queryParam.getCustomParam().put(SalProfitKeyConst.PAGEFILTER, filterInfo);
        queryParam.getCustomParam().put(SalProfitKeyConst.SHOWTOTALQTY, this.getModel().getValue(SalProfitKeyConst.SHOWTOTALQTY));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        // This is the second half of the pretask confirmation started in beforeDoOperation.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case PRETSAK_KEY:
               // Only a Yes result stores the confirmed flag and re-invokes the operation. Any
               // other result leaves the flag unset, so the next attempt asks again.
               if(evt.getResult()== MessageBoxResult.Yes){
                   getPageCache().put(PRETSAK_KEY, "true");
                   getView().invokeOperation(PRETSAK_KEY);
               }
            default:
        }
    }

    // 按查询模式获取所选组织id
    private List<Long> getCurrentOrgIds() {
        // Mode "2" reads the sales orgs and mode "1" the accounting orgs. Any other mode leaves
        // the collection null, and the method then returns null.
        DynamicObjectCollection bizOrgs = null;
        if ("2".equals(this.getModel().getValue("radiogroup"))) {
            bizOrgs = (DynamicObjectCollection) this.getModel().getValue("bizorg_f");
        } else if ("1".equals(this.getModel().getValue("radiogroup"))) {
            bizOrgs = (DynamicObjectCollection) this.getModel().getValue("entrysettleorg_f");
        }
        List<Long> bizOrgIds = getBaseDataPkIds(bizOrgs);
        return bizOrgIds;
    }

    /**
     * Reads "fbasedataid_id" from each row of a multi-basedata collection and casts it to Long. A
     * null or empty collection gives null, never an empty list, so callers must check for null.
     */
    private static List<Long> getBaseDataPkIds(DynamicObjectCollection col) {
        if (col != null && col.size() >= 1) {
            List<Long> pkIds = new ArrayList<>(col.size());

            for(int i = 0; i < col.size(); ++i) {
                DynamicObject baseData = col.get(i);
                pkIds.add((Long) baseData.get("fbasedataid_id"));
            }

            return pkIds;
        } else {
            return null;
        }
    }

    /**
     * Loads sales-type operator groups whose ctrlstrategy equals '5' or whose creating org is one
     * of the chosen sales orgs. It then limits the operator picker to operators in those groups'
     * master ids. A null collection leaves the picker unfiltered.
     */
    private static void getOperatorGroupByUser(DynamicObjectCollection sals,String formId,ListShowParameter showParameter) {
        if(sals!=null){
            ArrayList<Long> operatorGroupList = new ArrayList<>();
            List<Long> orgid = getBaseDataPkIds(sals);
            QFilter typeFilter = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.SALEGRP.getValue());
            QFilter qFilter = (new QFilter("ctrlstrategy", "in", '5')).or(new QFilter("createorg", "in", orgid));
            DynamicObject[] operatorGroups = BusinessDataServiceHelper.load("bd_operatorgroup", "masterid", new QFilter[]{typeFilter,qFilter});
            // Groups are matched by masterid because the operator list's operatorgrpid is compared
            // with these values.
            for(int i = 0; i < operatorGroups.length; i++) {
                operatorGroupList.add(operatorGroups[i].getLong("masterid"));
            }
            QFilter filter = new QFilter("operatorgrpid", "in", operatorGroupList);
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    //预处理任务过滤条件控制
    private void setPreTaskEnable() {
        // Pre-processing is allowed only for a single org in the active mode, no AR date bounds
        // and isinclude checked. For example, mode "2" with two sales orgs disables the checkbox.
        // isinclude is unboxed directly, so the model must hold a non-null Boolean.
        MulBasedataDynamicObjectCollection salorgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("bizorg_f");
        MulBasedataDynamicObjectCollection accorgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("entrysettleorg_f");
        Date ardate_startdate = (Date) this.getModel().getValue("ardate_startdate");
        Date ardate_enddate = (Date) this.getModel().getValue("ardate_enddate");
        String radioGroup = (String) this.getModel().getValue("radiogroup");
        boolean isInclude = (Boolean) this.getModel().getValue("isinclude");
        // 多组织、指定应收日期或不包含时不允许预处理
        if (!"1".equals(radioGroup) && salorgs != null && salorgs.size() > 1
                || "1".equals(radioGroup) && accorgs != null && accorgs.size() > 1
                || ardate_startdate != null || ardate_enddate != null || !isInclude) {
            // When disallowed, the checkbox is both disabled and cleared, so a stale true cannot
            // reach the query.
            this.getView().setEnable(false, new String[]{ISPRETASK});
            this.getModel().setValue(ISPRETASK, false);
        } else {
            // Re-enabling does not restore the checkbox value. It stays false until the user
            // checks it again.
            this.getView().setEnable(true, new String[]{ISPRETASK});
        }
    }
}
