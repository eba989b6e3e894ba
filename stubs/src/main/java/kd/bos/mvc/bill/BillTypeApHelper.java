/* Stand-in of the host platform: bill types; the default one is the store's bos_billtype row marked isdefault. */
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillTypeApHelper {

	/** The id of the bos_billtype row with this billformid and isdefault true, or null. */
	public static Long getDefaultBillTypeId(String entityName) {
		QFilter filter = new QFilter("billformid", "=", entityName).and(new QFilter("isdefault", "=", Boolean.TRUE));
		List<DataStore.Context> rows = DataStore.select("bos_billtype", null, filter.toArray());
		return rows.isEmpty() ? null : ((Number) rows.get(0).get("id")).longValue();
	}
}
