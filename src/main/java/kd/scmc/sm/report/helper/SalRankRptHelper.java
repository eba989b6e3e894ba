/*
 * Builds select strings, query filters and operator-group lists for the sales amount and
 * gross-profit ranking reports, and hides report columns by key. getFilters turns the report
 * filter panel into QFilters, using getStartOrEndDate for whole-day date bounds and
 * getBaseDataPkIds for the primary keys of multi-select base data. The operator-group methods load
 * sales groups for a user or an organisation from cache, and getValidOperatorGroup intersects the
 * two lists. The select-string methods each return comma-joined fields with aliases for one
 * ranking dimension.
 */
package kd.scmc.sm.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @类说明 销售金额排行统计表、销售毛利排行统计表报表辅助类
 */
@SdkDeprecated
public class SalRankRptHelper {

  /**
   * 物料排行select语句共用
   */
  public static String getSelectField() {
    List<String> selectorSet = new ArrayList<>();
    // Material columns are read through masterid, so ranking groups by the master material, not
    // the per-org copy.
    selectorSet.add("billentry.material.masterid.id as material");
    selectorSet.add("billentry.material.masterid.name as materialname");
    selectorSet.add("billentry.material.masterid.modelnum as modelnum");
    selectorSet.add("billentry.baseqty as qty");
    selectorSet.add("curtotalallamount");
    selectorSet.add("billentry.curamountandtax as materialamount");
    selectorSet.add("currency");
    selectorSet.add("billentry.baseunit as unit");
    return String.join(",", selectorSet);
  }

  public static String getCustomerField() {
    List<String> selectorSet = new ArrayList<>();
    selectorSet.add("customer");
    selectorSet.add("customer.name as customername");
    // For the customer, group, department and operator rankings, the entry amount is selected
    // under the alias curtotalallamount, so each entry counts separately.
    selectorSet.add("billentry.curamountandtax as curtotalallamount");
    selectorSet.add("currency");
    return String.join(",", selectorSet);
  }

  public static String getOperatorGroupField() {
    List<String> selectorSet = new ArrayList<>();
    selectorSet.add("operatorgroup");
    selectorSet.add("operatorgroup.name as operatorgroupname");
    selectorSet.add("billentry.curamountandtax as curtotalallamount");
    selectorSet.add("currency");
    return String.join(",", selectorSet);
  }

  public static String getDeptField() {
    List<String> selectorSet = new ArrayList<>();
    selectorSet.add("dept");
    selectorSet.add("dept.name as deptname");
    selectorSet.add("billentry.curamountandtax as curtotalallamount");
    selectorSet.add("currency");
    return String.join(",", selectorSet);
  }

  public static String getOperatorField() {
    List<String> selectorSet = new ArrayList<>();
    selectorSet.add("operator");
    // The operator ranking also selects the group name, so each operator row carries its sales
    // group.
    selectorSet.add("operatorgroup.name as operatorgroupname");
    selectorSet.add("operator.operatorname as operatorname");
    selectorSet.add("billentry.curamountandtax as curtotalallamount");
    selectorSet.add("currency");
    return String.join(",", selectorSet);
  }

  /**
   * 物料排行qFilter拼装
   */
  public static List<QFilter> getFilters(FilterInfo filterInfo) {
    List<QFilter> filters = new ArrayList<>();
    // An organisation must be chosen, since its primary key is read directly for the org filter.
    DynamicObject org = filterInfo.getDynamicObject("orgfield");
    filters.add(new QFilter("org", "=", org.getPkValue()));
    Date startDate = filterInfo.getDate("startdate");
    // The date range is inclusive: the start day from 00:00:00 and the end day up to 23:59:59.
    filters.add(new QFilter("bizdate", ">=", getStartOrEndDate(startDate, false)));
    Date endDate = filterInfo.getDate("enddate");
    filters.add(new QFilter("bizdate", "<=", getStartOrEndDate(endDate, true)));
    // 物料
    DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materialfield");
    // If no material is chosen, rows are limited to entries that have a master material; other
    // dimensions add no filter when left empty.
    if (null != materials && materials.size() > 0) {
      Object[] materialIdS = SalRankRptHelper.getBaseDataPkIds(materials);
      filters.add(new QFilter("billentry.material.masterid", "in", materialIdS));
    } else {
      filters.add(QFilter.isNotNull("billentry.material.masterid"));
    }
    // 业务员部门
    DynamicObjectCollection bizdepts = filterInfo.getDynamicObjectCollection("bizdeptfield");
    if (null != bizdepts && bizdepts.size() > 0) {
      Object[] bizdeptsIds = SalRankRptHelper.getBaseDataPkIds(bizdepts);
      filters.add(new QFilter("dept", "in", bizdeptsIds));
    }
    // 业务员小组分组
    DynamicObjectCollection operatorgroups =
        filterInfo.getDynamicObjectCollection("bizoperatorgroupfield");
    if (null != operatorgroups && operatorgroups.size() > 0) {
      Object[] bizoperatorgroupIds = SalRankRptHelper.getBaseDataPkIds(operatorgroups);
      filters.add(new QFilter("operatorgroup", "in", bizoperatorgroupIds));
    }
    // 业务员
    DynamicObjectCollection operators =
        filterInfo.getDynamicObjectCollection("bizoperatorfield");
    if (null != operators && operators.size() > 0) {
      Object[] bizoperatorIds = SalRankRptHelper.getBaseDataPkIds(operators);
      filters.add(new QFilter("operator", "in", bizoperatorIds));
    }
    return filters;
  }

  /**
   * 获取Date类型的开始日期或者结束日期
   */

  public static Date getStartOrEndDate(Date date, boolean isEnd) {
    // The time is set in the JVM default zone, and the millisecond field of the input is kept.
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
   * Collects each element's primary key in collection order, and returns null for a null or empty
   * collection.
   */
  private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
    if (col == null || col.size() < 1) {
      return null;
    }
    Object[] pkIds = new Object[col.size()];
    for (int i = 0; i < col.size(); i++) {
      DynamicObject baseData = col.get(i);
      pkIds[i] = baseData.getPkValue();
    }
    return pkIds;
  }

  /**
   * 设置隐藏字段
   */
  public static void setHiddenColsForRpt(List<AbstractReportColumn> rptColumns,
      String... needHideCols) {
    // Delegates to the list overload and discards its list of hidden columns.
    List<String> colArrToList = Arrays.asList(needHideCols);
    setHiddenColsForRpt(rptColumns, colArrToList);
  }

  /**
   * 设置隐藏字段，返回被隐藏的列
   */
  public static List<ReportColumn> setHiddenColsForRpt(List<AbstractReportColumn> rptColumns,
      List<String> needHideCols) {

    List<ReportColumn> needHiddenColumn = new LinkedList<>();
    // Plain columns are hidden when their field key is listed; column groups are searched
    // recursively, so nested columns at any depth are found.
    for (AbstractReportColumn abstractReportColumn : rptColumns) {
      if (abstractReportColumn instanceof ReportColumn) {
        ReportColumn rptColumn = (ReportColumn) abstractReportColumn;
        if (needHideCols.contains(rptColumn.getFieldKey())) {
          rptColumn.setHide(true);
          needHiddenColumn.add(rptColumn);
        }
      } else if (abstractReportColumn instanceof ReportColumnGroup) {
        ReportColumnGroup rptColumn = (ReportColumnGroup) abstractReportColumn;
        List<AbstractReportColumn> groupColumns = rptColumn.getChildren();
        needHiddenColumn.addAll(setHiddenColsForRpt(groupColumns, needHideCols));
      }
    }
    return needHiddenColumn;
  }

  /**
   * 获取组织小组与用户小组的交集；组织小组为空时返回用户小组，用户小组为空时返回null
   */
  public static List<Long> getValidOperatorGroup(List<Long> orgGrpList, List<Long> userGrpList) {
    // Result order follows orgGrpList, e.g. org groups [1,2,3] and user groups [2,3,4] give [2,3];
    // with no shared group the result is an empty list, not null.
    List<Long> grpList = new ArrayList<>();
    if (orgGrpList == null || orgGrpList.size() == 0) {
      // An empty or null organisation list passes the user list through unchanged, which may
      // itself be null.
      return userGrpList;
    }
    if (userGrpList == null || userGrpList.size() == 0) {
      return null;
    }
    for (Long orgGrp : orgGrpList) {
      if (userGrpList.contains(orgGrp)) {
        grpList.add(orgGrp);
      }
    }
    return grpList;
  }

  /**
   * 根据用户获取当前用户所属的销售小组
   */
  public static List<Long> getOperatorGroupByUser(long userID) {
    // Stays null when no active sales-group operator record matches the user, so callers must
    // check for null as well as empty.
    List<Long> operatorGroupList = null;
    QFilter q1 = new QFilter("operatorid", "=", userID);
    // 小组类型==销售组
    QFilter q2 = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.SALEGRP.getValue());
    // 未失效
    QFilter q3 = new QFilter("invalid", "=", Boolean.FALSE);
    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
        "id,operatorid,opergrptype,operatorgrpid",
        new QFilter[] {q1, q2, q3});
    if (map != null && map.size() > 0) {
      operatorGroupList = new ArrayList<>(map.size());
      // One group id is added per loaded operator record, with no de-duplication.
      for (DynamicObject dyn : map.values()) {
        if (dyn != null) {
          operatorGroupList.add(dyn.getLong("operatorgrpid"));
        }
      }
    }
    return operatorGroupList;
  }

  /**
   * 根据业务组织获取当前组织下的销售小组
   */
  public static List<Long> getOperatorGroupByOrg(long orgId) {
    List<Long> operatorGroupList = null;
    // The base-data filter limits groups to those available to the given organisation under its
    // base-data control.
    QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
    // 小组类型==销售组
    QFilter q2 = new QFilter("operatorgrouptype", "=",
        OperatorGrpTypeEnum.SALEGRP.getValue());
    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
        "id,createorg,operatorgrouptype,enable", new QFilter[] {q1, q2});
    if (map != null && map.size() > 0) {
      operatorGroupList = new ArrayList<>(map.size());
      for (DynamicObject dyn : map.values()) {
        if (dyn != null) {
          // The primary key is cast to Long, so the group entity's key must be a Long.
          operatorGroupList.add((Long) dyn.getPkValue());
        }
      }
    }
    return operatorGroupList;
  }
}
