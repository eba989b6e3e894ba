/* Stand-in of the host platform: a function over the rows of a group (or a whole DataSetX); the engine sets the source row meta before use. */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
	private RowMeta sourceRowMeta;

	public void setSourceRowMeta(RowMeta sourceRowMeta) {
		this.sourceRowMeta = sourceRowMeta;
	}

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	public abstract void reduce(Iterable<RowX> rows, Collector collector);

	public abstract RowMeta getResultRowMeta();
}
