package example;

import static example.GrossProfitReportTest.input;
import static example.GrossProfitReportTest.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import kd.bos.algo.DataSet;

/** J1 and J3 on the rows of their inputs that reach a receivable adjustment, a foreign currency and a kit. */
class GrossProfitBranchTest {

	@Test
	void adjustmentForeignVerificationAndKitSums() throws Throwable {
		String[] cols = { "material", "baseqty", "localverifyamt", "salamount", "taxsalamount", "actualcost" };
		List<DataSet> j1 = ReportHost.j1(input("example/data/j1.json"));
		// bill 1005 verified in a foreign currency at 7: entry 10051 (402) for 30 (210 local, 33.9 with tax) on Nov 27,
		// entry 10052 (401) for 20 (140, 22.6) on Nov 28; the adjustment bill of the receivable entry both confirmations
		// came from takes -40 (-280 local, -45.2 with tax): the first is cleared, the second keeps 140 - 70 = 70, with
		// tax (22.6 - 11.3) x 70 / 10 = 79.1 local; 401 also holds 1112 (1256.56 with tax) of bills 1001 and 1002
		assertEquals(List.of("401 11 1182 1182 1335.66 680", "402 2 0 0 0 100"), lines(j1.get(0), cols).subList(0, 2));

		JsonNode in = input("example/data/j3.json");
		ArrayNode runs = (ArrayNode) in.path("runs");
		while (runs.size() > 1) {
			runs.remove(0);
		}
		// kit sales on: the kit parent 10061 (amount 0, no cost) takes the amounts and costs of its children 10062
		// (300, 339 with tax, cost 120) and 10063 (200, 226, cost 50), which are not shown themselves
		assertEquals(List.of("403 1 0 500 565 170"), lines(ReportHost.j3(in).get(0), cols));
	}
}
