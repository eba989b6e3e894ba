/* Stand-in of the host platform: a named output of a job session, read back by its id after commit. */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
	private final String id = UUID.randomUUID().toString();

	public DataSetOutput(RowMeta rowMeta) {
	}

	public String getId() {
		return id;
	}
}
