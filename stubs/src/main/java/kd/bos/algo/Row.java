/* Stand-in of the host platform: one row of a data set, read by field index or name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String field) {
		return values[meta.getFieldIndex(field)];
	}

	public Long getLong(String field) {
		return (Long) DataType.LongType.convert(get(field));
	}

	public Integer getInteger(String field) {
		return (Integer) DataType.IntegerType.convert(get(field));
	}

	public BigDecimal getBigDecimal(String field) {
		return (BigDecimal) DataType.BigDecimalType.convert(get(field));
	}

	public Date getDate(int index) {
		return (Date) get(index);
	}

	public Boolean getBoolean(String field) {
		return (Boolean) DataType.BooleanType.convert(get(field));
	}
}
