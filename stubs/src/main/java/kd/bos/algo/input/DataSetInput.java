/* Stand-in of the host platform: a data set given as the input of a job session. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {
	private final DataSet dataSet;

	public DataSetInput(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	/** Stand-in plumbing: the input's rows. */
	public DataSet read() {
		return dataSet;
	}
}
