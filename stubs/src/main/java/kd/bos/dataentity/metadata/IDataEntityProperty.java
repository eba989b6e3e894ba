/* Stand-in of the host platform: a field of an entity's metadata. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

	/** Stand-in only: the metadata type (text, date, boolean, decimal, long, integer, combo, basedata, mulbasedata). */
	String getType();

	/** Stand-in only: the referenced entity of a basedata or mulbasedata field. */
	String getRefEntity();

	/** Stand-in only: the field's default value in a form's metadata (as text), or null. */
	String getDefault();
}
