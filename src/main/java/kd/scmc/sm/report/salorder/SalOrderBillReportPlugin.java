/*
 * Drives the filter form of a sales order report: it prepares default filter values, narrows every
 * lookup (F7) list to the chosen sales organizations, and passes the filters on to the query. When
 * the form opens, it runs two stored-configuration upgrades, each at most once. On binding, it
 * fills in a permitted organization, today's date and the status defaults. Each lookup is then
 * restricted by `beforeF7Select`, and `propertyChanged` clears dependent fields when the fields
 * they depend on change. The page cache holds the permitted organization ids as JSON and an
 * "ischange" flag that the organization lookup callback sets and the change handler resets.
 * `verifyQuery`, then `beforeQuery`, gate and copy the filter into the query parameters, and
 * `hyperLinkClick` opens the order behind a clicked bill number.
 */
package kd.scmc.sm.report.salorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillTypeApHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.helper.SmDbParamServiceHelper;
import kd.scmc.sm.report.helper.MultiOrganHelper;
import kd.scmc.sm.report.helper.SalRptConfigUpgradeService;

/**
 * Report form plugin that listens for hyperlink clicks on the report list and for lookup opening
 * on the filter fields. It keeps no instance state of its own; all state shared between events
 * lives in the form model and the page cache.
 */
public class SalOrderBillReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, RowClickEventListener,BeforeF7SelectListener {
    private static final String HEAD_ORG = "head_org";
    /**
     * Page cache key for the JSON list of sales organization ids the user may view; the methods
     * below use the same literal rather than this constant.
     */
    private static final String HAS_PERMISSION_SAL_ORG = "hasPermissionPurOrg";
    /**
     * Shared string used both as the close-callback action id of the organization lookup and as
     * the page cache key of the flag that the callback sets to "1" and the organization change
     * handler resets to "0".
     */
    protected static final String ORGF7 = "ischange";
    private static final Log log = LogFactory.getLog(SalOrderBillReportPlugin.class);

    /**
     * Runs each stored upgrade only while its database parameter is absent, and saves the
     * parameter only after the upgrade returns, so an upgrade that throws is tried again on the
     * next open. Both upgrades share one try block: if the first throws, the second is skipped
     * this time. Any exception is only logged, so the form still opens.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        //升级配置
        try {
            if(SmDbParamServiceHelper.getValue("updateSalOrderBillReport2026Q1")==null) {
                SalRptConfigUpgradeService.update2026Q1();
                SmDbParamServiceHelper.saveParam("updateSalOrderBillReport2026Q1","1");
            }
            if(SmDbParamServiceHelper.getValue("updateSalOrderBillReport2026Q2")==null) {
                SalRptConfigUpgradeService.update2026Q2();
                SmDbParamServiceHelper.saveParam("updateSalOrderBillReport2026Q2","1");
            }
        }catch (Exception ex){
            log.error(ex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The report list control is cast without a null check, so the form must contain a control
        // with key "reportlistap".
        ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);

        // The lookup fields are optional on the form; each one that is present gets this plugin as
        // its before-select listener, so `beforeF7Select` sees all of them and switches on the
        // field key.
        BasedataEdit org = (BasedataEdit)this.getView().getControl(HEAD_ORG);
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplier = (BasedataEdit)this.getView().getControl("customerfield");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = (BasedataEdit)this.getView().getControl("materialfield");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit bizOperator = (BasedataEdit)this.getView().getControl("bizoperatorfield");
        if (bizOperator != null) {
            bizOperator.addBeforeF7SelectListener(this);
        }

        BasedataEdit bizOperateOrgGroup = (BasedataEdit)this.getView().getControl("bizoperatorgroupfield");
        if (bizOperateOrgGroup != null) {
            bizOperateOrgGroup.addBeforeF7SelectListener(this);
        }

        BasedataEdit bizDept = (BasedataEdit)this.getView().getControl("bizdeptfield");
        if (bizDept != null) {
            bizDept.addBeforeF7SelectListener(this);
        }

        BasedataEdit selectBill = (BasedataEdit)this.getView().getControl("selectbill");
        if (selectBill != null) {
            selectBill.addBeforeF7SelectListener(this);
        }
        //利润中心
        MulBasedataEdit profitCenter = (MulBasedataEdit)this.getView().getControl("profitcenterfield");
        if (profitCenter != null) {
            profitCenter.addBeforeF7SelectListener(this);
        }
        //客户利润中心
        MulBasedataEdit cprofitCenter = (MulBasedataEdit)this.getView().getControl("cprofitcenterfield");
        if (cprofitCenter != null) {
            cprofitCenter.addBeforeF7SelectListener(this);
        }


    }

    /**
     * Fills defaults only where the user or a saved scheme has left a value empty, so restored
     * filters are not overwritten.
     */
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        String formId = this.getView().getFormShowParameter().getFormId();
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("head_org");
        if (org == null || org.isEmpty()) {
            List orgList;
            // The permission list is fetched once per page and reused from the cache afterwards;
            // `beforeF7Select` reads and writes the same key.
            String pkSet = this.getPageCache().get("hasPermissionPurOrg");
            if (pkSet != null && pkSet.length() >= 1) {
                orgList = SerializationUtils.fromJsonString(pkSet, List.class);
            } else {
                orgList = OrgHelper.getHasPermissionOrg(formId, OrgHelper.getFisSaleViewType());
                this.getPageCache().put("hasPermissionPurOrg", SerializationUtils.toJsonString(orgList));
            }

            // Prefers the current organization of the request when the user may view it, otherwise
            // takes the first permitted id. With an empty permission list the field stays empty
            // and `verifyQuery` later refuses the query.
            if (orgList != null && orgList.size() > 0) {
                Long orgId = RequestContext.get().getOrgId();
                if (orgList.contains(orgId)) {
                    model.setValue("head_org", new Object[]{orgId});
                } else {
                    model.setValue("head_org", new Object[]{orgList.get(0)});
                }
            }
        }

        Object startdate = this.getModel().getValue("startdate");
        Object enddate = this.getModel().getValue("enddate");
        // Today is used as the default only when both dates are empty; a single set date is left
        // alone.
        if (startdate == null && enddate == null) {
            this.setdefaultDate();
        }
        this.controlBillStatusEnable(model);

        // The operator lookup filters by the chosen operator groups, so it is disabled until at
        // least one group is chosen; `propertyChanged` keeps this in step later.
        DynamicObjectCollection operateGroup =  (DynamicObjectCollection)this.getModel().getValue("bizoperatorgroupfield");
        if(operateGroup==null || operateGroup.size()==0){
            this.getView().setEnable(Boolean.FALSE,new String[]{"bizoperatorfield"});
        }else{
            this.getView().setEnable(Boolean.TRUE,new String[]{"bizoperatorfield"});

        }


    }

    /**
     * Presets the default sales order bill type. When the report is opened with the custom
     * parameter "isFormBill" set to "1", the column-layout values of the model are copied into the
     * incoming query filter wherever the filter lacks them.
     */
    public void afterCreateNewData(EventObject e) {
        Long billType = BillTypeApHelper.getDefaultBillTypeId("sm_salorder");
        this.getModel().setValue("billtypefield", billType);
        ReportShowParameter showParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        if (showParameter.getReportQueryParam() != null && "1".equals(showParameter.getReportQueryParam().getCustomParam().get("isFormBill"))) {
            FilterInfo filterInfo = showParameter.getReportQueryParam().getFilter();
            if (!filterInfo.containProp("showkeycols")) {
                String showkeycols = (String)this.getModel().getValue("showkeycols");
                showParameter.getReportQueryParam().getFilter().addFilterItem("showkeycols", showkeycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
            }

            if (!filterInfo.containProp("showqtycols")) {
                String showqtycols = (String)this.getModel().getValue("showqtycols");
                showParameter.getReportQueryParam().getFilter().addFilterItem("showqtycols", showqtycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
            }

            if (!filterInfo.containProp("sumkeycols")) {
                String sumkeycols = (String)this.getModel().getValue("sumkeycols");
                showParameter.getReportQueryParam().getFilter().addFilterItem("sumkeycols", sumkeycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
            }

            // These fields are cleared only after their values are copied into the filter, so the
            // query from the bill still carries the original `sumkeycols` while the form field
            // shows none.
            this.getModel().setValue("sumkeycols", null);
            this.getModel().setValue("showtotalqty", Boolean.FALSE);
        }

    }

    /**
     * Restricts each lookup before it opens. Except for the organization lookup, every case needs
     * at least one sales organization; without one it shows a tip and cancels the lookup. Each
     * case returns, so only one branch applies per event.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("head_org");
        List<Long> listOrgId=null;
        switch (fieldKey) {
            case "head_org":
                String pkSet = this.getPageCache().get("hasPermissionPurOrg");
                // Uses the cached permitted ids when present; otherwise it loads and caches them,
                // with the lookup's form id as the permission context, so both paths filter the
                // list to the same set.
                if (pkSet != null && pkSet.length() >= 1) {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet,List.class)));
                } else {
                    List<Long> orgList = OrgHelper.getHasPermissionOrg(showParameter.getFormId(), OrgHelper.getFisSaleViewType());
                    this.getPageCache().put("hasPermissionPurOrg", SerializationUtils.toJsonString(orgList));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                }

                // The callback lets `closedCallBack` mark that the organization was picked through
                // this lookup before the value is written.
                CloseCallBack closeCallBack = new CloseCallBack(this, "ischange");
                showParameter.setCloseCallBack(closeCallBack);
                return;
            case "bizoperatorfield":
                if(org!=null && !org.isEmpty()) {
                    DynamicObjectCollection operateGroup = (DynamicObjectCollection) this.getModel().getValue("bizoperatorgroupfield");
                    // Operators are restricted to the chosen groups. No filter is set if none of
                    // the group rows yields an id.
                    if (operateGroup != null && operateGroup.size() != 0) {
                        List<Long> groups = getBaseDataPkIds(operateGroup);
                        if(groups.size()>0) {
                            QFilter filter = new QFilter("operatorgrpid", "in", groups);
                            showParameter.getListFilterParameter().setFilter(filter);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组。", "SalOrderBillReportPlugin_2", "scmc-sm-report"));
                        e.setCancel(true);
                    }
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }
                return;
            case "bizoperatorgroupfield":
                if(org!=null && !org.isEmpty()) {
                    UserServiceHelper.getCurrentUserId();
                    // Builds the list of organizations from the selection, then sets an
                    // organization-group filter and, when a base data filter exists for operator
                    // groups, sets that filter in its place and turns off the approved-only
                    // listing.
                    listOrgId = MultiOrganHelper.getAllOrg(org, false);
                    QFilter f = MultiOrganHelper.getOrgGrpQfilter(listOrgId);
                    showParameter.getListFilterParameter().setFilter(f);

                    QFilter bd_operatorgroup = MultiOrganHelper.getBaseDataFilter("bd_operatorgroup", listOrgId);
                    if (bd_operatorgroup != null) {
                        showParameter.getListFilterParameter().setFilter(bd_operatorgroup);
                        showParameter.setShowApproved(false);
                    }
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }
                return;

            case "materialfield":
                if(org!=null && !org.isEmpty()) {
                    listOrgId = MultiOrganHelper.getAllOrg(org,false);
                    QFilter  bd_material = MultiOrganHelper.getBaseDataFilter("bd_material", listOrgId);
                    if (bd_material != null) {
                        showParameter.getListFilterParameter().setFilter(bd_material);
                        showParameter.setShowApproved(false);
                    }
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }
                return;
            case "selectbill":
                if(org!=null && !org.isEmpty()) {
                    // Two filters start from an always-true condition and gain the same
                    // conditions. `orderFilter` uses the order's own field names and picks the
                    // orders to inspect; `filterF7` uses the lookup list's field names and becomes
                    // the lookup filter.
                    QFilter orderFilter = new QFilter("1", "=", 1);
                    QFilter filterF7= new QFilter("1", "=", 1);
                    Date startdate = (Date) this.getModel().getValue("startdate");
                    Date enddate = (Date) this.getModel().getValue("enddate");
                    //关联订单组织和日期
                    if (startdate != null && enddate != null && org != null) {
                        List<Long> orgList = MultiOrganHelper.getBaseDataIds(org);
                        QFilter qFilterOrgId = new QFilter("org.id", "in", orgList);

                        QFilter qFilterStartDate = new QFilter("bizdate", ">=", getStartOrEndDate(startdate, false));
                        QFilter qFilterEndDate = new QFilter("bizdate", "<=", getStartOrEndDate(enddate, true));

                        orderFilter.and(qFilterOrgId).and(qFilterStartDate).and(qFilterEndDate);
                        filterF7.and(qFilterOrgId).and(qFilterStartDate).and(qFilterEndDate);
                    }
                    //关联订单类型字段
                    DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtypefield");
                    if (billtype != null) {
                        QFilter qFilterbilltype = new QFilter("billtype.id", "=", billtype.getPkValue());
                        orderFilter.and(qFilterbilltype);
                        filterF7.and(qFilterbilltype);
                    }
                    //关联客户字段
                    DynamicObjectCollection customer = (DynamicObjectCollection) this.getModel().getValue("customerfield");
                    List<Long> customerIds = new ArrayList<>();
                    if (customer != null && customer.size() > 0) {
                        customerIds = getBaseDataPkIds(customer);
                    }
                    // The customer condition differs between the two filters: the order uses
                    // "customer.id" and the lookup list uses "customerid.id".
                    if (customerIds != null && customerIds.size() > 0) {
                        QFilter qFilterCustomer = new QFilter("customer.id", "in", customerIds);
                        QFilter qFilterCustomerF7= new QFilter("customerid.id", "in", customerIds);
                        orderFilter.and(qFilterCustomer);
                        filterF7.and(qFilterCustomerF7);
                    }

                    //状态=已保存
                    QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.SAVE.getValue());

                    //过滤掉没有物料的订单
                    DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("sm_salorder", "id" + "," + "billentry.material", new QFilter[]{statusFilter, orderFilter});
                    List<Long> ids = new ArrayList<>(16);

                    // An order is excluded when none of its entry rows has a material; an order
                    // with no entry rows at all is excluded as well, because `hasEntry` stays
                    // false.
                    for (DynamicObject d : dynamicObject) {
                        boolean hasEntry = false;
                        DynamicObjectCollection entrys = d.getDynamicObjectCollection("billentry");

                        for (DynamicObject entry : entrys) {
                            if (entry.getDynamicObject("material") != null) {
                                hasEntry = true;
                                break;
                            }
                        }

                        if (!hasEntry) {
                            ids.add((Long)d.getPkValue());
                        }
                    }

                    // The exclusion is added only when there is something to exclude, since an
                    // empty "not in" list is not wanted in the query.
                    if (ids.size() > 0) {
                         QFilter idFilter = new QFilter("id", "not in", ids);
                        orderFilter.and(idFilter);
                        filterF7.and(idFilter);
                    }

                    showParameter.getListFilterParameter().setFilter(filterF7);
                    // The lookup is switched to a different list form, which must accept the field
                    // names used in `filterF7`.
                    showParameter.setFormId("bos_listf7_sal");
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }
                return;
            case "bizdeptfield":
                if(org!=null && !org.isEmpty()) {
                    showParameter.setShowApproved(false);
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }
                return;
            case "customerfield":
                if(org!=null && !org.isEmpty()) {
                    // The organization ids are read from the view field here, while the other
                    // cases read them from the collection held in `org`.
                    listOrgId = MultiOrganHelper.getBaseDataLongIds(getView(), "head_org");
                    QFilter bd_customer = MultiOrganHelper.getBaseDataFilter("bd_customer", listOrgId);
                    if (bd_customer != null) {
                        showParameter.getListFilterParameter().setFilter(bd_customer);
                    }
                    showParameter.setShowApproved(false);
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }
                return;
            case "profitcenterfield": {
                if (org != null && !org.isEmpty()) {
                    // Each row of the multi-select organization field holds the selected id in
                    // "fbasedataid_id".
                    Set<Long> orgIDS = org.stream().map(o -> (Long) o.get("fbasedataid_id")).collect(Collectors.toSet());
                    // If the organizations map to no profit center, the helper has already added a
                    // never-true filter and the lookup opens empty; the group filter is then
                    // skipped.
                    if (setFilterByOrgIDs(showParameter, orgIDS)) return;

                    setFilterByProfitGrp(showParameter, "profitcentergroupfield");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }
                return;
            }
            case "cprofitcenterfield": {
                if (org != null && !org.isEmpty()) {
                    // With customers chosen, the internal-company customers among them are used;
                    // otherwise all customers visible to the chosen organizations that are
                    // internal companies. Their internal company ids stand in for organizations
                    // when profit centers are looked up.
                    DynamicObjectCollection customer_profitCenter = (DynamicObjectCollection)this.getModel().getValue("customerfield");
                    QFilter profitCenterFilter;
                    if (customer_profitCenter != null && !customer_profitCenter.isEmpty()) {
                        listOrgId = getBaseDataPkIds(customer_profitCenter);
                        profitCenterFilter = new QFilter("id", "in", listOrgId);
                        profitCenterFilter.and(new QFilter("chkisinternalcompany", "=", true));
                    } else {
                        listOrgId = MultiOrganHelper.getBaseDataLongIds(getView(), "head_org");
                        profitCenterFilter = MultiOrganHelper.getBaseDataFilter("bd_customer", listOrgId);
                        profitCenterFilter.and(new QFilter("chkisinternalcompany", "=", true));
                    }

                    Map<Object, DynamicObject> customer_profitCenter_internal = BusinessDataServiceHelper.loadFromCache("bd_customer", "internal_company", profitCenterFilter.toArray());
                    // Customers without an internal company, and null cache entries, are dropped;
                    // the set also removes duplicate companies shared by several customers.
                    Set<Long> internalCompanyIds = customer_profitCenter_internal.values().stream()
                                    .map(customerObj -> {
                                        if (customerObj != null) {
                                            DynamicObject internalCompany = customerObj.getDynamicObject("internal_company");
                                            return internalCompany != null ? internalCompany.getLong("id") : null;
                                        } else {
                                            return null;
                                        }
                                    }).filter(Objects::nonNull).collect(Collectors.toSet());
                    if (setFilterByOrgIDs(showParameter, internalCompanyIds)) return;

                    setFilterByProfitGrp(showParameter, "cprofitcentergroupfield");
                    // These four settings turn off the organization isolation and the rights check
                    // of the lookup, so profit centers of other organizations can be listed. They
                    // are reached only when some profit center was found.
                    e.getFormShowParameter().setHasRight(true);
                    ((ListShowParameter)e.getFormShowParameter()).setUseOrgId(0L);
                    e.getFormShowParameter().getCustomParams().put("useOrgId", 0L);
                    ((ListShowParameter)e.getFormShowParameter()).setIsolationOrg(false);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
                    e.setCancel(true);
                }

                return;
            }
        }

    }

    /**
     * Keeps dependent filter fields consistent. Only the first entry of the change set is read, so
     * the handler assumes single-value changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (key) {
            case "head_org":
                // A change whose new value equals the old one clears nothing.
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }

                if (newValue != null && newValue.equals(oldValue) && !((DynamicObjectCollection)newValue).isEmpty() && !"1".equals(this.getPageCache().get("ischange"))) {
                    break;
                }
                // Every field whose lookup depends on the sales organization is cleared, so no
                // value chosen for another organization survives.
                model.setValue("materialfield", null);
                model.setValue("customerfield", null);
                model.setValue("bizoperatorfield", null);
                model.setValue("bizoperatorgroupfield", null);
                model.setValue("bizdeptfield", null);
                model.setValue("selectbill", null);
                model.setValue("profitcenterfield",null);
                model.setValue("cprofitcenterfield", null);
                // Resets the flag that `closedCallBack` sets just before it writes the
                // organization.
                this.getPageCache().put("ischange", "0");
                break;
            case "customerfield":
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }

                if (newValue != null && newValue.equals(oldValue) && !((DynamicObjectCollection)newValue).isEmpty() && !"1".equals(this.getPageCache().get("ischange"))) {
                    break;
                }
                // Customer profit centers are derived from the chosen customers, so they are
                // cleared whenever the customers change.
                model.setValue("cprofitcenterfield", null);
                break;

            case "billstatusfield":
                this.controlBillStatusEnable(model);
                break;
            case "bizoperatorgroupfield":
                // The operator is cleared on any group change, since it may not belong to the new
                // groups; the field is enabled only while at least one group is chosen.
                DynamicObjectCollection operatorGroup = (DynamicObjectCollection)newValue;
                if(operatorGroup==null || operatorGroup.size()==0){
                    this.getModel().setValue("bizoperatorfield",null);
                    this.getView().setEnable(Boolean.FALSE,new String[]{"bizoperatorfield"});
                }else{
                    this.getModel().setValue("bizoperatorfield",null);
                    this.getView().setEnable(Boolean.TRUE,new String[]{"bizoperatorfield"});

                }
                break;
            case "billtypefield":
                if (newValue != null && newValue != oldValue) {
                    // Chosen orders are filtered by bill type in their lookup, so they are cleared
                    // when the type changes to a non-null value.
                    model.setValue("selectbill", null);
                }
                break;
            case "profitcentergroupfield": {
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }

                if (newValue != null && newValue.equals(oldValue) && !((DynamicObjectCollection)newValue).isEmpty() ) {
                    break;
                }
                // A change of profit center group empties the profit centers, because
                // `setFilterByProfitGrp` limits them to the groups.
                model.setValue("profitcenterfield", null);
                break;
            }
            case "cprofitcentergroupfield": {
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }

                if (newValue != null && newValue.equals(oldValue) && !((DynamicObjectCollection)newValue).isEmpty() ) {
                    break;
                }
                model.setValue("cprofitcenterfield", null);
                break;
            }

        }

    }

    /**
     * Handles the close of the organization lookup; a lookup closed without a selection returns
     * null and changes nothing.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "ischange":
                if (closedCallBackEvent.getReturnData() != null) {
                    ListSelectedRowCollection returnValue = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                    // The flag is set before the value is written, because writing the value fires
                    // `propertyChanged`, which reads and then resets the flag.
                    this.getPageCache().put("ischange", "1");
                    this.getModel().setValue(HEAD_ORG, returnValue.getPrimaryKeyValues());
                }
            default:
        }
    }

    /**
     * Checks both conditions, so the user can see two tips at once. An empty organization fails,
     * and the dates fail only when both are empty.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection org = filter.getDynamicObjectCollection(HEAD_ORG);
        boolean isVerify = true;
        if (org == null || org.isEmpty()) {
            isVerify = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalOrderBillReportPlugin_0", "scmc-sm-report"));
        }

        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        if (startdate == null && enddate == null) {
            isVerify = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "SalOrderBillReportPlugin_1", "scmc-sm-report"));
        }

        return isVerify;
    }

    /**
     * Copies each filter value into the custom parameters under the same key as its field, where
     * the query side reads them. Values are read from the filter being submitted, not from the
     * form model.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        queryParam.getCustomParam().put("head_org", filterInfo.getDynamicObjectCollection("head_org"));
        queryParam.getCustomParam().put("startdate", filterInfo.getDate("startdate"));
        queryParam.getCustomParam().put("enddate", filterInfo.getDate("enddate"));
        queryParam.getCustomParam().put("customerfield", filterInfo.getDynamicObjectCollection("customerfield"));
        queryParam.getCustomParam().put("materialfield", filterInfo.getDynamicObjectCollection("materialfield"));
        queryParam.getCustomParam().put("bizdeptfield", filterInfo.getDynamicObjectCollection("bizdeptfield"));
        queryParam.getCustomParam().put("bizoperatorgroupfield", filterInfo.getDynamicObjectCollection("bizoperatorgroupfield"));
        queryParam.getCustomParam().put("bizoperatorfield", filterInfo.getDynamicObjectCollection("bizoperatorfield"));
        queryParam.getCustomParam().put("selectbill", filterInfo.getDynamicObjectCollection("selectbill"));
        queryParam.getCustomParam().put("billtypefield", filterInfo.getDynamicObject("billtypefield"));
        queryParam.getCustomParam().put("billstatusfield", filterInfo.getString("billstatusfield"));
        queryParam.getCustomParam().put("closestatusfield", filterInfo.getString("closestatusfield"));
        queryParam.getCustomParam().put("rowstatusfield", filterInfo.getString("rowstatusfield"));
        queryParam.getCustomParam().put("profitcenterfield", filterInfo.getDynamicObjectCollection("profitcenterfield"));
        queryParam.getCustomParam().put("cprofitcenterfield", filterInfo.getDynamicObjectCollection("cprofitcenterfield"));
        queryParam.getCustomParam().put("profitcentergroupfield", filterInfo.getDynamicObjectCollection("profitcentergroupfield"));
        queryParam.getCustomParam().put("cprofitcentergroupfield", filterInfo.getDynamicObjectCollection("cprofitcentergroupfield"));
    }

    /**
     * Only the "billno" column opens a bill. The row's bill number is looked up to find the order
     * id, and the first match is opened read-only in a new main tab.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        if (fieldName.equals("billno")) {
            BillShowParameter param = new BillShowParameter();
            ReportList list = (ReportList)this.getControl("reportlistap");
            String billno = (String)list.getReportModel().getValue(rowIndex, "billno");
            DynamicObjectCollection contract = QueryServiceHelper.query("sm_salorder", "id", (new QFilter("billno", "=", billno)).toArray());
            // When no order has that number anymore, an error notification is shown instead of
            // opening a form.
            if (contract != null && contract.size() > 0) {
                param.setPkId(contract.get(0).getLong("id"));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId("sm_salorder");
                this.getView().showForm(param);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("数据不存在或已被删除。", "SalOrderBillReportPlugin_3", "scmc-sm-report"));
            }
        }

    }

    /**
     * Sets both dates to midnight today.
     */
    private void setdefaultDate() {
        // Both dates get the same value, so by default the report covers only today.
        IDataModel model = this.getModel();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        model.setValue("startdate", cal.getTime());
        model.setValue("enddate", cal.getTime());
    }

    /**
     * Moves a date to the start or end of its day. Any time on a day gives 23:59:59 of that day
     * for the end, or 00:00:00 for the start. Milliseconds are left as they were, since MILLISECOND
     * is not set.
     */
    public Date getStartOrEndDate(Date date, boolean isEnd) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (isEnd) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }

        return cal.getTime();
    }

    /**
     * Reads the selected ids from the "fbasedataid_id" property of each row of a multi-select base
     * data field, keeping the row order. For a null or empty collection it returns a new empty
     * list rather than null.
     */
    private List<Long> getBaseDataPkIds(DynamicObjectCollection col) {
        if (col == null || col.size() < 1) {
            return new ArrayList<>(1);
        }
        List<Long> pkIds = new ArrayList<>(col.size());
        for(int i = 0; i < col.size(); ++i) {
            DynamicObject baseData = col.get(i);
            pkIds.add((Long)baseData.get("fbasedataid_id"));
        }
        return pkIds;
    }

    /**
     * Defaults a blank bill status to "A". Close status and row status stay editable only for "A"
     * or the audited status value. Any other status forces both to their unclosed values and locks
     * them; for example, the saved status value is locked to unclosed.
     */
    private void controlBillStatusEnable(IDataModel model) {
        String value = (String)this.getModel().getValue("billstatusfield");
        if(StringUtils.isBlank(value)){
            this.getModel().setValue("billstatusfield","A");
            value = "A";
        }
        if (!StatusEnum.AUDIT.getValue().equals(value) && !"A".equals(value)) {
            model.setValue("closestatusfield", CloseStatusEnum.UNCLOSED.getValue());
            model.setValue("rowstatusfield", RowCloseStatusEnum.UNROWCLOSE.getValue());
            this.getView().setEnable(Boolean.FALSE, new String[]{"closestatusfield"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"rowstatusfield"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"closestatusfield"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"rowstatusfield"});
        }

    }

    /**
     * Adds a profit center filter only when groups are chosen in the named field. The bd service
     * maps the group ids to profit center ids, and a null result adds a never-true condition, so
     * the list opens empty.
     */
    private void setFilterByProfitGrp(ListShowParameter showParameter,String name){
        DynamicObjectCollection profitCenterGrps = (DynamicObjectCollection)this.getModel().getValue(name);
        if (profitCenterGrps != null && profitCenterGrps.size() > 0) {
            Set<Long> grpsIDS = profitCenterGrps.stream().map(o -> (Long) o.get("fbasedataid_id")).collect(Collectors.toSet());
            Set<Long> profitCenterIds = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "getProfitCenterIdsByGroup", new Object[]{grpsIDS});
            if (profitCenterIds != null) {
                QFilter profitCenterFilter = new QFilter("id", "in", profitCenterIds);
                // The filter is added to the existing list rather than replacing it, so it
                // combines with the organization filter that `setFilterByOrgIDs` added before.
                showParameter.getListFilterParameter().getQFilters().add(profitCenterFilter);
            } else {
                showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
            }

        }
    }

    /**
     * Asks the bd service for the profit centers of each organization and merges them into one
     * set, so {1:[10,11], 2:[11]} gives {10, 11}. With at least one id it adds an "id in" filter
     * and returns false. With none, including a null result, it adds a never-true condition and
     * returns true, and the caller then stops.
     */
    private static boolean setFilterByOrgIDs(ListShowParameter showParameter, Set<Long> orgIDS) {
        Map<Long, List<Long>> result = (Map)DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "getProfitCenterIdsByOrg", new Object[]{orgIDS});
        Set<Long> profitCenterIds = new HashSet<>();
        if (result != null) {
            Set<Long> mergedProfitCenterIds = result.values().stream().flatMap(List::stream).collect(Collectors.toSet());
            profitCenterIds.addAll(mergedProfitCenterIds);
        }

        if (profitCenterIds.size() > 0) {
            QFilter profitCenterFilter = new QFilter("id", "in", profitCenterIds);
            showParameter.getListFilterParameter().getQFilters().add(profitCenterFilter);
            return false;
        } else {
            showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
            return true;
        }
    }
}
