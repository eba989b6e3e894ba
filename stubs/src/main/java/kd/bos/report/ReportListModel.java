/* Stand-in of the host platform: the rows shown by a report list. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportListModel {
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public List<Map<String, Object>> getRows() {
		return rows;
	}

	public Object getValue(int rowIndex, String field) {
		return rows.get(rowIndex).get(field);
	}
}
