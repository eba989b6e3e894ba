/* Stand-in of the host platform: helpers of report transforms. */
package kd.bplat.scmc.report.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;

public class TransformUtil {
	/** The row meta index of each column (a missing column throws). */
	public static Map<String, Integer> buildIndexs(RowMeta rowMeta, Collection<String> cols) {
		Map<String, Integer> indexs = new HashMap<>();
		for (String col : cols) {
			indexs.put(col, rowMeta.getFieldIndex(col));
		}
		return indexs;
	}
}
