package example;

import static example.GrossProfitReportTest.input;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.DataStore;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.FsSplitListener;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitHandle;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitRptXSPlugin;

/** J3 and J4: the X gross profit report through its form's query and the report engine. */
class SalGrossProfitReportTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** Rows as "material baseqty salamount actualcost salgrossprofit", with the line type of sum rows. */
	private static List<String> rows(DataSet data) {
		List<String> lines = new ArrayList<>();
		for (Row row : data) {
			StringBuilder line = new StringBuilder(String.valueOf(row.get("material")));
			for (String field : new String[] { "baseqty", "salamount", "actualcost", "salgrossprofit" }) {
				line.append(' ').append(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
			}
			lines.add(line + (row.get("material") == null ? " " + row.get("linetype") + " rate " + row.get("salgrossprofitrate") : ""));
		}
		return lines;
	}

	@Test
	void j3FromBills() throws Exception {
		JsonNode in = input("example/data/j3.json");
		((ArrayNode) in.path("runs")).add(JSON.readTree("{\"params\": {\"kitsales\": \"true\"}, \"form\": {\"isinclude\": false}}"));
		((ArrayNode) in.path("runs")).add(JSON.readTree("{\"form\": {\"bizorg_f\": []}}"));
		List<DataSet> results = ReportHost.j3(in);
		// verified part only (CommonLogicY): 6 of 10 units of material 401 verified at 612 plus bill 1002
		assertEquals(List.of("401 10 1112 620 492", "402 0 0 0 0"), rows(results.get(0)));
		// with the unverified part (DeductLogicY) and the sum row, whose rate is recomputed from its sums
		assertEquals(List.of("401 14 1512 860 652", "402 5 400 250 150", "null 19 1912 1110 802 total rate 41.9456066946"),
				rows(results.get(1)));
		// kit sales on: material group transform and searchTotolProfit give the same figures
		assertEquals(List.of("401 14 1512 860 652", "402 5 400 250 150"), rows(results.get(2)));
		// kit sales on: the kit parent 10061 (amount 0, no cost) takes the amounts and costs of its children 10062
		// (300, 339 with tax, cost 120) and 10063 (200, 226, cost 50), which are not shown themselves
		assertEquals(List.of("403 1 0 500 565 170"), GrossProfitReportTest.lines(results.get(3), "material", "baseqty",
				"localverifyamt", "salamount", "taxsalamount", "actualcost"));
		// kit sales on with isinclude=false: the cost of the verified part comes from SalGrossProfitCalcCostFunction
		assertEquals(List.of("401 10 1112 620 492", "402 0 0 0 0"), rows(results.get(4)));
		// no sales org: the form refuses the query and no report runs
		assertNull(results.get(5));
	}

	@Test
	void shownColumns() throws Exception {
		JsonNode in = input("example/data/j3.json");
		List<AbstractReportColumn> columns = new ArrayList<>();
		ReportHost.runReport(new SalGrossProfitHandle(),
				ReportHost.reportQuery(new SalGrossProfitRptXSPlugin(), "sm_salgrossprofitrptx", in), in.path("report"), columns);
		List<String> shown = new ArrayList<>();
		for (AbstractReportColumn col : columns) {
			ReportColumn column = (ReportColumn) col;
			shown.add(column.getFieldKey() + (column.isHide() ? " hidden" : ""));
		}
		// inventryid removed, linetype removed without showtotalqty, verification amounts hidden
		assertEquals(List.of("org", "currency", "baseunit", "material", "material_ref_name", "material_ref_modelnum", "baseqty", "price",
				"taxprice", "salamount", "taxsalamount", "unitcost", "actualcost", "unitgrossprofit", "salgrossprofit", "salgrossprofitrate",
				"amount hidden", "busamount hidden", "localverifyamt hidden"), shown);
		assertEquals("物料名称", columns.get(4).getCaption().toString());
	}

	@Test
	void j4WithPreTaskData() throws Exception {
		JsonNode in = input("example/data/j4.json");
		List<DataSet> results = ReportHost.j3(in);
		// stored Nov 1-15 rows (dims 71, 72) plus bill 1002 of Nov 20; dim 73 lies outside the dates
		assertEquals(List.of("401 14 1500 840 660", "402 5 400 250 150"), rows(results.get(0)));
		// isinclude=false resets the stored rows to their verified part
		assertEquals(List.of("401 10 1112 840 272", "402 0 0 250 -250"), rows(results.get(1)));
		// fully covered range: no bill read, stored rows only
		assertEquals(List.of("401 10 1000 600 400", "402 5 400 250 150"), rows(results.get(2)));
	}

	/** Runs modifyBlocks for January 2026 on the given stored ranges ("start end" pairs) and selected sales orgs. */
	private static ReportDataCtx blocks(String orgs, String... ranges) throws Exception {
		return orgBlocks("salorg", "\"radiogroup\": \"0\", \"bizorg_f\": " + orgs, ranges);
	}

	/** The same for an org dimension and the page filter's org selection. */
	private static ReportDataCtx orgBlocks(String dimension, String orgFilter, String... ranges) throws Exception {
		StringBuilder dims = new StringBuilder();
		for (int i = 0; i < ranges.length; i++) {
			String[] range = ranges[i].split(" ");
			dims.append(i == 0 ? "" : ",").append("{\"id\": ").append(i + 1).append(", \"orgdimension\": \"").append(dimension).append("\", \"org\": {\"id\": 100}, ")
					.append("\"startdate\": \"").append(range[0]).append("\", \"enddate\": \"").append(range[1]).append("\"}");
		}
		DataStore.reset();
		DataStore.load(JSON.readTree("{\"bos_org\": [{\"id\": 100}, {\"id\": 200}], \"sm_profitdatadim\": [" + dims + "]}"));
		ReportDataCtx ctx = new ReportDataCtx();
		ctx.getParams().put(SalProfitKeyConst.PAGEFILTER, ReportHost.filterOf("sm_salgrossprofitrptx", JSON.readTree("{" + orgFilter
				+ ", \"invdate_startdate\": \"2026-01-01\", \"invdate_enddate\": \"2026-01-31\", \"ispretask\": true}")));
		ctx.setQueryParam(new ReportQueryParam());
		List<SrcBlockConf> blocks = List.of(new SrcBlockConf("im_saloutbill"));
		new SalGrossProfitHandle().modifyBlocks(blocks, ctx);
		ctx.getParams().put("split", blocks.get(0).getSplitListen());
		return ctx;
	}

	@SuppressWarnings("unchecked")
	private static String uncovered(ReportDataCtx ctx) {
		List<String> periods = new ArrayList<>();
		SimpleDateFormat day = new SimpleDateFormat("MM-dd");
		for (Date[] period : (List<Date[]>) ctx.getParams().get("datefilter")) {
			periods.add(day.format(period[0]) + ".." + day.format(period[1]));
		}
		return ((List<?>) ctx.getParams().get("containeddims")).size() + " " + periods;
	}

	@Test
	void uncoveredPeriodsAndMergedRanges() throws Exception {
		// overlapping ranges merge; a range starting the day after leaves no gap; a range outside the dates is not used
		assertEquals("4 [01-01..01-04, 01-23..01-24, 01-28..01-31]", uncovered(blocks("[100]", "2026-01-10 2026-01-20",
				"2026-01-05 2026-01-12", "2026-01-21 2026-01-22", "2026-01-25 2026-01-27", "2026-02-01 2026-02-10")));
		// a last day left after the stored ranges is read from bills; settlement orgs use their own stored ranges
		assertEquals("1 [01-31..01-31]", uncovered(orgBlocks("settleorg", "\"radiogroup\": \"1\", \"entrysettleorg_f\": [100]",
				"2026-01-01 2026-01-30")));
		// a range reaching over the query dates, or two orgs: no stored data, the block is split by 90 days of biztime
		for (ReportDataCtx ctx : List.of(blocks("[100]", "2025-12-20 2026-01-10"), blocks("[100, 200]", "2026-01-05 2026-01-15"))) {
			assertNull(ctx.getParams().get("datefilter"));
			assertEquals(90, ((FsSplitListener) ctx.getParams().get("split")).getDays());
		}
	}
}
