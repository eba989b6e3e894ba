/* Stand-in of the host platform: the Boolean column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
	public BooleanType() {
		super("Boolean");
	}

	@Override
	public Object convert(Object v) {
		return v == null ? null : v instanceof Boolean ? v : (Object) ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
	}
}
