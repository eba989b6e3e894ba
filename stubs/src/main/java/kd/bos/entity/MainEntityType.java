/* Stand-in of the host platform: an entity's (or form's) metadata read from metadata/<name>.json. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

	private final String name;
	private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Fields by name, in file order. */
	public Map<String, IDataEntityProperty> getFields() {
		return fields;
	}

	/** Fields by name, in file order (entry fields are listed in the same file). */
	public Map<String, IDataEntityProperty> getAllFields() {
		return fields;
	}

	void addField(String name, String type, String displayName, String refEntity, String defaultValue) {
		fields.put(name, new Prop(name, type, new LocaleString(displayName), refEntity, defaultValue));
	}

	private record Prop(String name, String type, LocaleString displayName, String refEntity, String defaultValue)
			implements IDataEntityProperty {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public LocaleString getDisplayName() {
			return displayName;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public String getRefEntity() {
			return refEntity;
		}

		@Override
		public String getDefault() {
			return defaultValue;
		}
	}
}
