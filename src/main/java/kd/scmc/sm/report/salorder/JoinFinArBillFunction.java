/*
 * Adds receivable and revenue confirmation amounts to sales order rows, one group at a time.
 * reduce first copies each row, filling null decimal columns with zero, and collects the customer,
 * settlement org, bill and entry ids and the earliest audit date. It loads these rows into a local
 * data set and runs two queries filtered by the collected values. One reads financial receivable
 * bill entries and the other reads revenue confirmation bill entries. Each result is summed per
 * core bill and entry and left-joined on the order entry id. The joined rows are then rebuilt in
 * the input column order and emitted.
 */
package kd.scmc.sm.report.salorder;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关联财务应收单与业务收入确认单的金额
 * 
 *
 */
public class JoinFinArBillFunction extends GroupReduceFunction {
	private RowMeta rowMeta;
	//字段与下标对应
	private Map<Integer, Field> indexMap;
	//销售订单指定的显示字段
	private String[] orderShowCols;
	
	/**
	 * @param rowMeta
	 */
	public JoinFinArBillFunction(RowMeta rowMeta, String[] orderShowCols) {
		this.rowMeta = rowMeta;
		this.orderShowCols = orderShowCols;
		Field[] fields = rowMeta.getFields();
		if (indexMap == null){
			indexMap = new HashMap<>(fields.length); 
		}
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			indexMap.putIfAbsent(i, field);
		}
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Set<Long> asstactIds = new HashSet<Long>();
		Set<Long> settleorgIds = new HashSet<Long>();
		Set<Long> billIds = new HashSet<Long>();
		Set<Long> entryIds = new HashSet<Long>();
		// The search starts at the current time, so when no row has an audit date the business
		// date filter begins at today.
		Date auditdateMin = new Date(System.currentTimeMillis());
		Iterator<RowX> iterator = iterable.iterator();
		int size = indexMap.size();
		List<Object[]> list = new ArrayList<Object[]>();
		while (iterator.hasNext()) {
			Object[] objs = new Object[size];
			RowX rowX = iterator.next();
			for (int i = 0; i < size; i++) {
				Object value = rowX.get(i);
				Field field = indexMap.get(i);
				// The field name checks below cast values to Long or Date, so those columns must
				// hold those types; zero ids are left out of the id sets.
				if (value == null && field.getDataType() instanceof BigDecimalType) {
					objs[i] = BigDecimal.ZERO; // 若为数量则给个0的默认值
				} else {
					objs[i] = value;
				}
				if (value != null && "settlecustomer".equals(field.getName()) && (Long) value != 0L) {
					asstactIds.add((Long) value);
				}
				if (value != null && "entrysettleorg".equals(field.getName()) && (Long) value != 0L) {
					settleorgIds.add((Long) value);
				}
				if (value != null && "id".equals(field.getName()) && (Long) value != 0L) {
					billIds.add((Long) value);
				}
				if (value != null && "billentryid".equals(field.getName()) && (Long) value != 0L) {
					entryIds.add((Long) value);
				}
				if (value != null && "auditdate".equals(field.getName()) && ((Date) value).before(auditdateMin)) {
					auditdateMin = (Date) value;
				}
			}
			list.add(objs);
		}
		
		Algo algo = Algo.create("queryFinArData");
		// The input rows are loaded into a local data set so that they can be joined with the
		// query results; try-with-resources closes this set.
		try (DataSet srcData = algo.createDataSet(list.iterator(), rowMeta)) {
			DataSet finish = srcData;
			QFilter defaultArQF = QFilter.of("1=1");
			QFilter idsftr = new QFilter("entry.corebillid", "in", billIds);
			QFilter entryIdsftr = new QFilter("entry.corebillentryid", "in", entryIds);
			QFilter statusftr = new QFilter("billstatus", "=", 'C');
			QFilter settleorgftr = new QFilter("org", "in", settleorgIds);
			QFilter asstactftr = new QFilter("asstact", "in", asstactIds);// 往来户
			QFilter iswrittenoff = new QFilter("iswrittenoff", "=", '0');
			QFilter hadwrittenoff = new QFilter("hadwrittenoff", "=", '0');
			// getDate cuts the earliest audit date to the start of its day, so documents dated
			// earlier the same day still match.
			QFilter auditdate = new QFilter("bizdate", ">=", getDate(auditdateMin));
			QFilter finArQfilter = defaultArQF.and(settleorgftr).and(auditdate).and(asstactftr).and(statusftr)
					.and(iswrittenoff).and(hadwrittenoff).and(idsftr).and(entryIdsftr);
			DataSet finArDataSet = QueryServiceHelper.queryDataSet("queryFinAr", "ar_finarbill",
					"entry.corebillid as corebillid, entry.corebillentryid as corebillentryid, entry.e_issueinvrecamt as issueinvrecamt, entry.e_settledamt as settledamt",
					finArQfilter.toArray(), null);
			// Receivable amounts are summed per bill and entry, so each order entry joins to one
			// row at most and is not duplicated.
			if (finArDataSet.hasNext()) {
				DataSet finArDS = finArDataSet.groupBy(new String[]{"corebillid", "corebillentryid"}).sum("issueinvrecamt")
						.sum("settledamt").finish();
				// The select keeps only the order show columns and the two sums, so input columns
				// outside orderShowCols are left out of the joined set.
				finish = srcData.leftJoin(finArDS).on("billentryid", "corebillentryid")
						.select(orderShowCols, new String[]{"issueinvrecamt", "settledamt"}).finish();
			} else {
				// When no receivable rows match, the two amount columns are added as zero if
				// absent, so the code below can still read them by name.
				if (Arrays.stream(finish.getRowMeta().getFieldNames()).noneMatch(e -> "issueinvrecamt".equals(e))) {
					finish = finish.addField("cast(0 as Decimal)", "issueinvrecamt");
				}
				if (Arrays.stream(finish.getRowMeta().getFieldNames()).noneMatch(e -> "settledamt".equals(e))) {
					finish = finish.addField("cast(0 as Decimal)", "settledamt");
				}
			}

			// left join 业务收入确认单
			QFilter defaultBusQF = QFilter.of("1=1");
			// The revenue query reuses every receivable filter except the id filters, which use
			// the revenue bill's own core bill fields.
			QFilter busIDftr = new QFilter("entry.e_corebillid", "in", billIds);
			QFilter busEntryIDftr = new QFilter("entry.e_corebillentryid", "in", entryIds);
			QFilter finBusQfilter = defaultBusQF.and(settleorgftr).and(auditdate).and(asstactftr).and(statusftr)
					.and(iswrittenoff).and(hadwrittenoff).and(busIDftr).and(busEntryIDftr);
			DataSet finBusDataSet = QueryServiceHelper.queryDataSet("queryFinBus", "ar_revcfmbill",
					"entry.e_corebillid as corebillid, entry.e_corebillentryid as corebillentryid, entry.e_cfmpricetax as confirmamountandtax,entry.e_cfmpricetaxbase as curconfirmamountandtax",
					finBusQfilter.toArray(), null);
			// 确认金额，本币确认金额
			if (finBusDataSet.hasNext()) {
				DataSet finBusDs = finBusDataSet.groupBy(new String[]{"corebillid", "corebillentryid"})
						.sum("confirmamountandtax").sum("curconfirmamountandtax").finish();
				List<String> selList = new ArrayList<String>();
				selList.add("issueinvrecamt");
				selList.add("settledamt");
				// The two receivable amounts are selected again so that they survive this second
				// join.
				selList.addAll(Arrays.asList(orderShowCols));
				finish = finish.leftJoin(finBusDs).on("billentryid", "corebillentryid")
						.select(selList.toArray(new String[0]),
								new String[]{"confirmamountandtax", "curconfirmamountandtax"})
						.finish();

			} else {
				if (Arrays.stream(finish.getRowMeta().getFieldNames())
						.noneMatch(e -> "confirmamountandtax".equals(e))) {
					finish = finish.addField("cast(0 as Decimal)", "confirmamountandtax");
				}
				if (Arrays.stream(finish.getRowMeta().getFieldNames())
						.noneMatch(e -> "curconfirmamountandtax".equals(e))) {
					finish = finish.addField("cast(0 as Decimal)", "curconfirmamountandtax");
				}
			}
			
			// Rows are rebuilt by field name in the input order, so the joined amounts reach the
			// output only under column names that exist in the input metadata. Null decimals
			// become zero again, which covers entries with no matching document.
			while (finish.hasNext()) {
				Row next = finish.next();
				Object[] objs = new Object[size];
				for (int i = 0; i < size; i++) {
					Field field = indexMap.get(i);
					Object value = next.get(field.getName()); 	
					if (value == null && field.getDataType() instanceof BigDecimalType) {
						objs[i] = BigDecimal.ZERO; // 若为数量则给个0的默认值
					} else {
						objs[i] = value;
					}
				}
				collector.collect(new RowX(objs));
			}
			// The query data sets and the final set are closed here.
			finArDataSet.close();
			finBusDataSet.close();
			finish.close();
			list = null;
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
	/**
	 * 格式化时间使用
	 */
	private static Date getDate(Date date) {
		// A time such as 15:30 on a day is formatted to the day text and parsed back as 00:00 of
		// that day in the default time zone.
		DateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = dateFormate.format(date);
		Date targetDate = null;
		try {
			targetDate = dateFormate.parse(dateStr);
		} catch (ParseException e) {
			throw new KDBizException(e.getMessage());
		}
		return targetDate;
	}

}
