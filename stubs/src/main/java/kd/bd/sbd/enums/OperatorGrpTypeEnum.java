/* Stand-in of the host platform: operator group types (store rows hold getValue() in opergrptype / operatorgrouptype). */
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {
	SALEGRP("SALEGRP");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
