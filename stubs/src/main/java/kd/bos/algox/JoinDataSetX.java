/* Stand-in of the host platform: a join of two DataSetX; after on(...).select(...) it is the joined DataSetX. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

public class JoinDataSetX extends DataSetX {
	private final DataSetX left;
	private final DataSetX right;
	private final JoinType type;
	private final List<String[]> keys = new ArrayList<>();

	JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
		super(left.session, null);
		this.left = left;
		this.right = right;
		this.type = type;
	}

	private JoinDataSetX(DataSetX left, DataSet joined) {
		super(left.session, joined);
		this.left = null;
		this.right = null;
		this.type = null;
	}

	public JoinDataSetX on(String leftField, String rightField) {
		keys.add(new String[] { leftField, rightField });
		return this;
	}

	public JoinDataSetX select(String[] leftFields, String[] rightFields) {
		JoinDataSet join = left.data.join(right.data, type);
		keys.forEach(k -> join.on(k[0], k[1]));
		return new JoinDataSetX(left, join.select(leftFields, rightFields).finish());
	}
}
