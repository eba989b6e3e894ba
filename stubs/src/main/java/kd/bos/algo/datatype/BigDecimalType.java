/* Stand-in of the host platform: the BigDecimal column type. */
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
	public BigDecimalType() {
		super("BigDecimal");
	}

	@Override
	public Object convert(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		return new BigDecimal(v.toString().trim());
	}
}
