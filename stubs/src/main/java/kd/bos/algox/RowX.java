/* Stand-in of the host platform: a writable row handed to map and reduce functions. */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class RowX {
	final Object[] values;

	public RowX(int size) {
		this(new Object[size]);
	}

	public RowX(Object[] values) {
		this.values = values;
	}

	public int size() {
		return values.length;
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public Long getLong(int index) {
		return (Long) DataType.LongType.convert(values[index]);
	}

	public Integer getInteger(int index) {
		return (Integer) DataType.IntegerType.convert(values[index]);
	}

	public String getString(int index) {
		return (String) DataType.StringType.convert(values[index]);
	}

	public BigDecimal getBigDecimal(int index) {
		return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
	}

	public Date getDate(int index) {
		return (Date) values[index];
	}
}
