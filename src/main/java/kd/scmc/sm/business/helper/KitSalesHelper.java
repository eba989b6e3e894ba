/*
 * Reports whether kit sales are enabled by reading the stored "kitsales" parameter; only the exact
 * text "true" counts, so an unsaved parameter means off.
 */
package kd.scmc.sm.business.helper;

import kd.scmc.sm.helper.SmDbParamServiceHelper;

/**
 * 套件销售开关
 */
public class KitSalesHelper {

	/** 应用参数：套件销售，"true" 为启用 */
	private static final String KITSALES_PARAM = "kitsales";

	public static boolean isKitSale() {
		return "true".equals(SmDbParamServiceHelper.getValue(KITSALES_PARAM));
	}
}
