package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sm.report.SalGrossProfitRptXQuery;
import kd.scmc.sm.report.helper.SalGrossProfitRptHelper;
import kd.scmc.sm.report.thread.SalGrossProfitRptTaskRunnable;
import kd.scmc.sm.report.tpl.AbstractSalRptTaskQuery;

/** J1 and J2: the gross profit report, directly and as a background task (with J14's row functions). */
class GrossProfitReportTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** Rows as the given columns separated by blanks, decimals without trailing zeros. */
	static List<String> lines(DataSet data, String... cols) {
		List<String> lines = new ArrayList<>();
		for (Row row : data) {
			List<String> values = new ArrayList<>();
			for (String col : cols) {
				Object v = row.get(col);
				values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
			}
			lines.add(String.join(" ", values));
		}
		return lines;
	}

	static JsonNode input(String file) throws Exception {
		JsonNode in = JSON.readTree(new File(file));
		ReportHost.load(in);
		return in;
	}

	static ReportQueryParam param(JsonNode in, String runFilter) throws Exception {
		ObjectNode run = JSON.createObjectNode();
		run.set("filter", JSON.readTree(runFilter));
		return ReportHost.runParam(in, run);
	}

	@Test
	void j1SumsUnitFiguresAndTotalRow() throws Throwable {
		List<DataSet> results = ReportHost.j1(input("example/data/j1.json"));
		String[] cols = { "material", "baseqty", "salamount", "actualcost", "salgrossprofit", "price", "unitcost",
				"unitgrossprofit", "salgrossprofitrate", "linetype" };
		// verified part only: 6 of entry 10011 (cost 6 x 60 + adjustment 20) and all 4 of entry 10021;
		// with bill 1005, whose receivable adjustment clears entry 10051 (402) and leaves 70 to entry 10052 (401)
		assertEquals(List.of("401 11 1182 680 502 107.4545454545 61.8181818182 45.6363636363 42.4703891709 ",
				"402 2 0 100 -100 0 50 -50 0 ",
				"null 13 1182 780 402 90.9230769231 60 30.9230769231 34.0101522843 总计行"), lines(results.get(0), cols));
		// bill 1005 verified in a foreign currency at 7: entry 10051 (402) for 30 (210 local, 33.9 with tax) on Nov 27,
		// entry 10052 (401) for 20 (140, 22.6) on Nov 28; the adjustment bill of the receivable entry both confirmations
		// came from takes -40 (-280 local, -45.2 with tax): the first is cleared, the second keeps 140 - 70 = 70, with
		// tax (22.6 - 11.3) x 70 / 10 = 79.1 local; 401 also holds 1112 (1256.56 with tax) of bills 1001 and 1002
		assertEquals(List.of("401 1182 1335.66", "402 0 0"),
				lines(results.get(0), "material", "localverifyamt", "taxsalamount").subList(0, 2));
		// with estimates: the unverified 4 of entry 10011 (400), the estimate of entry 10011 deducted by the
		// later verification, the estimate 400 of entry 10012 kept; the bill not audited is left out
		assertEquals(List.of("401 15 1582 920 662 105.4666666667 61.3333333333 44.1333333334 41.8457648546 ",
				"402 7 400 350 50 57.1428571429 50 7.1428571429 12.5 ",
				"null 22 1982 1270 712 90.0909090909 57.7272727273 32.3636363636 35.9233097881 总计行"),
				lines(results.get(1), cols));
		assertEquals(List.of("301 15 1412 400 400", "302 7 570 0 0", "null 22 1982 400 400"),
				lines(results.get(2), "customer", "baseqty", "salamount", "amount", "busamount"));
		DataSet empty = results.get(3);
		assertFalse(empty.copy().iterator().hasNext());
		assertEquals(SalGrossProfitRptHelper.getResultSelector(), String.join(",", empty.getRowMeta().getFieldNames()));
	}

	@Test
	void j2TaskSavesMidResultsAndHistoryReadsThemSummed() throws Throwable {
		List<DataSet> results = ReportHost.j2(input("example/data/j2.json"));
		List<String> tasks = lines(QueryServiceHelper.queryDataSet("t", "sm_reporttask", "id,taskstatus,condition",
				new QFilter[0], null), "taskstatus", "condition");
		assertEquals(2, tasks.size());
		assertTrue(tasks.get(0).startsWith("B bizorg_f=100;invdate_startdate=2026-10-01;invdate_enddate=2026-11-30;"));
		String[] cols = { "material", "baseqty", "salamount", "actualcost", "salgrossprofit", "price", "salgrossprofitrate" };
		// the range over a month also takes the October bill (2 of material 402 at 160, cost 100)
		assertEquals(List.of("401 14 1512 860 652 108 43.1216931217", "402 7 560 350 210 80 37.5"),
				lines(results.get(0), cols));
		assertEquals(List.of("401 14 1512 860 652 108 43.1216931217", "402 5 400 250 150 80 37.5"),
				lines(results.get(1), cols));
	}

	@Test
	void taskRunsInBatchesOfBatchnumAndRecordsFailure() throws Exception {
		JsonNode in = input("example/data/j2.json");
		ReportQueryParam param = param(in, "{\"batchnum\": 1}");
		SalGrossProfitRptXQuery query = new SalGrossProfitRptXQuery();
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject(AbstractSalRptTaskQuery.TASK_ENTITY);
		task.set("id", 77L);
		SalGrossProfitRptTaskRunnable runnable = query.initRunnable(param, task, List.of(1001L, 1002L));
		runnable.run();
		assertEquals("B", task.getString("taskstatus"));
		// one batch per bill: material 401 comes from both bills, so it has two mid rows
		QFilter ofTask = new QFilter("reporttask", "=", 77L);
		assertEquals(List.of("401 10", "401 4", "402 5"), lines(QueryServiceHelper.queryDataSet("t",
				"sm_salprofitmidresult", "material,baseqty", new QFilter[] { ofTask }, "material,baseqty desc"),
				"material", "baseqty"));
		assertEquals(List.of("401 14 1512 108", "402 5 400 80"),
				lines(runnable.buildResult(), "material", "baseqty", "salamount", "price"));

		// a filter without material standard fails in the task: the task keeps the reason
		param.getFilter().getFilterItems().removeIf(item -> item.getPropName().equals("matstandard"));
		query.excuteTask(param, List.of(1001L));
		SCMCThread.awaitAll();
		List<String> failed = lines(QueryServiceHelper.queryDataSet("t", "sm_reporttask", "taskstatus,failreason",
				new QFilter[] { new QFilter("taskstatus", "=", "C") }, null), "taskstatus");
		assertEquals(List.of("C"), failed);
	}

	@Test
	void queryResultTurnsRangesOverAMonthIntoTasks() throws Throwable {
		JsonNode in = input("example/data/j2.json");
		// more than a month: a task, the direct result is empty
		ReportQueryParam longRange = param(in, "{\"invdate_startdate\": \"2026-10-29\"}");
		assertFalse(ReportHost.salProfitQuery(longRange).iterator().hasNext());
		// one month back from the end date exactly: still a direct query
		ReportQueryParam oneMonth = param(in, "{\"invdate_startdate\": \"2026-10-30\"}");
		assertEquals(List.of("401 14", "402 5"), lines(ReportHost.salProfitQuery(oneMonth), "material", "baseqty")
				.stream().filter(l -> !l.startsWith("null")).collect(Collectors.toList()));
		SCMCThread.awaitAll();
		assertEquals(1, lines(QueryServiceHelper.queryDataSet("t", "sm_reporttask", "id", new QFilter[0], null), "id").size());
		// the history of a condition without a finished task is empty
		oneMonth.getCustomParam().put("querymodel", "history");
		assertFalse(ReportHost.salProfitQuery(oneMonth).iterator().hasNext());
	}

	@Test
	void dateFiltersIncludeWholeStartAndEndDays() throws Exception {
		JsonNode in = input("example/data/j1.json");
		FilterInfo filter = param(in, "{\"invdate_startdate\": \"2026-11-05\", \"invdate_enddate\": \"2026-11-20\"}").getFilter();
		QFilter range = SalGrossProfitRptHelper.getDateFilters(filter, "biztime", "invdate_startdate", "invdate_enddate")[0];
		Date end = SalGrossProfitRptHelper.getStartOrEndDate(filter.getDate("invdate_enddate"), Boolean.TRUE);
		assertEquals("23:59:59", new java.text.SimpleDateFormat("HH:mm:ss").format(end));
		assertEquals(List.of("1001", "1002"), lines(QueryServiceHelper.queryDataSet("t", "im_saloutbill", "id",
				new QFilter[] { range }, "id"), "id"));
		// without a start date every row matches
		filter.getFilterItems().removeIf(item -> item.getPropName().equals("invdate_startdate"));
		QFilter all = SalGrossProfitRptHelper.getDateFilter(filter, "biztime", "invdate_startdate", "invdate_enddate");
		assertEquals(5, lines(QueryServiceHelper.queryDataSet("t", "im_saloutbill", "id", new QFilter[] { all }, null), "id").size());
	}
}
