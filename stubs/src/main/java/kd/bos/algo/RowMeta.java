/* Stand-in of the host platform: the ordered fields of a data set's rows. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	public String[] getFieldNames() {
		return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(String name) {
		return fields[getFieldIndex(name)];
	}

	public Field getField(String name, boolean throwIfMissing) {
		int index = getFieldIndex(name, throwIfMissing);
		return index < 0 ? null : fields[index];
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	public int getFieldIndex(String name, boolean throwIfMissing) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name)) {
				return i;
			}
		}
		if (throwIfMissing) {
			throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
		}
		return -1;
	}
}
