/* Stand-in of the host platform: a report's grouping (key columns, summed quantity columns). */
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.List;

public class GroupPlan {

	private final List<String> keyCols = new ArrayList<>();
	private final List<String> qtyCols = new ArrayList<>();

	public List<String> getKeyCols() {
		return keyCols;
	}

	public List<String> getQtyCols() {
		return qtyCols;
	}
}
