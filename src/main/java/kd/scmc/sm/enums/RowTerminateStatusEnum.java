/*
 * Row termination status codes: "B" means terminated, "A" means not terminated.
 */
package kd.scmc.sm.enums;

/**
 * 行终止状态
 */
public enum RowTerminateStatusEnum {
	ROWTERMINATE("B"),
	UNROWTERMINATE("A");

	private final String value;

	RowTerminateStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
