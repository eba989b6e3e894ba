/*
 * Drives the form plugins of jobs J6, J7, J9, J11 and J13 through the example `ReportHost`, each
 * test starting from a JSON input file loaded into the store. Tests open forms, set field values
 * as JSON, and check model values, enabled and visible flags, shown forms, messages and stored
 * rows. The static helpers are shared with FormRulesTest. The after-each hook resets the fixed
 * today and the "salprofit" cache, so state set by one test does not reach the next.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.sm.report.helper.SalRankRptHelper;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitRptXSPlugin;
import kd.scmc.sm.report.salgrossprofit.SalProfitPreTaskFormPlugin;
import kd.scmc.sm.report.salgrossprofit.SalProfitPreTaskListPlugin;
import kd.scmc.sm.report.salorder.SalOrderBillReportPlugin;

/** The form jobs J6, J7, J9, J11, J13 through the example's form host on their input files. */
class FormJobsTest {

	/**
	 * Runs after every test: j6 fixes today, and the pretask tests put the "ispretasking" key in
	 * this cache.
	 */
	@AfterEach
	void clear() {
		TimeServiceHelper.setToday(null);
		AppCache.get("salprofit").clear();
	}

	/**
	 * The path is relative to the working directory; the data is loaded before the tree is
	 * returned, so forms opened afterwards see it.
	 */
	static JsonNode input(String job) throws Exception {
		JsonNode in = new ObjectMapper().readTree(new File("example/data/" + job + ".json"));
		ReportHost.load(in);
		return in;
	}

	static FormView grossProfitForm(JsonNode in) {
		return ReportHost.openForm(new SalGrossProfitRptXSPlugin(), ReportHost.reportParam("sm_salgrossprofitrptx", in));
	}

	static FormView salOrderForm(JsonNode in) {
		return ReportHost.openForm(new SalOrderBillReportPlugin(), ReportHost.reportParam("sm_salorderbillrpt_new", in));
	}

	/**
	 * Model values pass through ReportHost.shown, and assertions compare its output, such as
	 * List.of(201L).
	 */
	static Object value(FormView view, String key) {
		return ReportHost.shown(view.getModel().getValue(key));
	}

	static void set(FormView view, String json) throws Exception {
		ReportHost.setValues(view, new ObjectMapper().readTree(json));
	}

	static ReportQueryParam query(FormView view) {
		return ReportHost.query(view, (AbstractReportFormPlugin) view.getPlugin());
	}

	static String lastMessage(FormView view) {
		// Throws when no message has been shown, since the index would be -1.
		return view.messages.get(view.messages.size() - 1);
	}

	static long newRows(String entity) {
		// Counts only rows whose id exceeds 9_000_000_000; rows with smaller ids are not counted.
		return DataStore.rows(entity).stream().filter(r -> ((Number) r.get("id")).longValue() > 9_000_000_000L).count();
	}

	@Test
	void j6GrossProfitForm() throws Exception {
		JsonNode in = input("j6");
		// A fixed today makes date-based defaults repeatable.
		TimeServiceHelper.setToday(java.time.LocalDate.parse("2026-12-16"));
		int removed = BusinessDataServiceHelper.removedCaches().size();
		FormView view = grossProfitForm(in);
		// Opening the form leaves six config rows; a second opening removes no further cache
		// entry, so the removal happens once.
		assertEquals(6, DataStore.rows("scmc_report_conf").size());
		assertEquals(removed + 1, BusinessDataServiceHelper.removedCaches().size());
		view = grossProfitForm(in);
		assertEquals(removed + 1, BusinessDataServiceHelper.removedCaches().size());
		assertTrue(view.visible.get("pretask"));
		assertEquals(List.of(201L), value(view, "entrysettleorg_f"));
		assertEquals(List.of(101L), value(view, "bizorg_f"));
		assertEquals(1L, value(view, "matstandard"));
		assertEquals("currency,baseunit", value(view, "showkeycols"));

		set(view, "{\"material_f\": [4002], \"customer_f\": [3002]}");
		set(view, "{\"entrysettleorg_f\": [201, 101]}");
		// Choosing two settlement orgs clears the material and customer already chosen and
		// disables ispretask.
		assertEquals(List.of(), value(view, "material_f"));
		assertEquals(List.of(), value(view, "customer_f"));
		assertFalse(view.enabled.get("ispretask"));
		set(view, "{\"entrysettleorg_f\": []}");
		// With no settlement org the material selector is not opened and the tip is shown instead.
		assertNull(ReportHost.f7(view, "material_f"));
		assertEquals("请选择核算组织。", lastMessage(view));
		set(view, "{\"entrysettleorg_f\": [201]}");
		// With one org the selector carries it as the text "201".
		assertEquals("201", ReportHost.f7(view, "material_f").getCustomParam("useOrg"));

		set(view, "{\"invdate_startdate\": \"2026-09-01\", \"invdate_enddate\": \"2026-11-30\"}");
		Map<String, Object> custom = query(view).getCustomParam();
		// batchnum is the text "500" while splitdays is the integer 30, so the types are asserted
		// as well.
		assertEquals("500", custom.get("batchnum"));
		assertEquals(30, custom.get("splitdays"));
		assertEquals("history", custom.get("querymodel"));
		assertEquals("true", custom.get("cancelcostadjust"));
		assertEquals(Boolean.TRUE, custom.get("showtotalqty"));
		assertTrue(custom.get("pagefilter") instanceof FilterInfo);

		view.invokeOperation("pretask");
		// The operation only asks; nothing is written until Yes is confirmed.
		assertEquals(0, newRows("sm_profitdatadim"));
		ReportHost.confirm(view, MessageBoxResult.Yes);
		// Waits for the background task so its rows can be counted.
		SCMCThread.awaitAll();
		assertTrue(newRows("sm_profitdatadim") > 0);
		// The "pretask" page-cache entry is gone once the task has run.
		assertNull(view.getPageCache().get("pretask"));
		view.invokeOperation("pretasksetting");
		ListShowParameter list = (ListShowParameter) view.shownForms.get(view.shownForms.size() - 1);
		assertEquals("sm_salprofitpretask", list.getBillFormId());
		// The list page id is the form id followed by ":9".
		assertEquals("sm_salprofitpretask:9", list.getPageId());
	}

	@Test
	void j7PreTaskFormAndList() throws Exception {
		input("j7");
		FormShowParameter param = new FormShowParameter();
		param.setFormId("sm_salprofitpretask");
		FormView form = ReportHost.openForm(new SalProfitPreTaskFormPlugin(), param);
		ListShowParameter selector = ReportHost.f7(form, "org");
		// Default org selector parameters; after orgdimension becomes settleorg both switch to
		// "10".
		assertEquals("03", selector.getCustomParam("orgFuncId"));
		assertEquals("02", selector.getCustomParam("orgViewSchemeNumber"));
		set(form, "{\"orgdimension\": \"settleorg\"}");
		selector = ReportHost.f7(form, "org");
		assertEquals("10", selector.getCustomParam("orgFuncId"));
		assertEquals("10", selector.getCustomParam("orgViewSchemeNumber"));

		ListShowParameter listParam = new ListShowParameter();
		listParam.setBillFormId("sm_salprofitpretask");
		FormView list = ReportHost.openForm(new SalProfitPreTaskListPlugin(), listParam);
		// Simulates a running pretask; unlock must remove the key.
		AppCache.get("salprofit").put("ispretasking", "1", 3600);
		list.invokeOperation("unlock");
		assertNull(AppCache.get("salprofit").get("ispretasking", String.class));
		list.invokeOperation("showdimperiod");
		// showdimperiod opens the dimension list as the first shown form.
		ListShowParameter shown = (ListShowParameter) list.shownForms.get(0);
		assertEquals("sm_profitdatadim", shown.getBillFormId());
		assertEquals("sm_profitdatadim:9", shown.getPageId());
	}

	@Test
	void j9SalOrderForm() throws Exception {
		JsonNode in = input("j9");
		// Opening twice leaves the sm_param key at "1".
		salOrderForm(in);
		FormView view = salOrderForm(in);
		assertEquals("1", DataStore.rows("sm_param").stream().filter(p -> "updateSalOrderBillReport2026Q2".equals(p.get("key")))
				.findFirst().get().get("value"));
		assertEquals(List.of(102L), value(view, "head_org"));
		assertEquals(11L, value(view, "billtypefield"));
		assertNotNull(value(view, "startdate"));
		// The operator field starts disabled.
		assertFalse(view.enabled.get("bizoperatorfield"));

		set(view, "{\"materialfield\": [4001], \"bizoperatorgroupfield\": [701]}");
		ListShowParameter selector = ReportHost.f7(view, "head_org");
		// The org selector offers 101 and 102; closing it with 101 sets head_org, clears the
		// chosen material and leaves ischange at "0".
		assertEquals(List.of(101L, 102L), new ArrayList<>((List<?>) selector.getListFilterParameter().getFilter().getValue()));
		ReportHost.closed(selector.getCloseCallBack(), view, 101L);
		assertEquals(List.of(101L), value(view, "head_org"));
		assertEquals(List.of(), value(view, "materialfield"));
		assertEquals("0", view.getPageCache().get("ischange"));

		set(view, "{\"head_org\": [], \"startdate\": null, \"enddate\": null}");
		// A refused query returns null and shows both tips, org first and then date.
		assertNull(query(view));
		assertEquals(List.of("请选择销售组织。", "请选择日期。"), view.messages.subList(view.messages.size() - 2, view.messages.size()));
		set(view, "{\"head_org\": [101], \"startdate\": \"2026-12-01\", \"enddate\": \"2026-12-31\", \"billstatusfield\": \"C\"}");
		Map<String, Object> custom = query(view).getCustomParam();
		assertEquals(List.of(101L), ReportHost.shown(custom.get("head_org")));
		assertEquals("C", custom.get("billstatusfield"));
		// The bill type default travels into the query's custom parameters.
		assertEquals(11L, ReportHost.shown(custom.get("billtypefield")));

		ReportList list = (ReportList) view.getControl("reportlistap");
		// Rows added straight to the report model; SO-003 exists in the data, SO-404 does not.
		list.getReportModel().getRows().add(Map.of("billno", "SO-003"));
		list.getReportModel().getRows().add(Map.of("billno", "SO-404"));
		ReportHost.hyperlink(view, "billno", 0);
		BillShowParameter bill = (BillShowParameter) view.shownForms.get(view.shownForms.size() - 1);
		// The link opens bill 1003 read-only; the unknown number yields the not-found message.
		assertEquals(1003L, bill.getPkId());
		assertEquals(OperationStatus.VIEW, bill.getStatus());
		ReportHost.hyperlink(view, "billno", 1);
		assertEquals("数据不存在或已被删除。", lastMessage(view));
	}

	@Test
	void j11ConfigUpgrades() throws Exception {
		ReportHost.j11(input("j11"));
		List<Object> fields = new ArrayList<>();
		DataStore.rows("scmc_report_conf").forEach(r -> fields.add(r.get("newfield")));
		// The upgrade leaves nine config rows with these new fields, in this order.
		assertEquals(List.of("biztime", "exchangerate", "amountandtax", "taxrate", "inventryseq", "cprofitcenter", "profitcenter",
				"prerecamt", "recamt"), fields);
		Map<String, Object> biztime = DataStore.rows("scmc_report_conf").get(0);
		assertEquals("业务时间", biztime.get("caption"));
		Map<String, Object> profitcenter = DataStore.rows("scmc_report_conf").get(6);
		// Row 6 carries the org name and the field it is placed after.
		assertEquals("销售组织", profitcenter.get("datasegorgname"));
		assertEquals("remark", profitcenter.get("afterfield"));
	}

	@Test
	void j13SalRankHelpers() throws Exception {
		JsonNode in = input("j13");
		FormShowParameter param = new FormShowParameter();
		param.setFormId("sm_salrankrpt");
		FormView view = new FormView(param);
		ReportHost.setValues(view, in.path("filter"));
		// Filters are built from the j13 filter values and run against sm_salorder with the
		// helper's selector.
		QFilter[] filters = SalRankRptHelper.getFilters(ReportHost.filterOf(view)).toArray(new QFilter[0]);
		List<String> rows = new ArrayList<>();
		try (DataSet data = QueryServiceHelper.queryDataSet("test", "sm_salorder", SalRankRptHelper.getSelectField(), filters, null)) {
			for (Row row : data) {
				rows.add(row.get("material") + " " + row.get("qty") + " " + row.get("materialamount"));
			}
		}
		assertEquals(List.of("4001 2 226.0", "4002 1 56.5"), rows);

		List<Object> hidden = new ArrayList<>();
		SalRankRptHelper.setHiddenColsForRpt(ReportHost.columns(in.path("columns")), List.of("qty", "cost", "rank"))
				.forEach(c -> hidden.add(c.getFieldKey()));
		// Only the listed column keys come back, in the order given.
		assertEquals(List.of("qty", "cost", "rank"), hidden);

		List<Long> byUser = SalRankRptHelper.getOperatorGroupByUser(9L);
		List<Long> byOrg = SalRankRptHelper.getOperatorGroupByOrg(101L);
		assertEquals(List.of(701L, 702L), byUser);
		assertEquals(List.of(701L, 704L), byOrg);
		// Org and user groups intersect to 701; a null org list yields the user list, an empty
		// user list yields null.
		assertEquals(List.of(701L), SalRankRptHelper.getValidOperatorGroup(byOrg, byUser));
		assertEquals(byUser, SalRankRptHelper.getValidOperatorGroup(null, byUser));
		assertNull(SalRankRptHelper.getValidOperatorGroup(byOrg, List.of()));
		// A user with no operator group gets null, not an empty list.
		assertNull(SalRankRptHelper.getOperatorGroupByUser(7L));
	}
}
