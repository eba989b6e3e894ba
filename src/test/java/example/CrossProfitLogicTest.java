package example;

import static example.GrossProfitReportTest.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.report.pojo.MidResultInfo;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitCalcAmountFunction;

/** J12: the verification and deduction logics on a prepared data set; the deduction rule; J14's amount function. */
class CrossProfitLogicTest {

	@Test
	void j12LogicsComputePriceAmountAndCost() throws Exception {
		Map<String, DataSet> results = ReportHost.j12(GrossProfitReportTest.input("example/data/j12.json"));
		String[] cols = { "inventryid", "baseqty", "actualcost", "price", "amount", "busamount" };
		// verified part only: 6 of 10 at 612 with the cost adjustment of 20; 10052, settled by org 200 in a bill
		// that org 100 settles too, has its verification read once; 10061 has no cost and stays; 10021 is verified
		// at 100 in its currency for 500 local, so its 113 with tax counts 565
		List<String> verified = List.of("10011 6 380 102 115.26", "10012 0 0 0 0", "10021 4 240 125 141.25",
				"10051 2 120 125 141.25", "10052 4 280 120 135.6", "10061 1 0 60 67.8");
		String[] verifiedCols = { "inventryid", "baseqty", "actualcost", "price", "taxprice" };
		assertEquals(verified, lines(results.get("CommonLogic"), verifiedCols));
		assertEquals(verified, lines(results.get("CommonLogicX"), verifiedCols));
		// remaining 4 of 10 at the bill price joins the verified 612; the estimate of 10011 is used up by the
		// later verification, the one of 10012 stays
		assertEquals(List.of("10011 10 600 101.2 400 0", "10012 5 250 80 0 400", "10021 4 240 125 0 0",
				"10051 2 120 125 0 0", "10052 4 280 120 0 0", "10061 1 0 60 0 0"), lines(results.get("DeductLogic"), cols));
		assertEquals(List.of("10011 10 101.2 114.356 400 452", "10012 5 80 90.4 0 0", "10021 4 125 141.25 0 0",
				"10051 2 125 141.25 0 0", "10052 4 120 135.6 0 0", "10061 1 60 67.8 0 0"),
				lines(results.get("DeductLogicX"), "inventryid", "baseqty", "price", "taxprice", "amount", "amountandtax"));
	}

	private static final String[] BUS = { "bussrcentryid", "bizdate", "quotation", "amtprecision", "busrate", "baseqty",
			"qty", "busqty", "busamount", "busamountandtax", "busprice", "buspriceandtax", "exchangerate" };

	private static Map<String, Object> bus(long entry, int day, String quotation, String... numbers) {
		Map<String, Object> row = new HashMap<>();
		row.put("bussrcentryid", entry);
		row.put("bizdate", new Date(day * 86_400_000L));
		row.put("quotation", quotation);
		row.put("amtprecision", 2);
		for (int i = 0; i < numbers.length; i++) {
			row.put(BUS[i + 4], new BigDecimal(numbers[i]));
		}
		return row;
	}

	private static Map<String, Object> verify(int day, String qty) {
		Map<String, Object> row = new HashMap<>();
		row.put("createtime", new Date(day * 86_400_000L));
		row.put("verbaseqty", new BigDecimal(qty));
		return row;
	}

	@Test
	void matchDeductsEarlierEstimatesByVerifiedQuantity() {
		Field[] fields = new Field[BUS.length];
		for (int i = 0; i < BUS.length; i++) {
			fields[i] = new Field(BUS[i], i == 0 ? DataType.LongType : i == 1 ? DataType.DateType
					: i == 2 ? DataType.StringType : i == 3 ? DataType.IntegerType : DataType.BigDecimalType);
		}
		MidResultInfo info = new MidResultInfo(new RowMeta(fields), null);
		// rate 2, price 5 (with tax 6), exchange rate 2: amount 100 (120) for 10 base units
		String[] ten = { "2", "10", "5", "10", "100", "120", "5", "6", "2" };
		info.getBusRecords().put(1L, new ArrayList<>(List.of(bus(1, 1, "0", ten))));
		info.getVerifyRecords().put(1L, new ArrayList<>(List.of(verify(2, "4"))));
		// quotation "1" divides the deducted amount by the exchange rate instead
		info.getBusRecords().put(2L, new ArrayList<>(List.of(bus(2, 1, "1", ten))));
		info.getVerifyRecords().put(2L, new ArrayList<>(List.of(verify(2, "4"))));
		// a verification dated before the estimate deducts nothing
		info.getBusRecords().put(3L, new ArrayList<>(List.of(bus(3, 5, "0", ten))));
		info.getVerifyRecords().put(3L, new ArrayList<>(List.of(verify(2, "4"))));
		// more than the first estimate: it is cleared and the rest goes to the next one
		info.getBusRecords().put(4L, new ArrayList<>(Arrays.asList(bus(4, 1, "0", ten),
				bus(4, 1, "0", "1", "5", "5", "5", "50", "60", "10", "12", "1"))));
		info.getVerifyRecords().put(4L, new ArrayList<>(List.of(verify(2, "12"))));
		// a return (negative quantity) does not deduct a sale estimate
		info.getBusRecords().put(5L, new ArrayList<>(List.of(bus(5, 1, "0", ten))));
		info.getVerifyRecords().put(5L, new ArrayList<>(List.of(verify(2, "-3"))));
		// exactly the estimate: it is cleared
		info.getBusRecords().put(6L, new ArrayList<>(List.of(bus(6, 1, "0", ten))));
		info.getVerifyRecords().put(6L, new ArrayList<>(List.of(verify(2, "10"))));

		List<String> rows = lines(info.match(null), "bussrcentryid", "baseqty", "qty", "busqty", "busamount", "busamountandtax");
		rows.sort(null);
		assertEquals(List.of("1 6 3 6 80 96", "2 6 3 6 95 114", "3 10 5 10 100 120", "4 0 0 0 0 0",
				"4 3 3 3 30 36", "5 10 5 10 100 120", "6 0 0 0 0 0"), rows);
	}

	@Test
	void calcAmountFunctionSumsAmountsAtCurrencyPrecision() throws Exception {
		String[] names = { "currency", "price", "actualcost", "amount", "localverifyamt", "busamount", "amountandtax",
				"localverifyamtandtax", "busamountandtax", "unitcost", "salamount", "taxsalamount", "unitgrossprofit",
				"salgrossprofit" };
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(names[i], i == 0 ? DataType.LongType : DataType.BigDecimalType);
		}
		RowMeta meta = new RowMeta(fields);
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { 1L, bd("12.5"), bd("80.004"), bd("100.004"), bd("20.5"), bd("0"), bd("113"),
				bd("23.165"), bd("0"), bd("8"), null, null, null, null });
		JobSession session = AlgoX.createSession("t");
		DataSetX data = session.fromInput(new DataSetInput(Algo.create("t").createDataSet(rows.iterator(), meta)));
		Map<Object, DynamicObject> currencies = new HashMap<>();
		currencies.put(1L, new DynamicObject(new HashMap<>(Map.of("id", 1L, "amtprecision", 1))));
		data = data.map(new SalGrossProfitCalcAmountFunction(currencies, meta, ""));
		DataSetOutput output = new DataSetOutput(data.getRowMeta());
		data.output(output);
		session.commit(60, TimeUnit.SECONDS);
		// precision 1: sales amount 100.004 + 20.5 + 0 = 120.5, with tax 136.165 -> 136.2, cost 80.0
		assertEquals(List.of("120.5 136.2 80 4.5 40.5"), lines(session.readDataSet(output.getId()), "salamount",
				"taxsalamount", "actualcost", "unitgrossprofit", "salgrossprofit"));
	}

	private static BigDecimal bd(String value) {
		return new BigDecimal(value);
	}
}
