package example;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.FsSplitListener;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.sm.helper.SmDbParamServiceHelper;
import kd.scmc.sm.report.SalGrossProfitRptXQuery;
import kd.scmc.sm.report.helper.CommonLogic;
import kd.scmc.sm.report.helper.CommonLogicX;
import kd.scmc.sm.report.helper.DeductLogic;
import kd.scmc.sm.report.helper.DeductLogicX;
import kd.scmc.sm.report.helper.SalGrossProfitRptHelper;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;
import kd.scmc.sm.report.helper.SalRankRptHelper;
import kd.scmc.sm.report.helper.SalRptConfigUpgradeService;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitHandle;
import kd.scmc.sm.report.salgrossprofit.SalGrossProfitRptXSPlugin;
import kd.scmc.sm.report.salgrossprofit.SalProfitPreTask;
import kd.scmc.sm.report.salgrossprofit.SalProfitPreTaskFormPlugin;
import kd.scmc.sm.report.salgrossprofit.SalProfitPreTaskListPlugin;
import kd.scmc.sm.report.salorder.SalOrderBillReportHandle;
import kd.scmc.sm.report.salorder.SalOrderBillReportPlugin;

/**
 * The start of the example: plays the host platform's part for each job of the project.
 * Usage: {@code ReportHost <job id> <input json>}.
 */
public class ReportHost {

	public static void main(String[] args) throws Throwable {
		JsonNode in = new ObjectMapper().readTree(new File(args[1]));
		load(in);
		switch (args[0]) {
		case "J1" -> j1(in);
		case "J2" -> j2(in);
		case "J3", "J4" -> j3(in);
		case "J5" -> j5(in);
		case "J6" -> j6(in);
		case "J7" -> j7(in);
		case "J8" -> j8(in);
		case "J9" -> j9(in);
		case "J10" -> j10(in);
		case "J11" -> j11(in);
		case "J12" -> j12(in);
		case "J13" -> j13(in);
		default -> throw new IllegalArgumentException("unknown job " + args[0]);
		}
	}

	/**
	 * J3 and J4 (with pre-task data): the X gross profit report, once per run of the input: the run's application
	 * params over the input's (set back after the run), the form's query on the input's field values with the
	 * run's over them, then the report engine with the report's data handle (null for a refused query).
	 */
	static List<DataSet> j3(JsonNode in) throws Exception {
		List<DataSet> results = new ArrayList<>();
		for (JsonNode run : in.path("runs")) {
			Map<String, String> before = new HashMap<>();
			run.path("params").fieldNames().forEachRemaining(p -> before.put(p, SmDbParamServiceHelper.getValue(p)));
			saveParams(run.path("params"));
			ObjectNode runIn = in.deepCopy();
			((ObjectNode) runIn.path("form")).setAll((ObjectNode) run.path("form"));
			ReportQueryParam queryParam = reportQuery(new SalGrossProfitRptXSPlugin(), "sm_salgrossprofitrptx", runIn);
			results.add(runAndPrint(run.path("title").asText(), new SalGrossProfitHandle(), queryParam, in.path("report")));
			before.forEach(SmDbParamServiceHelper::saveParam);
		}
		return results;
	}

	/** J8: the sales order bill report: the form's query, then the report engine with the report's data handle. */
	static DataSet j8(JsonNode in) throws Exception {
		ReportQueryParam queryParam = reportQuery(new SalOrderBillReportPlugin(), "sm_salorderbillrpt_new", in);
		return runAndPrint("J8 sales order bill report", new SalOrderBillReportHandle(), queryParam, in.path("report"));
	}

	/** A report form's query as the host runs it on the input's custom params and field values ("form"). */
	static ReportQueryParam reportQuery(AbstractReportFormPlugin plugin, String formId, JsonNode in) {
		FormView view = openForm(plugin, reportParam(formId, in));
		setValues(view, in.path("form"));
		ReportQueryParam queryParam = query(view, plugin);
		printAsked(view, 0);
		return queryParam;
	}

	/** Runs the report engine, prints the result and the columns shown; runs no report for a refused query (null). */
	static DataSet runAndPrint(String title, IReportDataHandle handle, ReportQueryParam queryParam, JsonNode report) throws Exception {
		if (queryParam == null) {
			System.out.println("== " + title + ": query refused, no report");
			return null;
		}
		List<AbstractReportColumn> columns = new ArrayList<>();
		DataSet result = print(title, runReport(handle, queryParam, report, columns));
		List<String> shown = new ArrayList<>();
		for (AbstractReportColumn col : columns) {
			ReportColumn column = (ReportColumn) col;
			String caption = column.getCaption().toString();
			shown.add(column.getFieldKey() + (caption.equals(column.getFieldKey()) ? "" : " \"" + caption + "\"")
					+ (column.isHide() ? " (hidden)" : ""));
		}
		System.out.println("columns: " + String.join(", ", shown));
		return result;
	}

	/** J10: the delivery plan report, a configuration whose transforms the engine applies after union and after grouping. */
	static List<DataSet> j10(JsonNode in) throws Exception {
		List<DataSet> results = new ArrayList<>();
		for (JsonNode report : in.path("reports")) {
			results.add(print(report.path("title").asText(), runReport(new IReportDataHandle() {
			}, new ReportQueryParam(), report, new ArrayList<>())));
		}
		return results;
	}

	/**
	 * J1 (and J14): the gross profit report's list query as the report host calls it, once per run of the
	 * input (each run's filter over the common one).
	 */
	static List<DataSet> j1(JsonNode in) throws Throwable {
		List<DataSet> results = new ArrayList<>();
		for (JsonNode run : in.path("runs")) {
			results.add(print(run.path("title").asText(), salProfitQuery(runParam(in, run))));
		}
		return results;
	}

	/**
	 * J2: the gross profit report handed to a background task; prints the task rows, the task's mid results and
	 * the report queried again with querymodel=history.
	 */
	static List<DataSet> j2(JsonNode in) throws Throwable {
		List<DataSet> results = new ArrayList<>();
		for (JsonNode run : in.path("runs")) {
			ReportQueryParam param = runParam(in, run);
			print(run.path("title").asText() + ": direct result", salProfitQuery(param));
			SCMCThread.awaitAll();
			print("report tasks", QueryServiceHelper.queryDataSet("J2", "sm_reporttask",
					"id,reportview,condition,taskstatus,failreason,createtime", new QFilter[0], "createtime"));
			print("mid results", QueryServiceHelper.queryDataSet("J2", "sm_salprofitmidresult",
					"reporttask," + SalGrossProfitRptHelper.getResultSelector(), new QFilter[0], null));
			param.getCustomParam().put("querymodel", "history");
			results.add(print(run.path("title").asText() + ": history", salProfitQuery(param)));
		}
		return results;
	}

	/**
	 * J12: the verification and deduction logics on the sales-out entries of the input's filter, prepared with
	 * their material group, cost and cost adjustment (an entry without cost is kept).
	 */
	static Map<String, DataSet> j12(JsonNode in) throws Exception {
		ReportQueryParam param = runParam(in, in);
		FilterInfo filter = param.getFilter();
		List<Long> billIds = SalGrossProfitRptXQuery.searchSaloutList(param,
				SalGrossProfitRptHelper.getDateFilter(filter, "biztime", "invdate_startdate", "invdate_enddate"));
		JobSession session = AlgoX.createSession("J12");
		SalGrossProfitXQueryHelper helper = new SalGrossProfitXQueryHelper(session);
		DataSetX entries = helper.querySalOutEntryDataSet(param, billIds);
		entries = entries.join(helper.queryMaterialGroup(param)).on("material", "material")
				.select(SalGrossProfitRptHelper.getSelectFieldAdd(), new String[] { "group" });
		DataSetX simple = helper.querySalOutEntrySimpleDataSet(param, billIds);
		DataSetOutput simpleOut = new DataSetOutput(simple.getRowMeta());
		simple.output(simpleOut);
		DataSetOutput entriesOut = new DataSetOutput(entries.getRowMeta());
		entries.output(entriesOut);
		session.commit(3600, TimeUnit.SECONDS);
		Map<Long, Set<Long>> orgToIds = new LinkedHashMap<>();
		List<Long> entryIds = new ArrayList<>();
		for (Row row : session.readDataSet(simpleOut.getId())) {
			orgToIds.computeIfAbsent(row.getLong("org"), k -> new LinkedHashSet<>()).add(row.getLong("id"));
		}
		Set<Long> settleOrgs = orgToIds.keySet();
		JobSession costSession = AlgoX.createSession("J12cost");
		SalGrossProfitXQueryHelper costHelper = new SalGrossProfitXQueryHelper(costSession);
		DataSetX cost = costHelper.queryCostDataSet_improve(param, billIds, settleOrgs);
		DataSetX adjust = costHelper.queryCostAdjustDataSet(param, settleOrgs, new LinkedHashMap<>());
		cost = cost.leftJoin(adjust).on("costrecordentryid", "srcentryid")
				.select(cost.getRowMeta().getFieldNames(), new String[] { "adjustamt" });
		DataSetOutput costOut = new DataSetOutput(cost.getRowMeta());
		cost.output(costOut);
		costSession.commit(3600, TimeUnit.SECONDS);
		DataSet prepared = session.readDataSet(entriesOut.getId()).join(costSession.readDataSet(costOut.getId()), JoinType.LEFT)
				.on("inventryid", "costentryid")
				.select(SalGrossProfitRptHelper.getSelectFieldAdd("group"), new String[] { "unitcost", "actualcost", "adjustamt" })
				.finish();
		for (Row row : prepared.copy()) {
			entryIds.add(row.getLong("inventryid"));
		}
		Set<Long> imIds = new LinkedHashSet<>(billIds);
		Map<String, DataSet> results = new LinkedHashMap<>();
		results.put("CommonLogic", new CommonLogic().handleDataSet(prepared.copy(), filter));
		results.put("DeductLogic", new DeductLogic().handleDataSet(prepared.copy(), filter));
		results.put("CommonLogicX", new CommonLogicX().handleDataSet(entryIds, imIds, orgToIds, prepared.copy(), filter));
		results.put("DeductLogicX", new DeductLogicX().handleDataSet(entryIds, imIds, orgToIds, prepared.copy(), filter));
		print("prepared entries", prepared);
		results.forEach(ReportHost::print);
		return results;
	}

	/** The gross profit report's query as the report host runs it (the list data plugin's query). */
	static DataSet salProfitQuery(ReportQueryParam param) throws Throwable {
		return new SalGrossProfitRptXQuery().query(param, null);
	}

	/** The query of one run: the input's "filter" with the run's "filter" over it, and the input's "custom". */
	static ReportQueryParam runParam(JsonNode in, JsonNode run) {
		ObjectNode filter = in.path("filter").deepCopy();
		if (run.path("filter").isObject()) {
			filter.setAll((ObjectNode) run.path("filter"));
		}
		ReportQueryParam param = new ReportQueryParam();
		param.setFilter(filterOf(in.path("form").asText("sm_salgrossprofitrptx"), filter));
		in.path("custom").fields().forEachRemaining(e -> param.getCustomParam().put(e.getKey(),
				e.getValue().isBoolean() ? (Object) e.getValue().booleanValue() : e.getValue().asText()));
		return param;
	}

	/** A report filter from field values as the host builds it from the form's fields (by the form metadata). */
	static FilterInfo filterOf(String formId, JsonNode values) {
		Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(formId).getAllFields();
		FilterInfo filter = new FilterInfo();
		values.fields().forEachRemaining(e -> filter.addFilterItem(e.getKey(), valueOf(fields.get(e.getKey()), e.getValue())));
		return filter;
	}

	/**
	 * An input value of a form field as the host holds it, by the field's type: base data objects loaded by id
	 * (a collection of them for multi base data), dates, booleans, numbers, text; by its JSON kind for a field
	 * the form lacks.
	 */
	static Object valueOf(IDataEntityProperty field, JsonNode v) {
		if (v.isNull()) {
			return null;
		}
		if (field == null) {
			return v.isBoolean() ? (Object) v.booleanValue() : v.isIntegralNumber() ? (Object) v.longValue() : v.asText();
		}
		switch (field.getType()) {
		case "basedata":
			return BusinessDataServiceHelper.loadSingle(v.asLong(), field.getRefEntity());
		case "mulbasedata":
			DynamicObjectCollection objects = new DynamicObjectCollection();
			v.forEach(id -> objects.add(BusinessDataServiceHelper.loadSingle(id.asLong(), field.getRefEntity())));
			return objects;
		case "date":
			return Date.from(LocalDate.parse(v.asText()).atStartOfDay(ZoneId.systemDefault()).toInstant());
		case "long":
			return v.asLong();
		case "boolean":
			return v.asBoolean();
		case "integer":
			return v.asInt();
		case "decimal":
			return v.decimalValue();
		default:
			return v.asText();
		}
	}

	/**
	 * Plays the report engine for one run of a report data handle: builds the context from the query
	 * and the input's report configuration, calls the handle's hooks in the engine's order, queries and
	 * unions the source blocks (the shown columns and the configuration's "readcols"; report columns typed in
	 * the configuration's "fields" that a block does not map come as empty columns), applies the configured
	 * ("uniontransforms") and the handle's transforms after union, groups, applies the configured
	 * ("transforms") and the handle's transforms after group and adds the sum rows. The report's columns (the configuration's "columns", else the result's fields) as the handle shows them are
	 * put into {@code columns}.
	 */
	static DataSet runReport(IReportDataHandle handle, ReportQueryParam queryParam, JsonNode report,
			List<AbstractReportColumn> columns) throws Exception {
		ReportConf conf = new ReportConf();
		conf.getPlugins().add(handle);
		for (JsonNode b : report.path("blocks")) {
			SrcBlockConf block = new SrcBlockConf(b.path("entity").asText());
			if (b.hasNonNull("filter")) {
				block.setDataFs(QFilter.of(b.path("filter").asText()));
			}
			b.path("columns").fields().forEachRemaining(c -> block.getRepoColFullSrcColMap().put(c.getKey(), c.getValue().asText()));
			conf.getSrcBlockConf().add(block);
		}
		ReportDataCtx ctx = new ReportDataCtx();
		ctx.getParams().putAll(queryParam.getCustomParam());
		ctx.setQueryParam(queryParam);
		ctx.setReportConf(conf);
		JobSession session = AlgoX.createSession("report");
		ctx.setCurrentJob(session);
		ctx.getShowKeyCols().addAll(reportCols(queryParam, report, "showkeycols"));
		ctx.getShowQtyCols().addAll(reportCols(queryParam, report, "showqtycols"));
		ctx.getSumKeyCols().addAll(reportCols(queryParam, report, "sumkeycols"));
		ctx.getGroupPlan().getKeyCols().addAll(ctx.getShowKeyCols());
		ctx.getGroupPlan().getQtyCols().addAll(ctx.getShowQtyCols());

		handle.setupCtx(ctx);
		handle.modifyBlocks(conf.getSrcBlockConf(), ctx);
		Set<String> bigCols = new LinkedHashSet<>(ctx.getShowKeyCols());
		bigCols.addAll(ctx.getShowQtyCols());
		bigCols.addAll(list(report.path("readcols"), JsonNode::asText));
		handle.handleBigtableCols(bigCols, ctx);
		DataSetX data = null;
		for (SrcBlockConf block : conf.getSrcBlockConf()) {
			handle.handleBlockDataSelectCols(bigCols, block, ctx);
			DataSetX blockData = session.fromInput(blockInputs(block, bigCols));
			List<Field> unmapped = new ArrayList<>();
			for (Iterator<Map.Entry<String, JsonNode>> it = report.path("fields").fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> f = it.next();
				if (bigCols.contains(f.getKey()) && !block.getRepoColFullSrcColMap().containsKey(f.getKey())) {
					unmapped.add(new Field(f.getKey(), (DataType) DataType.class.getField(f.getValue().asText() + "Type").get(null)));
				}
			}
			if (!unmapped.isEmpty()) {
				blockData = blockData.addFields(unmapped.toArray(new Field[0]), new Object[unmapped.size()]);
			}
			data = data == null ? blockData : data.union(blockData);
		}
		handle.modifyJoinBlocks(conf.getJoinBlockConf(), ctx);
		List<IDataXTransform> trans = transforms(report.path("uniontransforms"));
		handle.transFormAfterUnion(trans, ctx);
		data = transform(data, trans);

		handle.beforeGroupData(ctx);
		Grouper grouper = data.groupBy(ctx.getGroupPlan().getKeyCols().toArray(new String[0]));
		for (String qty : ctx.getGroupPlan().getQtyCols()) {
			grouper = grouper.sum(qty);
		}
		data = grouper;
		trans = transforms(report.path("transforms"));
		handle.transFormAfterGroup(trans, ctx);
		data = transform(data, trans);

		handle.beforeAddSumRow(ctx);
		if (queryParam.getFilter().getBoolean("showtotalqty")) {
			data = data.addFields(new Field[] { new Field("linetype", DataType.StringType) }, new Object[] { "" });
			data = data.reduceGroup(new SumRows(new ArrayList<>(ctx.getSumKeyCols()), ctx.getGroupPlan().getQtyCols()));
			trans = new ArrayList<>();
			handle.transFormAfterAddSumRow(trans, ctx);
			data = transform(data, trans);
		}
		DataSetOutput output = new DataSetOutput(data.getRowMeta());
		data.output(output);
		session.commit(3600, TimeUnit.SECONDS);
		DataSet result = session.readDataSet(output.getId());

		List<IDataTransform> resultTrans = new ArrayList<>();
		handle.transformResult(resultTrans, ctx);
		for (IDataTransform t : resultTrans) {
			result = t.doTransform(result);
		}
		List<AbstractReportColumn> cols = new ArrayList<>();
		List<String> names = list(report.path("columns"), JsonNode::asText);
		for (String name : names.isEmpty() ? Arrays.asList(result.getRowMeta().getFieldNames()) : names) {
			ReportColumn col = new ReportColumn();
			col.setFieldKey(name);
			col.setCaption(new LocaleString(name));
			cols.add(col);
		}
		columns.addAll(handle.buildShowColumn(cols, ctx));
		return result;
	}

	/** A report's column list: the filter's comma-separated value, else the configuration's list. */
	static List<String> reportCols(ReportQueryParam queryParam, JsonNode report, String key) {
		String value = queryParam.getFilter().getString(key);
		if (value == null) {
			return list(report.path(key), JsonNode::asText);
		}
		List<String> cols = new ArrayList<>();
		for (String col : value.split(",")) {
			if (!col.isEmpty()) {
				cols.add(col);
			}
		}
		return cols;
	}

	/**
	 * The queries of a block: its mapped big-table columns under its filter, split on its split listener's
	 * date field into chunks of that many days.
	 */
	static OrmInput[] blockInputs(SrcBlockConf block, Set<String> bigCols) {
		List<String> select = new ArrayList<>();
		block.getRepoColFullSrcColMap().forEach((col, path) -> {
			if (bigCols.contains(col)) {
				select.add(path + " " + col);
			}
		});
		String fields = String.join(",", select);
		QFilter fs = block.getDataFs() == null ? QFilter.of("1=1") : block.getDataFs();
		FsSplitListener split = block.getSplitListen();
		List<QFilter> parts = new ArrayList<>();
		if (split != null) {
			Date min = null;
			Date max = null;
			try (DataSet dates = QueryServiceHelper.queryDataSet("report", block.getSrcEntity(), split.getSplitField(),
					new QFilter[] { fs }, null)) {
				for (Row row : dates) {
					Date date = row.getDate(0);
					min = min == null || date.before(min) ? date : min;
					max = max == null || date.after(max) ? date : max;
				}
			}
			for (Date from = min; from != null && !from.after(max); ) {
				Date to = new Date(from.getTime() + TimeUnit.DAYS.toMillis(split.getDays()));
				QFilter part = fs.copy();
				part.and(new QFilter(split.getSplitField(), ">=", from));
				part.and(new QFilter(split.getSplitField(), "<", to));
				parts.add(part);
				from = to;
			}
		}
		if (parts.isEmpty()) {
			parts.add(fs);
		}
		OrmInput[] inputs = new OrmInput[parts.size()];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = new OrmInput("report", block.getSrcEntity(), fields, new QFilter[] { parts.get(i) });
		}
		return inputs;
	}

	/** The configured transforms of the input's list, by class name. */
	static List<IDataXTransform> transforms(JsonNode names) throws Exception {
		List<IDataXTransform> trans = new ArrayList<>();
		for (JsonNode t : names) {
			trans.add((IDataXTransform) Class.forName(t.asText()).getDeclaredConstructor().newInstance());
		}
		return trans;
	}

	static DataSetX transform(DataSetX data, List<IDataXTransform> trans) {
		for (IDataXTransform t : trans) {
			data = t.doTransform(data);
		}
		return data;
	}

	/**
	 * The engine's sum rows: after the rows of each group of equal sum key columns, a subtotal row (line
	 * type "subtotal") with the group's keys and summed quantities; at the end a total row (line type
	 * "total").
	 */
	static class SumRows extends GroupReduceFunction {

		private final List<String> keyCols;
		private final List<String> qtyCols;

		SumRows(List<String> keyCols, List<String> qtyCols) {
			this.keyCols = keyCols;
			this.qtyCols = qtyCols;
		}

		@Override
		public void reduce(Iterable<RowX> rows, Collector collector) {
			RowMeta meta = getSourceRowMeta();
			Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
			for (RowX row : rows) {
				List<Object> key = new ArrayList<>();
				keyCols.forEach(c -> key.add(row.get(meta.getFieldIndex(c))));
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
			}
			List<RowX> all = new ArrayList<>();
			for (List<RowX> group : groups.values()) {
				group.forEach(collector::collect);
				all.addAll(group);
				if (!keyCols.isEmpty()) {
					RowX sub = sumRow(group, meta, "subtotal");
					keyCols.forEach(c -> sub.set(meta.getFieldIndex(c), group.get(0).get(meta.getFieldIndex(c))));
					collector.collect(sub);
				}
			}
			if (!all.isEmpty()) {
				collector.collect(sumRow(all, meta, "total"));
			}
		}

		private RowX sumRow(List<RowX> rows, RowMeta meta, String lineType) {
			RowX sum = new RowX(meta.getFieldCount());
			for (String qty : qtyCols) {
				int i = meta.getFieldIndex(qty);
				BigDecimal total = BigDecimal.ZERO;
				for (RowX row : rows) {
					total = row.get(i) == null ? total : total.add(new BigDecimal(row.get(i).toString()));
				}
				sum.set(i, total);
			}
			sum.set(meta.getFieldIndex("linetype"), lineType);
			return sum;
		}

		@Override
		public RowMeta getResultRowMeta() {
			return getSourceRowMeta();
		}
	}

	/**
	 * J5: the pre-task run as the scheduler starts it, on the input's "today" (the host's clock) and scheduler arg:
	 * a manual run of all tasks (with a second run started while the first holds the lock), then with kit sales on,
	 * with one task number, and without "manual" (tasks whose treat day is today).
	 */
	static void j5(JsonNode in) {
		JsonNode custom = in.path("custom");
		TimeServiceHelper.setToday(LocalDate.parse(custom.path("today").asText()));
		Map<String, Object> arg = new HashMap<>();
		custom.path("arg").fields().forEachRemaining(e -> arg.put(e.getKey(), e.getValue().asText()));
		System.out.println("today " + custom.path("today").asText() + ", scheduler arg " + arg);

		System.out.println("== J5 manual run of all tasks");
		j5Run(arg, new SalProfitPreTask() {
			@Override
			protected List<String> getSelector() {
				// The run calls this after taking its lock: a second run started now must do nothing.
				String state = j5State();
				System.out.println("during the run: ispretasking = " + j5Lock());
				new SalProfitPreTask().execute(RequestContext.get(), arg);
				System.out.println("a second run started now " + (state.equals(j5State()) ? "did nothing" : "changed the store")
						+ ", ispretasking = " + j5Lock());
				return super.getSelector();
			}
		});

		System.out.println("== J5 with kit sales on");
		load(in);
		SmDbParamServiceHelper.saveParam("kitsales", "true");
		j5Run(arg, new SalProfitPreTask());

		System.out.println("== J5 task " + custom.path("onetask").asText() + " only");
		load(in);
		Map<String, Object> oneTask = new HashMap<>(arg);
		oneTask.put("pretask", custom.path("onetask").asText());
		j5Run(oneTask, new SalProfitPreTask());

		System.out.println("== J5 scheduled run without manual: the tasks whose treat day is today");
		load(in);
		Map<String, Object> scheduled = new HashMap<>(arg);
		scheduled.remove("manual");
		j5Run(scheduled, new SalProfitPreTask());
	}

	/** Runs the task and prints the dims it deleted and saved, with their flow rows, and the lock after. */
	static void j5Run(Map<String, Object> arg, SalProfitPreTask task) {
		List<Map<String, Object>> dims = new ArrayList<>(DataStore.rows("sm_profitdatadim"));
		List<Map<String, Object>> flows = new ArrayList<>(DataStore.rows("sm_profitdimflow"));
		task.execute(RequestContext.get(), arg);
		List<Map<String, Object>> dimsAfter = DataStore.rows("sm_profitdatadim");
		for (Map<String, Object> dim : dims) {
			if (dimsAfter.stream().noneMatch(d -> d == dim)) {
				long gone = flows.stream().filter(f -> j5Text(f.get("datadimension")).equals(j5Text(dim.get("id"))))
						.filter(f -> DataStore.rows("sm_profitdimflow").stream().noneMatch(r -> r == f)).count();
				System.out.println("deleted " + j5Dim(dim) + " and its " + gone + " flow rows");
			}
		}
		String[] columns = new String[SalProfitPreTask.DIMENSIONS.length + SalProfitPreTask.SUMMARIES.length];
		System.arraycopy(SalProfitPreTask.DIMENSIONS, 0, columns, 0, SalProfitPreTask.DIMENSIONS.length);
		System.arraycopy(SalProfitPreTask.SUMMARIES, 0, columns, SalProfitPreTask.DIMENSIONS.length, SalProfitPreTask.SUMMARIES.length);
		boolean header = true;
		for (Map<String, Object> dim : dimsAfter) {
			if (dims.stream().anyMatch(d -> d == dim)) {
				System.out.println("kept " + j5Dim(dim));
				continue;
			}
			if (header) {
				System.out.println("flow rows: opdate | " + String.join(" | ", columns));
				header = false;
			}
			System.out.println("saved " + j5Dim(dim) + ", flow rows:");
			for (Map<String, Object> flow : DataStore.rows("sm_profitdimflow")) {
				if (j5Text(flow.get("datadimension")).equals(j5Text(dim.get("id")))) {
					StringBuilder line = new StringBuilder("  ").append(j5Text(flow.get("opdate")));
					for (String column : columns) {
						line.append(" | ").append(j5Text(flow.get(column)));
					}
					System.out.println(line);
				}
			}
		}
		System.out.println("after the run: ispretasking = " + j5Lock());
	}

	/** A dim with its task (by org dimension and org) and month. */
	static String j5Dim(Map<String, Object> dim) {
		String task = DataStore.rows("sm_salprofitpretask").stream()
				.filter(t -> j5Text(t.get("orgdimension")).equals(j5Text(dim.get("orgdimension"))) && j5Text(t.get("org")).equals(j5Text(dim.get("org"))))
				.map(t -> j5Text(t.get("number"))).findFirst().orElse("-");
		return "dim " + j5Text(dim.get("id")) + " (task " + task + ", " + j5Text(dim.get("orgdimension")) + " " + j5Text(dim.get("org")) + ") "
				+ j5Text(dim.get("startdate")) + ".." + j5Text(dim.get("enddate"));
	}

	static String j5Text(Object value) {
		if (value instanceof Map) {
			value = ((Map<?, ?>) value).get("id");
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		return value == null ? "" : value.toString();
	}

	static String j5Lock() {
		return AppCache.get("salprofit").get("ispretasking", String.class);
	}

	static String j5State() {
		return DataStore.rows("sm_profitdatadim").toString() + DataStore.rows("sm_profitdimflow").size();
	}

	/** Loads the input's context, application parameters and business data into the stand-in. */
	static void load(JsonNode in) {
		DataStore.reset();
		DataStore.load(in.path("data"));
		JsonNode ctx = in.path("context");
		RequestContext.get().setCurrUserId(ctx.path("user").asLong());
		RequestContext.get().setOrgId(ctx.path("org").asLong());
		saveParams(in.path("params"));
	}

	/** Saves application parameters (name to value). */
	static void saveParams(JsonNode params) {
		params.fields().forEachRemaining(p -> SmDbParamServiceHelper.saveParam(p.getKey(), p.getValue().asText()));
	}

	/** Prints a copy of a data set: its columns, then one line per row; returns the data set. */
	static DataSet print(String title, DataSet data) {
		RowMeta meta = data.getRowMeta();
		System.out.println("== " + title);
		System.out.println(String.join(" | ", meta.getFieldNames()));
		for (Row row : data.copy()) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < meta.getFieldCount(); i++) {
				Object value = row.get(i);
				line.append(i == 0 ? "" : " | ").append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
			}
			System.out.println(line);
		}
		return data;
	}

	// ---- Form host part (jobs J6, J7, J9, J11, J13) ----

	/** J6: the X gross profit report form, driven through the input's steps. */
	static void j6(JsonNode in) {
		if (in.has("today")) {
			TimeServiceHelper.setToday(LocalDate.parse(in.path("today").asText()));
		}
		runForm(SalGrossProfitRptXSPlugin::new, reportParam("sm_salgrossprofitrptx", in), in.path("steps"));
	}

	/** J7: the pre-task form (its org selector), then the pre-task list (its operations). */
	static void j7(JsonNode in) {
		in.path("salprofit").fields().forEachRemaining(c -> AppCache.get("salprofit").put(c.getKey(), c.getValue().asText(), 3600));
		FormShowParameter form = new FormShowParameter();
		form.setFormId("sm_salprofitpretask");
		runForm(SalProfitPreTaskFormPlugin::new, form, in.path("form"));
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_list");
		list.setBillFormId("sm_salprofitpretask");
		runForm(SalProfitPreTaskListPlugin::new, list, in.path("list"));
	}

	/** J9: the sales order report form, driven through the input's steps. */
	static void j9(JsonNode in) {
		runForm(SalOrderBillReportPlugin::new, reportParam("sm_salorderbillrpt_new", in), in.path("steps"));
	}

	/** J11: the three report configuration upgrades; the input may name fields its metadata lacks (as an older metadata). */
	static void j11(JsonNode in) {
		Map<String, IDataEntityProperty> dropped = new LinkedHashMap<>();
		in.path("missingFields").fields().forEachRemaining(entity -> entity.getValue().forEach(field -> dropped.put(
				entity.getKey() + "." + field.asText(),
				EntityMetadataCache.getDataEntityType(entity.getKey()).getFields().remove(field.asText()))));
		try {
			SalRptConfigUpgradeService.update2025Q3();
			SalRptConfigUpgradeService.update2026Q1();
			SalRptConfigUpgradeService.update2026Q2();
		} finally {
			dropped.forEach((path, prop) -> EntityMetadataCache.getDataEntityType(path.substring(0, path.indexOf('.')))
					.getFields().put(prop.getName(), prop));
		}
		printRows("scmc_report_conf");
		System.out.println("cache removed: " + BusinessDataServiceHelper.removedCaches());
	}

	/** J13: the sales rank report helpers on a filter built from a form model, on nested report columns and on operator rows. */
	static void j13(JsonNode in) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("sm_salrankrpt");
		FormView view = new FormView(param);
		setValues(view, in.path("filter"));
		QFilter[] filters = SalRankRptHelper.getFilters(filterOf(view)).toArray(new QFilter[0]);
		Map<String, String> selectors = new LinkedHashMap<>();
		selectors.put("material", SalRankRptHelper.getSelectField());
		selectors.put("customer", SalRankRptHelper.getCustomerField());
		selectors.put("operator group", SalRankRptHelper.getOperatorGroupField());
		selectors.put("dept", SalRankRptHelper.getDeptField());
		selectors.put("operator", SalRankRptHelper.getOperatorField());
		selectors.forEach((rank, selector) -> print("sales orders for the " + rank + " rank",
				QueryServiceHelper.queryDataSet("J13", "sm_salorder", selector, filters, null)));
		List<AbstractReportColumn> columns = columns(in.path("columns"));
		List<String> hidden = new ArrayList<>();
		for (ReportColumn column : SalRankRptHelper.setHiddenColsForRpt(columns, list(in.path("hide"), JsonNode::asText))) {
			hidden.add(column.getFieldKey());
		}
		System.out.println("hidden columns: " + hidden);
		JsonNode groups = in.path("groups");
		List<Long> byUser = SalRankRptHelper.getOperatorGroupByUser(groups.path("user").asLong());
		List<Long> byOrg = SalRankRptHelper.getOperatorGroupByOrg(groups.path("org").asLong());
		System.out.println("operator groups of user " + groups.path("user") + ": " + byUser);
		System.out.println("operator groups of org " + groups.path("org") + ": " + byOrg);
		System.out.println("valid operator groups: " + SalRankRptHelper.getValidOperatorGroup(byOrg, byUser));
	}

	/** Report columns from the input: a string is a column of that field, an object {group: [...]} a column group. */
	static List<AbstractReportColumn> columns(JsonNode nodes) {
		List<AbstractReportColumn> columns = new ArrayList<>();
		for (JsonNode node : nodes) {
			if (node.isTextual()) {
				ReportColumn column = new ReportColumn();
				column.setFieldKey(node.asText());
				columns.add(column);
			} else {
				ReportColumnGroup group = new ReportColumnGroup();
				group.getChildren().addAll(columns(node.path("group")));
				columns.add(group);
			}
		}
		return columns;
	}

	/** A report form's show parameter with the input's custom params. */
	static ReportShowParameter reportParam(String formId, JsonNode in) {
		ReportShowParameter param = new ReportShowParameter();
		param.setFormId(formId);
		in.path("custom").fields().forEachRemaining(p -> param.setCustomParam(p.getKey(), p.getValue().asText()));
		return param;
	}

	/**
	 * Plays the form host over the steps and prints what the view was asked at each: open (a new plug-in, the
	 * host's events), set (field values through the model), show (field values), f7, query, operation, confirm,
	 * closed (the last selector picks ids), rows (the report list's rows), hyperlink, print (store rows), cache (a
	 * value of the "salprofit" app cache).
	 */
	static FormView runForm(Supplier<AbstractFormPlugin> plugins, FormShowParameter param, JsonNode steps) {
		FormView view = null;
		ListShowParameter selector = null;
		for (JsonNode step : steps) {
			String kind = step.fieldNames().next();
			JsonNode arg = step.path(kind);
			System.out.println("== " + kind + " " + (arg.isContainerNode() ? arg : arg.asText()));
			int asked = view == null ? 0 : view.asked.size();
			switch (kind) {
			case "open":
				if (arg.has("isFormBill")) {
					ReportQueryParam queryParam = new ReportQueryParam();
					queryParam.getCustomParam().put("isFormBill", arg.path("isFormBill").asText());
					arg.path("filter").fields().forEachRemaining(f -> queryParam.getFilter().addFilterItem(f.getKey(), f.getValue().asText()));
					((ReportShowParameter) param).setReportQueryParam(queryParam);
				}
				view = openForm(plugins.get(), param);
				asked = 0;
				if (arg.has("isFormBill")) {
					for (FilterItemInfo item : ((ReportShowParameter) param).getReportQueryParam().getFilter().getFilterItems()) {
						System.out.println("query filter " + item.getPropName() + " = " + item.getValue());
					}
				}
				break;
			case "set":
				setValues(view, arg);
				break;
			case "show":
				for (JsonNode key : arg) {
					System.out.println(key.asText() + " = " + shown(view.getModel().getValue(key.asText())));
				}
				break;
			case "f7":
				selector = f7(view, arg.asText());
				System.out.println(selector == null ? "cancelled" : "form " + selector.getFormId() + " of " + selector.getBillFormId()
						+ ", filter " + selector.getListFilterParameter().getFilter() + ", filters " + selector.getListFilterParameter().getQFilters()
						+ ", custom " + selector.getCustomParams() + ", approved only " + selector.isShowApproved()
						+ (selector.isHasRight() ? ", rights given, use org " + selector.getUseOrgId() + ", org isolation " + selector.isIsolationOrg() : ""));
				break;
			case "query":
				ReportQueryParam queryParam = query(view, (AbstractReportFormPlugin) view.getPlugin());
				System.out.println(queryParam == null ? "refused" : "custom params " + shown(queryParam.getCustomParam()));
				break;
			case "operation":
				view.invokeOperation(arg.asText());
				break;
			case "confirm":
				confirm(view, MessageBoxResult.valueOf(arg.asText()));
				break;
			case "closed":
				closed(selector.getCloseCallBack(), view, list(arg, JsonNode::asLong).toArray());
				break;
			case "rows":
				ReportList list = (ReportList) view.getControl("reportlistap");
				list.getReportModel().getRows().clear();
				arg.forEach(row -> list.getReportModel().getRows().add(new ObjectMapper().convertValue(row, Map.class)));
				break;
			case "hyperlink":
				hyperlink(view, arg.path("field").asText(), arg.path("row").asInt());
				break;
			case "print":
				printRows(arg.asText());
				break;
			case "cache":
				System.out.println(arg.asText() + " = " + AppCache.get("salprofit").get(arg.asText(), String.class));
				break;
			default:
				throw new IllegalArgumentException("unknown step " + kind);
			}
			SCMCThread.awaitAll();
			printAsked(view, asked);
		}
		return view;
	}

	/** Prints what the view was asked from the {@code from}th line on. */
	static void printAsked(FormView view, int from) {
		for (String line : view.asked.subList(from, view.asked.size())) {
			System.out.println("  " + line);
		}
	}

	/** Opens a form as the host does: view and model by the form metadata, then preOpenForm, registerListener, afterCreateNewData, beforeBindData, afterBindData. */
	static FormView openForm(AbstractFormPlugin plugin, FormShowParameter param) {
		plugin.preOpenForm(new PreOpenFormEventArgs(param));
		FormView view = new FormView(param);
		if (param instanceof ReportShowParameter) {
			view.addControl(new ReportList("reportlistap"));
		}
		view.bind(plugin);
		EventObject e = new EventObject(view);
		plugin.registerListener(e);
		plugin.afterCreateNewData(e);
		plugin.beforeBindData(e);
		plugin.afterBindData(e);
		return view;
	}

	/** Sets the input's field values through the model (so the plug-in hears each change), converted by the form metadata. */
	static void setValues(FormView view, JsonNode values) {
		values.fields().forEachRemaining(f -> view.getModel().setValue(f.getKey(), valueOf(view.getModel().getProperty(f.getKey()), f.getValue())));
	}

	/** The values of a JSON array, each read by {@code read}. */
	static <T> List<T> list(JsonNode array, Function<JsonNode, T> read) {
		List<T> list = new ArrayList<>();
		array.forEach(item -> list.add(read.apply(item)));
		return list;
	}

	/** The report filter the host builds from the model: every field's value, the base data objects of multi base data fields. */
	static FilterInfo filterOf(FormView view) {
		FilterInfo filter = new FilterInfo();
		for (String key : view.getModel().getFieldTypes().keySet()) {
			Object value = view.getModel().getValue(key);
			if (value instanceof MulBasedataDynamicObjectCollection) {
				DynamicObjectCollection objects = new DynamicObjectCollection();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					objects.add((DynamicObject) row.get("fbasedataid"));
				}
				value = objects;
			}
			filter.addFilterItem(key, value);
		}
		return filter;
	}

	/** A query as the host runs it: the filter from the model, verifyQuery, and beforeQuery when it passes; null when refused. */
	static ReportQueryParam query(FormView view, AbstractReportFormPlugin plugin) {
		ReportQueryParam param = new ReportQueryParam();
		param.setFilter(filterOf(view));
		if (!plugin.verifyQuery(param)) {
			return null;
		}
		plugin.beforeQuery(param);
		return param;
	}

	/** Opens a field's base data selector as the host does: its control's listeners get the selector's list show parameter; null when cancelled. */
	static ListShowParameter f7(FormView view, String key) {
		IDataEntityProperty property = view.getModel().getProperty(key);
		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_listf7");
		param.setBillFormId(property.getRefEntity());
		BasedataEdit edit = (BasedataEdit) view.getControl(key);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, param);
		for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
			listener.beforeF7Select(e);
		}
		return e.isCancel() ? null : param;
	}

	/** Answers the last confirm box: its plug-in's confirmCallBack. */
	static void confirm(FormView view, MessageBoxResult result) {
		ConfirmCallBackListener listener = view.confirms.get(view.confirms.size() - 1);
		listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), result));
	}

	/** Closes a shown selector with the picked rows: its plug-in's closedCallBack. */
	static void closed(CloseCallBack callBack, FormView view, Object... pks) {
		callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), new ListSelectedRowCollection(pks)));
	}

	/** Clicks a hyperlink cell of the report list. */
	static void hyperlink(FormView view, String field, int row) {
		ReportList list = (ReportList) view.getControl("reportlistap");
		HyperLinkClickEvent e = new HyperLinkClickEvent(list, field, row);
		for (HyperLinkClickListener listener : list.getHyperClickListeners()) {
			listener.hyperLinkClick(e);
		}
	}

	/** A model or param value for printing: ids of base data, dates as days. */
	static Object shown(Object value) {
		if (value instanceof MulBasedataDynamicObjectCollection) {
			List<Object> ids = new ArrayList<>();
			((DynamicObjectCollection) value).forEach(row -> ids.add(row.get("fbasedataid_id")));
			return ids;
		}
		if (value instanceof DynamicObjectCollection) {
			List<Object> ids = new ArrayList<>();
			((DynamicObjectCollection) value).forEach(row -> ids.add(row.getPkValue()));
			return ids;
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		}
		if (value instanceof FilterInfo) {
			return "filter of " + ((FilterInfo) value).getFilterItems().size() + " fields";
		}
		if (value instanceof Map) {
			Map<Object, Object> shown = new TreeMap<>();
			((Map<?, ?>) value).forEach((k, v) -> shown.put(k, shown(v)));
			return shown;
		}
		return value;
	}

	/** Prints the live store rows of an entity. */
	static void printRows(String entity) {
		System.out.println("== rows of " + entity);
		for (Map<String, Object> row : DataStore.rows(entity)) {
			System.out.println(shown(row));
		}
	}
}
