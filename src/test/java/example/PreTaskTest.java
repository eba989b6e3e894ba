package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.sm.helper.SmDbParamServiceHelper;
import kd.scmc.sm.report.salgrossprofit.SalProfitPreTask;

/** J5: the pre-task run on example/data/j5.json (tasks PT001 salorg 101, treat day 16; PT002 settleorg 201, treat day 31). */
class PreTaskTest {

	private static final List<String> SALORG_DIMS = List.of("50001 2026-11-01..2026-11-30", "50002 2026-04-01..2026-04-30",
			"50003 2026-08-01..2026-08-31");

	@AfterEach
	void clear() {
		TimeServiceHelper.setToday(null);
		AppCache.get("salprofit").clear();
	}

	static void input(String today) throws Exception {
		ReportHost.load(new ObjectMapper().readTree(new File("example/data/j5.json")));
		TimeServiceHelper.setToday(LocalDate.parse(today));
	}

	static void run(Object... arg) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < arg.length; i += 2) {
			map.put((String) arg[i], arg[i + 1]);
		}
		new SalProfitPreTask().execute(RequestContext.get(), map);
	}

	/** The dims of an org dimension in store order: old ones by id, saved ones as "new". */
	static List<String> dims(String orgdimension) {
		return DataStore.rows("sm_profitdatadim").stream().filter(d -> orgdimension.equals(d.get("orgdimension")))
				.map(d -> ((Number) d.get("id")).longValue() > 9_000_000_000L ? "new " + period(d) : d.get("id") + " " + period(d))
				.collect(Collectors.toList());
	}

	static String period(Map<String, Object> dim) {
		return ReportHost.j5Text(dim.get("startdate")) + ".." + ReportHost.j5Text(dim.get("enddate"));
	}

	static List<String> flows(String orgdimension, String start, String... cols) {
		Object dimId = DataStore.rows("sm_profitdatadim").stream()
				.filter(d -> orgdimension.equals(d.get("orgdimension")) && period(d).startsWith(start)).findFirst().get().get("id");
		return DataStore.rows("sm_profitdimflow").stream().filter(f -> dimId.equals(f.get("datadimension")))
				.map(f -> List.of(cols).stream().map(c -> ReportHost.j5Text(f.get(c))).collect(Collectors.joining(" ")))
				.collect(Collectors.toList());
	}

	@Test
	void manualRunReplacesMonthsAndSavesSummedFlows() throws Exception {
		input("2026-12-16");
		run("manual", "1", "monthback", "2", "monthkeep", "6");
		// November replaced, April past the kept six months deleted, August kept
		assertEquals(List.of("50003 2026-08-01..2026-08-31", "new 2026-11-01..2026-11-30", "new 2026-10-01..2026-10-31"), dims("salorg"));
		assertEquals(List.of("new 2026-11-01..2026-11-30", "new 2026-10-01..2026-10-31"), dims("settleorg"));
		assertEquals(List.of(60004L), DataStore.rows("sm_profitdimflow").stream().map(f -> f.get("id"))
				.filter(id -> (Long) id < 9_000_000_000L).collect(Collectors.toList()));
		// bills 1001 and 1002 of org 101: entry 100101 verified in full (its estimate deducted), 100102 estimated,
		// cost adjusted by 6; not audited, scheme 2401, September and logistics entries left out
		String[] cols = {"opdate", "material", "baseqty", "amount", "verbaseqty", "busqty", "salamount", "taxsalamount", "actualcost",
				"salgrossprofit", "localverifyamt", "busamount"};
		assertEquals(List.of("2026-12-16 4001 14 80 10 0 280 316.4 174 106 200 0", "2026-12-16 4002 5 0 0 5 250 282.5 150 100 0 250"),
				flows("salorg", "2026-11", cols));
		// by settlement org 201 October also holds bill 1004 of sales org 102; cost 78 less a difference of 3
		assertEquals(List.of("101 4001 6 150 75 75", "102 4002 3 120 90 30"),
				flows("settleorg", "2026-10", "salorg", "material", "baseqty", "salamount", "actualcost", "salgrossprofit"));
		assertNull(ReportHost.j5Lock());
	}

	@Test
	void formCancelFlagReachesTheRun() throws Exception {
		input("2026-12-16");
		run("manual", "1", "monthback", "2", "cancelcostadjust", "true");
		// as the form hands it on: entry 100101's cost adjustment of 6 is left out (174 with it)
		assertEquals(List.of("4001 168 112", "4002 150 100"), flows("salorg", "2026-11", "material", "actualcost", "salgrossprofit"));
	}

	@Test
	void heldLockKitSalesAndOneTaskNumber() throws Exception {
		input("2026-12-16");
		AppCache.get("salprofit").put("ispretasking", "1", 3600);
		run("manual", "1", "monthback", "2");
		assertEquals(SALORG_DIMS, dims("salorg"));
		assertEquals("1", ReportHost.j5Lock());

		AppCache.get("salprofit").clear();
		SmDbParamServiceHelper.saveParam("kitsales", "true");
		run("manual", "1", "monthback", "2");
		assertEquals(SALORG_DIMS, dims("salorg"));
		assertNull(ReportHost.j5Lock());

		SmDbParamServiceHelper.saveParam("kitsales", "false");
		run("manual", "1", "monthback", "2", "pretask", "PT002");
		assertEquals(SALORG_DIMS, dims("salorg"));
		assertEquals(List.of("new 2026-11-01..2026-11-30", "new 2026-10-01..2026-10-31"), dims("settleorg"));
	}

	/** The numbers of the tasks a scheduled run (no manual) takes on that day, the tasks' treat dates given. */
	static List<String> tasksRun(String today, String pt001, String pt002) throws Exception {
		input(today);
		for (Map<String, Object> task : DataStore.rows("sm_salprofitpretask")) {
			LocalDate treat = LocalDate.parse("PT001".equals(task.get("number")) ? pt001 : pt002);
			task.put("treatdatadate", Date.from(treat.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		}
		run("monthback", "1");
		return DataStore.rows("sm_salprofitpretask").stream().filter(t -> dims((String) t.get("orgdimension")).stream()
				.anyMatch(d -> d.startsWith("new"))).map(t -> (String) t.get("number")).collect(Collectors.toList());
	}

	@Test
	void scheduledRunTakesTasksWhoseTreatDayIsToday() throws Exception {
		assertEquals(List.of("PT001"), tasksRun("2026-12-16", "2026-01-16", "2026-05-31"));
		// a treat day past the end of today's month runs on its last day only
		assertEquals(List.of("PT002"), tasksRun("2026-06-30", "2026-01-16", "2026-05-31"));
		assertEquals(List.of(), tasksRun("2026-06-29", "2026-01-16", "2026-05-31"));
		// a day 30 taken from a shorter month is day 30, not the month end
		assertEquals(List.of(), tasksRun("2026-05-31", "2026-04-30", "2026-01-15"));
	}

	@Test
	void monthWindowsAndKeptMonths() throws Exception {
		input("2027-01-31");
		DataStore.load(new ObjectMapper().readTree("{\"sm_profitdatadim\": [{\"id\": 50005, \"orgdimension\": \"salorg\", "
				+ "\"org\": {\"id\": 101}, \"startdate\": \"2026-10-01\", \"enddate\": \"2026-10-15\"}]}"));
		// a monthback that is not text keeps 3; monthkeep 2 is raised to 3, so the part of October is kept
		run("manual", "1", "monthback", 1, "monthkeep", "2");
		assertEquals(List.of("50005 2026-10-01..2026-10-15", "new 2026-12-01..2026-12-31", "new 2026-11-01..2026-11-30",
				"new 2026-10-01..2026-10-31"), dims("salorg"));

		input("2026-12-16");
		run("manual", "1", "monthback", "0", "monthkeep", "1");
		assertEquals(SALORG_DIMS, dims("salorg"));
	}
}
