/* Stand-in of the host platform: a join of two DataSetX (a data set join underneath); after on(...).select(...) it is the joined DataSetX. */
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;

public class JoinDataSetX extends DataSetX {
	private final JoinDataSet join;

	JoinDataSetX(JobSession session, JoinDataSet join, DataSet joined) {
		super(session, joined);
		this.join = join;
	}

	public JoinDataSetX on(String leftField, String rightField) {
		join.on(leftField, rightField);
		return this;
	}

	public JoinDataSetX select(String[] leftFields, String[] rightFields) {
		return new JoinDataSetX(session, null, join.select(leftFields, rightFields).finish());
	}
}
