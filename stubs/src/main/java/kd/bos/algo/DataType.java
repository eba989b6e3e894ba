/* Stand-in of the host platform: column data types of the data engine, each converting values to its Java type. */
package kd.bos.algo;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public abstract class DataType {
	public static final DataType LongType = new LongType();
	public static final DataType StringType = new StringType();
	public static final DataType BigDecimalType = new BigDecimalType();
	public static final DataType IntegerType = new IntegerType();
	public static final DataType BooleanType = new BooleanType();
	public static final DataType DateType = new DateType();
	public static final DataType TimestampType = new TimestampType();

	private final String name;

	protected DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Stand-in plumbing: the value as this type's Java type (null stays null); as it is by default. */
	public Object convert(Object value) {
		return value;
	}
}
