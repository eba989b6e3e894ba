/* Stand-in of the host platform: the Long column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
	public LongType() {
		super("Long");
	}

	@Override
	public Object convert(Object v) {
		return v == null ? null : v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
	}
}
