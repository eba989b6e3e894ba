/* Stand-in of the host platform: the Integer column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
	public IntegerType() {
		super("Integer");
	}

	@Override
	public Object convert(Object v) {
		return v == null ? null : v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
	}
}
