package example;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.orm.DataStore;
import kd.scmc.sm.helper.SmDbParamServiceHelper;

/**
 * The start of the example: plays the host platform's part for each job of the project.
 * Usage: {@code ReportHost <job id> <input json>}.
 */
public class ReportHost {

	public static void main(String[] args) throws Exception {
		JsonNode in = new ObjectMapper().readTree(new File(args[1]));
		load(in);
		switch (args[0]) {
		default:
			throw new IllegalArgumentException("unknown job " + args[0]);
		}
	}

	/** Loads the input's context, application parameters and business data into the stand-in. */
	static void load(JsonNode in) {
		DataStore.reset();
		DataStore.load(in.path("data"));
		JsonNode ctx = in.path("context");
		RequestContext.get().setCurrUserId(ctx.path("user").asLong());
		RequestContext.get().setOrgId(ctx.path("org").asLong());
		Iterator<Map.Entry<String, JsonNode>> params = in.path("params").fields();
		while (params.hasNext()) {
			Map.Entry<String, JsonNode> param = params.next();
			SmDbParamServiceHelper.saveParam(param.getKey(), param.getValue().asText());
		}
	}

	/** Prints a data set: its columns, then one line per row. */
	static void print(String title, DataSet data) {
		RowMeta meta = data.getRowMeta();
		System.out.println("== " + title);
		System.out.println(String.join(" | ", meta.getFieldNames()));
		for (Row row : data) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < meta.getFieldCount(); i++) {
				line.append(i == 0 ? "" : " | ").append(row.get(i));
			}
			System.out.println(line);
		}
	}
}
