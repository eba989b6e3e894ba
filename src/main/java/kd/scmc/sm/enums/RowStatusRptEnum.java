/*
 * Report row status codes: "B" for finished rows, "A" for unfinished ones.
 */
package kd.scmc.sm.enums;

/**
 * 报表行状态（已完成：行关闭或行终止；未完成）
 */
public enum RowStatusRptEnum {
	FINISH("B"),
	UNFINISH("A");

	private final String value;

	RowStatusRptEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
