/* Stand-in of the host platform: compare types of filter items. */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
	MULTICOMBOBOXLIKE("multicomboboxlike");

	private final String id;

	CompareTypeEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
