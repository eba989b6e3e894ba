/*
 * Holds a total-row plan in final fields set once by the constructor: the text for the row type
 * column, the key columns and the columns to total. The collections are stored as passed.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.util.Collection;

/**
 * 合计行方案：合计行的行类型文字、分组列与合计列
 */
public class SalRowSumPlan {

	private final String sumColumnName;
	private final Collection<String> sumKeyCols;
	private final Collection<String> sumQtyCols;

	public SalRowSumPlan(String sumColumnName, Collection<String> sumKeyCols, Collection<String> sumQtyCols) {
		this.sumColumnName = sumColumnName;
		this.sumKeyCols = sumKeyCols;
		this.sumQtyCols = sumQtyCols;
	}

	public String getSumColumnName() {
		return sumColumnName;
	}

	public Collection<String> getSumKeyCols() {
		return sumKeyCols;
	}

	public Collection<String> getSumQtyCols() {
		return sumQtyCols;
	}
}
