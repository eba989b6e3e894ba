/* Stand-in of the host platform: a job of the data engine; inputs become DataSetX, outputs are read back after commit (all computed eagerly). */
package kd.bos.algox;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

public class JobSession {
	/** Output rows by output id (ids are unique, so one table serves all sessions). */
	static final Map<String, DataSet> OUTPUTS = new ConcurrentHashMap<>();

	JobSession() {
	}

	public DataSetX fromInput(OrmInput input) {
		return new DataSetX(this, input.read());
	}

	/** The inputs as one union, in order. */
	public DataSetX fromInput(OrmInput[] inputs) {
		DataSet[] rest = Arrays.stream(inputs).skip(1).map(OrmInput::read).toArray(DataSet[]::new);
		return new DataSetX(this, inputs[0].read().union(rest));
	}

	public DataSetX fromInput(DataSetInput input) {
		return new DataSetX(this, input.read());
	}

	public void commit(long timeout, TimeUnit unit) {
	}

	public DataSet readDataSet(String outputId) {
		return OUTPUTS.get(outputId).copy();
	}
}
