/* Stand-in of the host platform: base data visibility by organisation. */
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Base data rows are usable by an org when their createorg or useorg is that org, or when they have no createorg. */
public class BaseDataServiceHelper {

	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
	}

	/** The flag (include shared data) changes nothing here: rows without createorg are always included. */
	public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
		QFilter filter = new QFilter("createorg", "in", orgIds);
		filter.or(new QFilter("useorg", "in", orgIds));
		filter.or(new QFilter("createorg", "is null", null));
		return filter;
	}
}
