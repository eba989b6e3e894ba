/*
 * Checks the rules behind the form jobs: when the gross profit query is refused and with which
 * tip, including the period limits in months or years. It also covers when the pretask setting
 * shows and the pretask check box is enabled, how the pretask operation asks before running and
 * refuses while locked, and how the sales-order bill status enables the close and row status
 * fields. It uses the helpers of FormJobsTest, and clears the "salprofit" cache after each test
 * because one test puts the pretask lock there.
 */
package example;

import static example.FormJobsTest.grossProfitForm;
import static example.FormJobsTest.input;
import static example.FormJobsTest.lastMessage;
import static example.FormJobsTest.newRows;
import static example.FormJobsTest.query;
import static example.FormJobsTest.salOrderForm;
import static example.FormJobsTest.set;
import static example.FormJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.cache.AppCache;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.DataStore;
import kd.scmc.sm.helper.SmDbParamServiceHelper;

/** The rules the form jobs rest on: refusals of the query, pre-task enabling and operation, bill status enabling. */
class FormRulesTest {

	@AfterEach
	void clear() {
		// Removes the lock key put by preTaskOperationAsksAndLocks.
		AppCache.get("salprofit").clear();
	}

	/** Queries the gross profit form with a period limit and a range; the tip when refused, "ok" when it passes. */
	static String period(FormView view, int limit, String start, String end) throws Exception {
		set(view, "{\"periodlimit\": " + limit + ", \"invdate_startdate\": \"" + start + "\", \"invdate_enddate\": \"" + end + "\"}");
		// A refused query returns null and leaves its tip as the last message.
		return query(view) == null ? lastMessage(view) : "ok";
	}

	@Test
	void queryRefusalsAndPeriodLimits() throws Exception {
		FormView view = grossProfitForm(input("j6"));
		String months = "销售出库单日期范围不允许超过3个月。";
		String years = "销售出库单日期范围不允许超过2年。";
		// Limit 3 checks months: the range on the three-month boundary passes and one day more is
		// refused; limit 0 applies the same boundary check in years.
		assertEquals("ok", period(view, 3, "2026-08-30", "2026-11-30"));
		assertEquals(months, period(view, 3, "2026-08-29", "2026-11-30"));
		assertEquals("ok", period(view, 0, "2024-11-30", "2026-11-30"));
		assertEquals(years, period(view, 0, "2024-11-29", "2026-11-30"));
		set(view, "{\"entrysettleorg_f\": []}");
		// An empty settlement org is refused with its own tip even when the range is valid.
		assertEquals("请选择核算组织。", period(view, 3, "2026-10-01", "2026-11-30"));
		set(view, "{\"entrysettleorg_f\": [201], \"invdate_enddate\": null}");
		// Either missing end of the range gives the same tip.
		assertNull(query(view));
		assertEquals("请选择销售出库单日期范围。", lastMessage(view));
		set(view, "{\"entrysettleorg_f\": [201], \"invdate_startdate\": null}");
		assertNull(query(view));
		assertEquals("请选择销售出库单日期范围。", lastMessage(view));
		set(view, "{\"matstandard\": null}");
		// A missing material group standard is refused too.
		assertEquals("请选择物料分类标准。", period(view, 3, "2026-10-01", "2026-11-30"));
		// with no preset standard the form opens with none chosen
		JsonNode in = input("j6");
		// Reloading the input first, then marking every standard as not preset, leaves a new form
		// with no default.
		DataStore.rows("bd_materialgroupstandard").forEach(r -> r.put("ispreset", false));
		assertNull(value(grossProfitForm(in), "matstandard"));
	}

	@Test
	void preTaskEnabling() throws Exception {
		JsonNode in = input("j6");
		SmDbParamServiceHelper.saveParam("enblesalprofitpretask", "TRUE");
		// "TRUE" in capitals does not show the setting while "true" does, so the comparison is
		// case-sensitive.
		assertFalse(grossProfitForm(in).visible.get("pretasksetting"));
		SmDbParamServiceHelper.saveParam("enblesalprofitpretask", "true");
		FormView view = grossProfitForm(in);
		assertTrue(view.visible.get("pretasksetting"));
		assertTrue(view.enabled.get("ispretask"));
		set(view, "{\"ispretask\": true, \"entrysettleorg_f\": [201, 101]}");
		// Two settlement orgs disable the box and also reset its value to false.
		assertFalse(view.enabled.get("ispretask"));
		assertEquals(false, value(view, "ispretask"));
		set(view, "{\"entrysettleorg_f\": [201], \"radiogroup\": \"2\"}");
		assertTrue(view.enabled.get("ispretask"));
		set(view, "{\"bizorg_f\": [101, 102]}");
		// Two sales orgs disable it under radiogroup 2 but not under 1; an AR end date or
		// isinclude false disables it as well.
		assertFalse(view.enabled.get("ispretask"));
		set(view, "{\"radiogroup\": \"1\"}");
		assertTrue(view.enabled.get("ispretask"));
		set(view, "{\"ardate_enddate\": \"2026-11-30\"}");
		assertFalse(view.enabled.get("ispretask"));
		set(view, "{\"ardate_enddate\": null}");
		assertTrue(view.enabled.get("ispretask"));
		set(view, "{\"isinclude\": false}");
		assertFalse(view.enabled.get("ispretask"));
	}

	@Test
	void preTaskOperationAsksAndLocks() throws Exception {
		FormView view = grossProfitForm(input("j6"));
		view.invokeOperation("pretask");
		// Cancelling the confirmation writes no rows and clears the page-cache entry.
		ReportHost.confirm(view, MessageBoxResult.Cancel);
		SCMCThread.awaitAll();
		assertEquals(0, newRows("sm_profitdatadim"));
		assertNull(view.getPageCache().get("pretask"));

		AppCache.get("salprofit").put("ispretasking", "1", 3600);
		view.invokeOperation("pretask");
		// With the lock present the operation only shows the tip; the confirmation count stays at
		// the one from before.
		assertEquals("正在执行中，请勿重复执行！", lastMessage(view));
		assertEquals(1, view.confirms.size());
	}

	@Test
	void billStatusEnabling() throws Exception {
		FormView view = salOrderForm(input("j9"));
		// Bill status A leaves both status fields enabled.
		assertEquals("A", value(view, "billstatusfield"));
		assertTrue(view.enabled.get("closestatusfield"));
		assertTrue(view.enabled.get("rowstatusfield"));
		set(view, "{\"billstatusfield\": \"C\", \"closestatusfield\": \"B\", \"rowstatusfield\": \"B\"}");
		assertTrue(view.enabled.get("closestatusfield"));
		set(view, "{\"billstatusfield\": \"B\"}");
		// Status B resets both fields to A and disables them; switching back to C enables them
		// again without clearing the start date.
		assertEquals("A", value(view, "closestatusfield"));
		assertEquals("A", value(view, "rowstatusfield"));
		assertFalse(view.enabled.get("closestatusfield"));
		assertFalse(view.enabled.get("rowstatusfield"));
		set(view, "{\"billstatusfield\": \"C\"}");
		assertTrue(view.enabled.get("rowstatusfield"));
		assertNotNull(value(view, "startdate"));
	}
}
