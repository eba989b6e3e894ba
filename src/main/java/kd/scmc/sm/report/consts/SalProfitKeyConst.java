/*
 * String keys for a sales profit report: an entity name, a filter key, option keys, a prefix and a
 * field name; every field except BILLENTRYID is non-final, so any code can reassign it.
 */
package kd.scmc.sm.report.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>报表常量类</p>
 *
 */
@SdkDeprecated
public class SalProfitKeyConst {

	public static String MAINENTITY = "im_saloutbill";
	 public static String PAGEFILTER = "pagefilter";
	 //是否展示总数量
	 public static String SHOWTOTALQTY = "showtotalqty";
	 
	 //是否按单据分组
	 public static String ISGROUP = "isgroup";
	
	//勾稽反查使用的单据id集合
	 public static String BILLIDS = "billids";
	 //穿透到源单
	 public static String RIGHTALIGS = "right_";
	 
	 public static String SUMFIELD = "linetype";
	 public final static String BILLENTRYID = "billentryid";
}
