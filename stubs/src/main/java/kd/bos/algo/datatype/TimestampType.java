/* Stand-in of the host platform: the Timestamp column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
	public TimestampType() {
		super("Timestamp");
	}
}
