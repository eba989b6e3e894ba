/* Stand-in of the host platform: a data set of a job session; every operation computes at once and returns a new DataSetX. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
	final JobSession session;
	final DataSet data;

	DataSetX(JobSession session, DataSet data) {
		this.session = session;
		this.data = data;
	}

	public RowMeta getRowMeta() {
		return data.getRowMeta();
	}

	public DataSetX select(String... fields) {
		return new DataSetX(session, data.select(fields));
	}

	/** Appends the fields, every row taking the given constant values. */
	public DataSetX addFields(Field[] fields, Object[] values) {
		List<Field> all = new ArrayList<>(Arrays.asList(getRowMeta().getFields()));
		all.addAll(Arrays.asList(fields));
		List<Object[]> rows = new ArrayList<>();
		for (Object[] row : data.rows()) {
			Object[] copy = Arrays.copyOf(row, all.size());
			System.arraycopy(values, 0, copy, row.length, values.length);
			rows.add(copy);
		}
		return new DataSetX(session, new DataSet(new RowMeta(all.toArray(new Field[0])), rows));
	}

	public DataSetX removeFields(String... fields) {
		return new DataSetX(session, data.removeFields(fields));
	}

	/** Each row, copied, through the function; the result has the function's result row meta. */
	public DataSetX map(MapFunction function) {
		function.setSourceRowMeta(getRowMeta());
		RowMeta meta = function.getResultRowMeta();
		List<Object[]> rows = new ArrayList<>();
		for (Object[] row : data.rows()) {
			rows.add(function.map(new RowX(row.clone())).values);
		}
		return new DataSetX(session, new DataSet(meta, rows));
	}

	/** The whole set as one group. */
	public DataSetX reduceGroup(GroupReduceFunction function) {
		return reduce(function, List.of(data.rows()));
	}

	DataSetX reduce(GroupReduceFunction function, List<List<Object[]>> groups) {
		function.setSourceRowMeta(getRowMeta());
		RowMeta meta = function.getResultRowMeta();
		List<Object[]> rows = new ArrayList<>();
		for (List<Object[]> group : groups) {
			List<RowX> in = new ArrayList<>();
			for (Object[] row : group) {
				in.add(new RowX(row.clone()));
			}
			function.reduce(in, row -> rows.add(row.values));
		}
		return new DataSetX(session, new DataSet(meta, rows));
	}

	public Grouper groupBy(String[] keys) {
		return new Grouper(this, keys, List.of());
	}

	public DataSetX orderBy(String[] fields) {
		return new DataSetX(session, data.orderBy(fields));
	}

	public DataSetX union(DataSetX... others) {
		return new DataSetX(session, data.union(Arrays.stream(others).map(o -> o.data).toArray(DataSet[]::new)));
	}

	public JoinDataSetX join(DataSetX other) {
		return join(other, JoinType.INNER);
	}

	public JoinDataSetX leftJoin(DataSetX other) {
		return join(other, JoinType.LEFT);
	}

	public JoinDataSetX rightJoin(DataSetX other) {
		return join(other, JoinType.RIGHT);
	}

	public JoinDataSetX fullJoin(DataSetX other) {
		return join(other, JoinType.FULL);
	}

	private JoinDataSetX join(DataSetX other, JoinType type) {
		return new JoinDataSetX(session, data.join(other.data, type), null);
	}

	/** Keeps the rows as the output; the session reads them back by the output's id. */
	public void output(DataSetOutput output) {
		JobSession.OUTPUTS.put(output.getId(), data);
	}
}
