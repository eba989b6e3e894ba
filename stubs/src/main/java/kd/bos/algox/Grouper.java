/* Stand-in of the host platform: a DataSetX grouped by key fields; as a DataSetX it holds the keys and the chained sums. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;

public class Grouper extends DataSetX {
	private final DataSetX source;
	private final String[] keys;
	private final List<String> sums;

	Grouper(DataSetX source, String[] keys, List<String> sums) {
		super(source.session, sum(source, keys, sums));
		this.source = source;
		this.keys = keys;
		this.sums = sums;
	}

	private static DataSet sum(DataSetX source, String[] keys, List<String> sums) {
		GroupbyDataSet groupBy = source.data.groupBy(keys);
		sums.forEach(groupBy::sum);
		return groupBy.finish();
	}

	public Grouper sum(String field) {
		List<String> more = new ArrayList<>(sums);
		more.add(field);
		return new Grouper(source, keys, more);
	}

	/**
	 * Without sums, the function once per group, groups in order of first appearance; with sums chained, the
	 * grouping is its summed rows and the function gets them as one group.
	 */
	@Override
	public DataSetX reduceGroup(GroupReduceFunction function) {
		return sums.isEmpty() ? source.reduce(function, source.data.groups(keys)) : super.reduceGroup(function);
	}
}
