/*
 * Document status codes: "A" for saved and "C" for audited.
 */
package kd.scmc.sm.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
	SAVE("A"),
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
