/*
 * Reads and writes sales application parameters as key/value rows of the sm_param entity. Both
 * getValue and saveParam go through load, so saving a key overwrites its existing row instead of
 * adding another one.
 */
package kd.scmc.sm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售管理应用参数：以 {key, value} 行保存在 sm_param 中
 */
public class SmDbParamServiceHelper {

	private static final String ENTITY = "sm_param";

	/**
	 * 参数值，未保存过时为 null
	 */
	public static String getValue(String key) {
		DynamicObject param = load(key);
		return param == null ? null : param.getString("value");
	}

	/**
	 * 保存参数值，已有的参数改写其值
	 */
	public static void saveParam(String key, String value) {
		DynamicObject param = load(key);
		if (param == null) {
			param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			param.set("key", key);
		}
		param.set("value", value);
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(ENTITY), new Object[] { param });
	}

	private static DynamicObject load(String key) {
		DynamicObject[] params = BusinessDataServiceHelper.load(ENTITY, "id,key,value",
				new QFilter[] { new QFilter("key", "=", key) });
		// When several rows share one key, only the first returned is used; no match gives null,
		// which getValue passes on.
		return params.length == 0 ? null : params[0];
	}
}
