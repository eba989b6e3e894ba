package kd.scmc.sm.report.consts;

/**
 * @description 毛利预处理任务
 */
public class SalProfitPreTaskConst {
	/** sm_salprofitpretask 毛利预处理任务 */
	public static final String PRETASK_ENTITY = "sm_salprofitpretask";
	/** orgdimension-组织 */
	public static final String ORGDIMENSION = "orgdimension";
	/** org-销售组织 */
	public static final String ORG = "org";
	/**treatdatadate-处理数据日期*/
	public static final String TREATDATADATE = "treatdatadate";
}
