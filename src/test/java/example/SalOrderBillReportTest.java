package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.scmc.sm.report.salorder.SalOrderBillReportHandle;

/** J8: the sales order bill report through its form's query and the report engine. */
class SalOrderBillReportTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static ObjectNode input() throws Exception {
		ObjectNode in = (ObjectNode) JSON.readTree(new File("example/data/j8.json"));
		ReportHost.load(in);
		return in;
	}

	/** Rows as "billno/rowseq linetype customer qty receivable settled confirmed". */
	private static List<String> rows(DataSet data) {
		boolean sums = Arrays.asList(data.getRowMeta().getFieldNames()).contains("linetype");
		List<String> lines = new ArrayList<>();
		for (Row row : data) {
			lines.add(row.get("billno") + "/" + row.get("rowseq") + " " + (sums ? row.get("linetype") + " " : "") + row.get("customer") + " "
					+ row.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " " + amount(row, "issueinvrecamt") + " "
					+ amount(row, "settledamt") + " " + amount(row, "confirmamountandtax"));
		}
		return lines;
	}

	private static String amount(Row row, String field) {
		return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	@Test
	void j8ReceivablesConfirmationsAndSubtotals() throws Exception {
		List<String> rows = rows(ReportHost.j8(input()));
		// customer 11 by master id (12 is the same customer in another org) and material 41; 1003 is outside the
		// profit center group, 1004 a finished row, SO-104 not audited, SO-105 outside the dates; newest order
		// first, each customer's subtotal after its rows
		assertEquals(List.of("SO-102/1  12 2 226 226 0", "null/null subtotal 12 2 226 226 0", "SO-101/1  11 10 600 300 300",
				"null/null subtotal 11 10 600 300 300", "null/null total null 12 826 526 300"), rows);
	}

	@Test
	void orderWithoutSumKeyColumns() throws Exception {
		ObjectNode in = input();
		ObjectNode form = (ObjectNode) in.path("form");
		form.put("sumkeycols", "");
		form.put("showtotalqty", false);
		form.remove("customerfield");
		form.remove("materialfield");
		form.remove("profitcentergroupfield");
		List<String> rows = rows(ReportHost.j8(in));
		assertEquals(List.of("SO-103/1 13 7 0 0 0", "SO-102/1 12 2 226 226 0", "SO-101/1 11 10 600 300 300", "SO-101/2 11 5 565 0 0",
				"SO-101/3 11 1 0 0 0"), rows);
	}

	/** The sales order entries the handle's block filter keeps for the given filter values. */
	private static List<Object> entries(Object billStatus, Object closeStatus, Object rowStatus, String groupField, long... groups)
			throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("startdate", new Date(0));
		params.put("enddate", new Date(System.currentTimeMillis()));
		params.put("billstatusfield", billStatus);
		params.put("closestatusfield", closeStatus);
		params.put("rowstatusfield", rowStatus);
		if (groupField != null) {
			DynamicObjectCollection values = new DynamicObjectCollection();
			for (long id : groups) {
				values.add(BusinessDataServiceHelper.loadSingle(id, "bd_profitcentergroup"));
			}
			params.put(groupField, values);
		}
		ReportDataCtx ctx = new ReportDataCtx();
		ctx.getParams().putAll(params);
		List<SrcBlockConf> blocks = List.of(new SrcBlockConf("sm_salorder"));
		new SalOrderBillReportHandle().modifyBlocks(blocks, ctx);
		List<Object> ids = new ArrayList<>();
		for (Row row : QueryServiceHelper.queryDataSet("test", "sm_salorder", "billentry.id", new QFilter[] { blocks.get(0).getDataFs() }, null)) {
			ids.add(row.get(0));
		}
		return ids;
	}

	@Test
	void statusAndProfitCenterFilters() throws Exception {
		input();
		// finished rows: row closed or terminated
		assertEquals(List.of(1004L), entries("C", null, "B", null));
		// "A" drops the bill status condition but keeps the row status one
		assertEquals(List.of(1001L, 1002L, 1003L, 1011L, 1021L, 1031L, 1041L), entries("A", "A", "A", null));
		// no bill status: only bills not audited, and the row status is not applied
		assertEquals(List.of(1031L), entries(null, null, "B", null));
		// a group without centers keeps nothing, as profit center or as cost profit center group
		assertEquals(List.of(), entries("C", null, null, "profitcentergroupfield", 503));
		assertEquals(List.of(), entries("C", null, null, "cprofitcentergroupfield", 503));
	}
}
