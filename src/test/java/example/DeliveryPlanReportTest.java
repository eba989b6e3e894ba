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

	/** Rows as "billno/rowseq ontime overdue unfinished plan rate", in the report's order. */
	private static List<String> flags(DataSet data) {
		List<String> lines = new ArrayList<>();
		for (Row row : data) {
			lines.add(row.get("billno") + "/" + row.get("rowseq") + " " + row.get("ontimenum") + " " + row.get("overduenum") + " "
					+ row.get("unfinishnum") + " " + row.get("plandeliverynum") + " " + row.get("finnishrate"));
		}
		return lines;
	}

	@Test
	void j10FlagsRatesAndOrder() throws Exception {
		JsonNode in = JSON.readTree(new File("example/data/j10.json"));
		ReportHost.load(in);
		List<DataSet> results = ReportHost.j10(in);
		// sorted by customer, then material: customer 10 (materials 41, 42) before customer 11
		assertEquals(List.of("SO-003/1 0 1 0 1 100.00", "SO-002/1 1 0 0 1 100.00", "SO-001/1 1 0 0 1 100.00",
				"SO-001/2 0 1 0 1 100.00", "SO-001/3 0 0 1 1 0.00"), flags(results.get(0)));
		// without the operator group column both transforms pass the rows unchanged
		List<String> unchanged = flags(results.get(1));
		assertEquals(5, unchanged.size());
		assertEquals("SO-001/1 null null null null null", unchanged.get(0));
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
