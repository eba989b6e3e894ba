/*
 * Row close status codes stored as strings: "B" row closed, "A" not.
 */
package kd.scmc.sm.enums;

/**
 * 行关闭状态
 */
public enum RowCloseStatusEnum {
	ROWCLOSE("B"),
	UNROWCLOSE("A");

	private final String value;

	RowCloseStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
