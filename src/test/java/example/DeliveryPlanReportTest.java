package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/** J10: the delivery plan transforms applied by the report engine. */
class DeliveryPlanReportTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** Rows as "keys: plan actual ontime overdue unfinished plans rate", in the report's order. */
	private static List<String> flags(DataSet data, String... keys) {
		List<String> lines = new ArrayList<>();
		for (Row row : data) {
			List<String> key = new ArrayList<>();
			for (String k : keys) {
				key.add(String.valueOf(row.get(k)));
			}
			lines.add(String.join("/", key) + ": " + row.get("plantodelivernum") + " " + row.get("actualtodelivernum") + " "
					+ row.get("ontimenum") + " " + row.get("overduenum") + " " + row.get("unfinishnum") + " "
					+ row.get("plandeliverynum") + " " + row.get("finnishrate"));
		}
		return lines;
	}

	@Test
	void j10GroupsFlagsRatesAndOrder() throws Exception {
		JsonNode in = JSON.readTree(new File("example/data/j10.json"));
		ReportHost.load(in);
		List<DataSet> results = ReportHost.j10(in);
		// plan rows flagged one by one, then summed per customer/material/operator/group; the rate from the sums
		assertEquals(List.of("10/41/21/32: 13 3 0 1 1 2 50.00", "10/42/22/31: 4 0 1 0 0 1 100.00",
				"11/41/21/31: 23 19 1 1 1 3 66.67"), flags(results.get(0), "customer", "material", "operator", "operatorgroup"));
		// without the operator group column both transforms pass the rows unchanged
		List<String> unchanged = flags(results.get(1), "billno", "rowseq");
		assertEquals(6, unchanged.size());
		assertEquals("SO-001/1: 10 10 null null null null null", unchanged.get(0));
	}

	/** Runs the J10 report configuration on one order with the given header status and entry. */
	private static Row runOne(String closestatus, String entry) throws Exception {
		ObjectNode in = (ObjectNode) JSON.readTree(new File("example/data/j10.json"));
		in.set("data", JSON.readTree("{\"sm_salorder\": [{\"id\": 1, \"billno\": \"SO-1\", \"closestatus\": \"" + closestatus
				+ "\", \"customer\": {\"id\": 1}, \"operator\": {\"id\": 2}, \"operatorgroup\": {\"id\": 3}, \"billentry\": [" + entry + "]}]}"));
		ReportHost.load(in);
		DataSet data = ReportHost.runReport(new IReportDataHandle() {
		}, new ReportQueryParam(), in.path("reports").get(0), new ArrayList<>());
		return data.next();
	}

	private static String entry(String rowclose, String rowterminate, String plan, String act, int planQty, int actQty) {
		return "{\"id\": 9, \"material\": {\"id\": 4}, \"rowclosestatus\": \"" + rowclose + "\", \"rowterminatestatus\": \"" + rowterminate
				+ "\", \"plandeliverydate\": \"" + plan + "\"" + (act == null ? "" : ", \"actdeliverydate\": \"" + act + "\"")
				+ ", \"plantodelivernum\": " + planQty + ", \"actualtodelivernum\": " + actQty + "}";
	}

	@Test
	void deliveryFlags() throws Exception {
		// a terminated row with nothing delivered and no delivery date counts as on time
		Row terminated = runOne("A", entry("A", "B", "2026-03-10", null, 5, 0));
		assertEquals("1 0 0", terminated.get("ontimenum") + " " + terminated.get("overduenum") + " " + terminated.get("unfinishnum"));
		// a closed order delivered on the planned day is on time, one day later overdue
		assertEquals(1, runOne("B", entry("A", "A", "2026-03-10", "2026-03-10", 5, 2)).getInteger("ontimenum"));
		Row late = runOne("B", entry("A", "A", "2026-03-10", "2026-03-11", 5, 2));
		assertEquals("0 1 0", late.get("ontimenum") + " " + late.get("overduenum") + " " + late.get("unfinishnum"));
		// an open row with its quantity reached but no delivery date has no flag and rate 0
		Row noDate = runOne("A", entry("A", "A", "2026-03-10", null, 5, 5));
		assertEquals("0 0 0 0.00", noDate.get("ontimenum") + " " + noDate.get("overduenum") + " " + noDate.get("unfinishnum") + " "
				+ noDate.get("finnishrate"));
		// a closed order with something delivered and no delivery date: no flag either
		Row closedNoDate = runOne("B", entry("A", "A", "2026-03-10", null, 5, 2));
		assertEquals("0 0 0", closedNoDate.get("ontimenum") + " " + closedNoDate.get("overduenum") + " " + closedNoDate.get("unfinishnum"));
	}
}
