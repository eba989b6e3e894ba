/* Stand-in of the host platform: an ORM query given as the input of a job session; the query runs when the input is made. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput {
	private final DataSet dataSet;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
	}

	/** The fields of the query; changes to them (e.g. setDataType) hold for the rows read. */
	public RowMeta getRowMeta() {
		return dataSet.getRowMeta();
	}

	/** Stand-in plumbing: the query's rows. */
	public DataSet read() {
		return dataSet;
	}
}
