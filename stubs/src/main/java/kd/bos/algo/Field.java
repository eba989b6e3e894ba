/* Stand-in of the host platform: a named, typed column of a row meta. */
package kd.bos.algo;

public class Field {
	private final String name;
	private DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public Field(String name, DataType dataType, boolean nullable) {
		this(name, dataType);
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
}
