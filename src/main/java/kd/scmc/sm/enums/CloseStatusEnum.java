/*
 * Close status codes stored as strings: "B" means closed, "A" unclosed.
 */
package kd.scmc.sm.enums;

/**
 * 关闭状态
 */
public enum CloseStatusEnum {
	CLOSED("B"),
	UNCLOSED("A");

	private final String value;

	CloseStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
