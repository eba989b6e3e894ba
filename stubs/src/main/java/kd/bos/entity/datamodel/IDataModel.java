/* Stand-in of the host platform: the field values of an open form. */
package kd.bos.entity.datamodel;

public interface IDataModel {
	Object getValue(String key);

	void setValue(String key, Object value);
}
