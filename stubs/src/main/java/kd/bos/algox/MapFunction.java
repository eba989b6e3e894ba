/* Stand-in of the host platform: a row-by-row function of a DataSetX; the engine sets the source row meta before use. */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class MapFunction {
	protected RowMeta sourceRowMeta;

	public void setSourceRowMeta(RowMeta sourceRowMeta) {
		this.sourceRowMeta = sourceRowMeta;
	}

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	public abstract RowX map(RowX row);

	public abstract RowMeta getResultRowMeta();
}
