/* Stand-in of the host platform: the String column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
	public StringType() {
		super("String");
	}

	@Override
	public Object convert(Object v) {
		return v == null ? null : v.toString();
	}
}
