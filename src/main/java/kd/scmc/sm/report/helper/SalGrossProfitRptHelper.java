/*
 * Builds the field lists, select strings, sort keys and date filters used to query sales
 * verification and business-document data for the gross profit report. Most field arrays start
 * from the shared fileds list and then append, replace or remove entries, so that list's order and
 * contents decide the leading columns of every result. The verification and business selector
 * strings pair with the alias arrays and sort methods that refer to the same alias names. The date
 * helpers turn a filter's start and end dates into whole-day bounds.
 */
package kd.scmc.sm.report.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售毛利报表辅助类
 */
@SdkDeprecated
public class SalGrossProfitRptHelper {

  // 核销日期对应的字段
  public static final String verifyDateField = "entry.e_billdate";
  // 销售核销(销售出库单、销售退货单)的读取字段
  private static List<String> fileds =
      Arrays.asList("invid", "amount", "amountandtax", "auxpty", "salorg", "bizoperator", "customer",
          "taxrate", "exchangerate", "org", "material", "inventryid", "baseunit", "baseqty", "currency", "inventryseq", "kitproducttype", "kitpid");

  /**
   * Lists the eight numeric columns that get totalled; busamount is listed even though rows built
   * by getIncludeSelectFields set it to zero.
   */
  public static List<String> getSumFields() {
    List<String> sumFields = new ArrayList<>();
    sumFields.add("baseqty");// 当前数量
    sumFields.add("salamount");// 销售金额
    sumFields.add("taxsalamount");// 含税销售金额
    sumFields.add("actualcost");// 销售成本
    sumFields.add("salgrossprofit");// 毛利
    sumFields.add("amount");// 单据总本位币含税金额
    sumFields.add("localverifyamt");// 核销本位币金额
    sumFields.add("busamount");// "核销"时不为0，否则都为0
    return sumFields;
  }

  public static String[] getVerGroupFields() {
    // Yields the base fields followed by group, unitcost, actualcost and adjustamt, in that order.
    return getSelectFieldAdd("group", "unitcost", "actualcost", "adjustamt");
  }

  public static String[] getBusGroupFields() {
    return getSelectFieldAdd("group", "unitcost", "actualcost", "verbaseqty", "localverifyamt");
  }

  public static String[] getIncludeSelectFields() {
    // Drops the raw quantity and amount columns from the copy and adds them back as expressions,
    // so each name still appears only once in the result.
    ArrayList<String> list = new ArrayList<>(fileds);
    list.remove("baseqty");// 原有的去除
    list.remove("amount");
    list.remove("amountandtax");
    // The verified quantity is selected under the alias baseqty, so later steps read the verified
    // quantity, not the document quantity.
    list.add("verbaseqty baseqty");
    // 预先提供的，特殊字段
    list.add("group");
    list.add("unitcost");// 单位成本
    // Cost is recomputed from the verified quantity, giving "verbaseqty * unitcost+adjustamt
    // actualcost".
    list.add(getAdjustCostField("verbaseqty * unitcost")); // 销售成本
    // The CASE guards the division: a row with zero verified quantity gets price 0 instead of
    // dividing by zero.
    list.add(
        "(CASE verbaseqty WHEN Cast(0 as BigDecimal) THEN 0 ELSE localverifyamt / verbaseqty  END) price"); // 单价
    list.add(
        "(CASE verbaseqty WHEN Cast(0 as BigDecimal) THEN 0 ELSE localverifyamtandtax / verbaseqty  END) taxprice"); // 含税单价
    list.add("localverifyamt");
    list.add("localverifyamtandtax");
    // 非核销，都清空
    list.add("Cast(0 as BigDecimal) amount");// 单据总本位币含税金额
    list.add("Cast(0 as BigDecimal) amountandtax");
    list.add("Cast(0 as BigDecimal) busamount");// "核销"时不为0，否则都为0
    list.add("Cast(0 as BigDecimal) busamountandtax");
    return list.toArray(new String[list.size()]);
  }

  /**
   * Same list as the no-argument version, except the cost column keeps the stored actualcost plus
   * adjustamt instead of recomputing it from quantity times unit cost.
   */
  public static String[] getIncludeSelectFields(boolean isEqualsQty) {
    if (!isEqualsQty)
      return getIncludeSelectFields();
    ArrayList<String> list = new ArrayList<>(fileds);
    list.remove("baseqty");// 原有的去除
    list.remove("amount");
    list.remove("amountandtax");
    list.add("verbaseqty baseqty");
    // 预先提供的，特殊字段
    list.add("group");
    list.add("unitcost");// 单位成本
    list.add(getAdjustCostField("actualcost"));// 销售成本
    list.add(
        "(CASE verbaseqty WHEN Cast(0 as BigDecimal) THEN 0 ELSE localverifyamt / verbaseqty  END) price"); // 单价
    list.add(
        "(CASE verbaseqty WHEN Cast(0 as BigDecimal) THEN 0 ELSE localverifyamtandtax / verbaseqty  END) taxprice"); // 含税单价
    list.add("localverifyamt");
    list.add("localverifyamtandtax");
    // 非核销，都清空
    list.add("Cast(0 as BigDecimal) amount");// 单据总本位币含税金额
    list.add("Cast(0 as BigDecimal) amountandtax");
    list.add("Cast(0 as BigDecimal) busamount");// "核销"时不为0，否则都为0
    list.add("Cast(0 as BigDecimal) busamountandtax");
    return list.toArray(new String[list.size()]);
  }

  /**
   * Appends "+adjustamt" and the alias actualcost to the given expression, e.g. "actualcost"
   * becomes "actualcost+adjustamt actualcost".
   */
  public static String getAdjustCostField(String originField) {
    return new StringBuilder(originField).append("+").append("adjustamt").append(" ")
        .append("actualcost").toString();
  }

  /**
   * Keeps every base field and appends the derived columns by name only, with no expressions or
   * aliases.
   */
  public static String[] getIncludeSelectXFields() {
    ArrayList<String> list = new ArrayList<>(fileds);
    // 预先提供的，特殊字段
    list.add("group");
    list.add("unitcost");// 单位成本
    list.add("actualcost"); // 销售成本
    list.add("price"); // 单价
    list.add("taxprice"); // 含税单价
    list.add("localverifyamt");
    list.add("localverifyamtandtax");
    list.add("busamount");
    list.add("busamountandtax");
    return list.toArray(new String[list.size()]);
  }

  public static String getVerifySelectors() {
    // Each entry maps a verification entry field to the alias used by the sort and alias arrays;
    // the verification date is exposed as createtime.
    List<String> selectors = Arrays.asList("entry.e_billdate createtime",
        "billentryid", "entry.e_billentryid verifyentryid", "entry.e_verifybaseqty verbaseqty",
        "entry.e_localverifyamt localverifyamt", "entry.e_verifyamount verifyamount",
        "entry.e_verifytaxamount localverifyamtandtax");
    return String.join(",", selectors);
  }

  /**
   * 核销排序字段
   */
  public static String[] getVerifySortFields() {
    // Sorts by the aliases billentryid and createtime, which getVerifySelectors defines.
    ArrayList<String> list = new ArrayList<>();
    list.add("billentryid");
    list.add("createtime");
    return list.toArray(new String[list.size()]);
  }

  public static String getVerifySort() {
    // Uses the raw field path entry.e_billdate instead of the createtime alias, for callers that
    // sort before aliases exist.
    return "billentryid,entry.e_billdate";
  }

  /**
   * 业务排序字段
   */
  public static String[] getBusSortFields() {
    // The sort keys are the aliases bussrcentryid and bizdate defined by getBusSelectors.
    ArrayList<String> list = new ArrayList<>();
    list.add("bussrcentryid");
    list.add("bizdate");
    return list.toArray(new String[list.size()]);
  }

  public static String getBusSort() {
    // Raw-field counterpart of getBusSortFields, using entry.e_srcentryid instead of its alias.
    return "entry.e_srcentryid,bizdate";
  }

  /**
   * 核销别名字段
   */
  public static String[] getVerifyAlisFields() {
    // Names six of the aliases from getVerifySelectors; verifyamount is not among them.
    ArrayList<String> list = new ArrayList<>();
    list.add("billentryid");
    list.add("createtime");
    list.add("verifyentryid");
    list.add("verbaseqty");
    list.add("localverifyamt");
    list.add("localverifyamtandtax");
    return list.toArray(new String[list.size()]);
  }

  /**
   * 核销别名字段；includeVerify 为 false 时不含核销日期和核销分录
   */
  public static String[] getVerifyAlisFields(boolean includeVerify) {
    if (includeVerify)
      return getVerifyAlisFields();
    // Without verification detail, only the entry key and the three verified quantity and amount
    // columns are kept.
    ArrayList<String> list = new ArrayList<>();
    list.add("billentryid");
    list.add("verbaseqty");
    list.add("localverifyamt");
    list.add("localverifyamtandtax");
    return list.toArray(new String[list.size()]);
  }

  /**
   * 业务单查询字段
   */
  public static String getBusSelectors() {
    // The same entry field e_baseunitqty is selected twice, under the aliases baseqty and busqty.
    List<String> selectors = Arrays.asList("exchangerate", // 汇率
        "quotation", // 报价方式
        "bizdate", // 业务日期
        "basecurrency.amtprecision amtprecision", // 去单价精度控制金额
        "entry.e_actunitprice busprice", // 单价
        "entry.e_acttaxunitprice buspriceandtax", // 含税单价
        "entry.e_localamt busamount", // 金额
        "entry.e_reclocalamt busamountandtax", "entry.e_baseunitqty baseqty", // 基本单位数量
        "entry.e_quantity qty", // 数量
        "entry.e_baseunitqty busqty", // 基本单位数量
        "entry.e_unitcoefficient busrate", // 换算率 单位换算率
        "entry.e_srcentryid bussrcentryid"// 销售有退货时，关联退货行
    );
    return String.join(",", selectors);
  }

  /**
   * 业务单别名字段
   */
  public static String[] getBusAlisFields() {
    // Order follows the aliases in getBusSelectors one for one.
    ArrayList<String> list = new ArrayList<>();
    list.add("exchangerate"); // 汇率
    list.add("quotation");// 报价方式
    list.add("bizdate"); // 业务日期
    list.add("amtprecision"); // 去单价精度控制金额
    list.add("busprice"); // 单价
    list.add("buspriceandtax"); // 含税单价
    list.add("busamount"); // 金额
    list.add("busamountandtax");
    list.add("baseqty"); // 基本单位数量
    list.add("qty"); // 数量
    list.add("busqty");// 基本单位数量
    list.add("busrate");// 换算率 单位换算率
    list.add("bussrcentryid");// 销售有退货时，关联退货行
    return list.toArray(new String[list.size()]);
  }

  // 下面是基本的字段/////////////////////////////////////////////////
  public static String[] getSelectFieldAdd(String... field) {
    // A null or empty argument returns just a copy of the base fields.
    ArrayList<String> list = new ArrayList<>(fileds);
    if (field != null && field.length > 0) {
      for (String string : field) {
        list.add(string);
      }
    }
    return list.toArray(new String[list.size()]);
  }

  public static String[] getSelectField_rightSet(String... field) {
    // Unlike the other builders, this one starts from billentryid alone, not from the base fields,
    // and returns null when given a null array.
    if (field == null)
      return null;
    ArrayList<String> list = new ArrayList<>(1 + field.length);
    list.add("billentryid");
    if (field.length > 0) {
      for (String string : field) {
        list.add(string);
      }
    }
    return list.toArray(new String[list.size()]);
  }

  public static String[] getSelectFieldAddExclude(String[] field, String excludeField) {
    // Adds the given fields first and then removes each comma-separated name in excludeField.
    ArrayList<String> list = new ArrayList<>(fileds);
    if (field != null && field.length > 0) {
      for (String string : field) {
        list.add(string);
      }
    }

    // excludeField must not be null; each name is split on commas without trimming, so "a, b"
    // tries to remove " b".
    String[] removeFields = excludeField.split(",");
    for (String removeField : removeFields) {
      // Removal runs after the additions, so names passed in field can be excluded as well.
      list.remove(removeField);
    }

    return list.toArray(new String[list.size()]);
  }

  public static String[] getSelectFieldX(String[] field) {
    // Gives the same result as getSelectFieldAdd, but takes the extra fields as an explicit array.
    ArrayList<String> list = new ArrayList<>(fileds);
    if (field != null && field.length > 0) {
      for (String string : field) {
        list.add(string);
      }
    }
    return list.toArray(new String[list.size()]);
  }

  // 下面是处理单据日期值为空的过滤/////////////////////////

  public static QFilter getDateFilter(FilterInfo filterInfo, String prop, String startDateProp,
      String endDateProp) {
    // Filtering only happens when a start date is set; without one the method returns the
    // always-true filter "1=1".
    Date startDate = filterInfo.getDate(startDateProp); // 开始日期
    Date endDate = filterInfo.getDate(endDateProp); // 结束日期
    if (startDate != null) { // 传递一个开始日期,即认为处理此日期过滤
      // The lower bound is the start day at 00:00:00 and the upper bound is the end day at
      // 23:59:59, so both days are included in full.
      QFilter filter = new QFilter(prop, ">=", getStartOrEndDate(startDate, Boolean.FALSE));
      filter.and(new QFilter(prop, "<=", getStartOrEndDate(endDate, Boolean.TRUE)));
      return filter;
    }
    return QFilter.of("1=1");
  }

  public static QFilter[] getDateFilters(FilterInfo filterInfo, String prop, String startDateProp,
      String endDateProp) {
    // Same bounds as getDateFilter, wrapped in an array that always has exactly one filter.
    List<QFilter> resultFilter = new ArrayList<>(16);
    Date startDate = filterInfo.getDate(startDateProp); // 开始日期
    Date endDate = filterInfo.getDate(endDateProp); // 结束日期
    if (startDate != null) { // 传递一个开始日期,即认为处理此日期过滤
      QFilter filter = new QFilter(prop, ">=", getStartOrEndDate(startDate, Boolean.FALSE));
      filter.and(new QFilter(prop, "<=", getStartOrEndDate(endDate, Boolean.TRUE)));
      resultFilter.add(filter);
      return resultFilter.toArray(new QFilter[resultFilter.size()]);
    }
    return new QFilter[] { QFilter.of("1=1") };
  }

  /**
   * Builds a filter covering the whole calendar month that contains the given Calendar's date,
   * read in the given zone.
   */
  private static QFilter getMidFilter(String prop, ZoneId zone, Calendar midYearAndMonth) {
    // 先把Calendar对象转换成Date对象
    Date midDate = midYearAndMonth.getTime(); // 中间日期
    // 由jdk时间类,转换成高精度时间对象
    Instant instantMid = midDate.toInstant();

    // 1.查询的时候最终拼接的是date
    LocalDateTime localDateTimeMid = LocalDateTime.ofInstant(instantMid, zone);
    LocalDate midLocalDate = localDateTimeMid.toLocalDate(); // 中间日期的localDate
    LocalDate startDayOfMidMonth = midLocalDate.with(TemporalAdjusters.firstDayOfMonth()); // 每月的第一天
    // The first day of the month is turned into an instant at a fixed +08:00 offset and then set
    // to 00:00:00 by getStartOrEndDate.
    QFilter filter = new QFilter(prop, ">=",
        getStartOrEndDate(
            Date.from(startDayOfMidMonth.atStartOfDay().toInstant(ZoneOffset.ofHours(8))),
            Boolean.FALSE));
    LocalDate lastDayOfMidMonth = midLocalDate.with(TemporalAdjusters.lastDayOfMonth()); // 每月的最后一天
    // The upper bound is the month's last day at 23:59:59, so the last day is fully included.
    filter.and(new QFilter(prop, "<=",
        getStartOrEndDate(
            Date.from(lastDayOfMidMonth.atStartOfDay().toInstant(ZoneOffset.ofHours(8))),
            Boolean.TRUE)));
    return filter;
  }

  /**
   * Same month-range filter as getMidFilter, but the month is taken straight from a LocalDate.
   */
  private static QFilter getMidFilterX(String prop, LocalDate midLocalDate) {
    // 1.查询的时候最终拼接的是date
    LocalDate startDayOfMidMonth = midLocalDate.with(TemporalAdjusters.firstDayOfMonth()); // 每月的第一天
    QFilter filter = new QFilter(prop, ">=",
        getStartOrEndDate(
            Date.from(startDayOfMidMonth.atStartOfDay().toInstant(ZoneOffset.ofHours(8))),
            Boolean.FALSE));
    LocalDate lastDayOfMidMonth = midLocalDate.with(TemporalAdjusters.lastDayOfMonth()); // 每月的最后一天
    filter.and(new QFilter(prop, "<=",
        getStartOrEndDate(
            Date.from(lastDayOfMidMonth.atStartOfDay().toInstant(ZoneOffset.ofHours(8))),
            Boolean.TRUE)));
    return filter;
  }

  /**
   * 传入开始日期或者结束日期 转换成精确的时间
   */
  public static Date getStartOrEndDate(Date date, Boolean isEnd) {
    // Calendar.getInstance uses the JVM default time zone, so the hours set below are local
    // wall-clock hours.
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
    // Formatting to whole seconds and parsing back clears the milliseconds, which the Calendar
    // calls leave unchanged; e.g. 10:15:30.250 as a start becomes 00:00:00.000 of the same day.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String dateStr = formatter.format(cal.getTime());
    try {
      Date dateNew = formatter.parse(dateStr);
      return dateNew;
    } catch (ParseException e) {
      // A ParseException is turned into a KDBizException carrying the original message.
      throw new KDBizException(e.getMessage());
    }
  }

  /**
   * 专门处理过程二，最终的结果输出字段
   */
  public static String getResultSelector() {
    // Joins the output column names with commas, in the order the final result columns appear.
    List<String> selectors =
        Arrays.asList("org", "salorg", "customer", "bizoperator", "group", "material", "auxpty",
            "baseunit", "baseqty", "currency", "price", "taxprice", "salamount", "taxsalamount",
            "unitcost", "actualcost", "unitgrossprofit", "salgrossprofit", "localverifyamt",
            "busamount", "amount", "salgrossprofitrate");
    return String.join(",", selectors);
  }

}
