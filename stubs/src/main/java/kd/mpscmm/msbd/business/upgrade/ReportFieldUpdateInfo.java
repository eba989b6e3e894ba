/* Stand-in of the host platform: one report field configuration to add; updateReportInfo saves it into scmc_report_conf. */
package kd.mpscmm.msbd.business.upgrade;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The saved row (entity {@code scmc_report_conf}) holds the setters' values, the data source info and the
 * description. A configuration of the same report and field replaces the earlier one.
 */
public class ReportFieldUpdateInfo {

	private static final String ENTITY = "scmc_report_conf";

	private final Map<String, Object> row = new LinkedHashMap<>();
	private DataSourceInfo dataSourceInfo;

	public void setModifyDateUpdate(String modifyDate) {
		row.put("modifydate", modifyDate);
	}

	public void setReportSign(String reportSign) {
		row.put("reportsign", reportSign);
	}

	public void setReportFieldEntity(String entity) {
		row.put("reportfieldentity", entity);
	}

	public void setNewField(String field) {
		row.put("newfield", field);
	}

	public void setSrcEntity(String entity) {
		row.put("srcentity", entity);
	}

	public void setSrcCol(String col) {
		row.put("srccol", col);
	}

	public void setFullSrcCol(String col) {
		row.put("fullsrccol", col);
	}

	public void setDataSegOrg(String field) {
		row.put("datasegorg", field);
	}

	public void setDataSegOrgName(String name) {
		row.put("datasegorgname", name);
	}

	/** The column's data source: block, hidden flag, caption, expression, sum flag, column type, key type. */
	public DataSourceInfo initDataSourceInfo(String block, String hide, String caption, String expression, String sum,
			String colType, String keyType) {
		dataSourceInfo = new DataSourceInfo();
		dataSourceInfo.values.put("block", block);
		dataSourceInfo.values.put("hide", hide);
		dataSourceInfo.values.put("caption", caption);
		dataSourceInfo.values.put("expression", expression);
		dataSourceInfo.values.put("sum", sum);
		dataSourceInfo.values.put("coltype", colType);
		dataSourceInfo.values.put("keytype", keyType);
		return dataSourceInfo;
	}

	/** Saves the configuration as one row of scmc_report_conf. */
	public void updateReportInfo(String description) {
		Map<String, Object> saved = new LinkedHashMap<>(row);
		if (dataSourceInfo != null) {
			saved.putAll(dataSourceInfo.values);
		}
		saved.put("description", description);
		QFilter same = new QFilter("reportsign", "=", row.get("reportsign")).and(new QFilter("newfield", "=", row.get("newfield")));
		for (DataStore.Context old : DataStore.select(ENTITY, null, same.toArray())) {
			saved.put("id", old.get("id"));
		}
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(ENTITY), new Object[] {new DynamicObject(ENTITY, saved)});
	}

	public static class DataSourceInfo {

		private final Map<String, Object> values = new LinkedHashMap<>();

		public void setAfterField(String field) {
			values.put("afterfield", field);
		}
	}
}
