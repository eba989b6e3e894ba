package kd.scmc.sm.report.consts;

/**
 * @description 毛利预处理任务运行记录实体-运行配置子
 */
public class SalProfitDataDimConst {
	/** sm_profitdatadim-毛利预处理任务运行记录实体-业务数据维度子 */
	public static final String PROFITDATADIM_ENTITY = "sm_profitdatadim";
	/** orgdimension-组织 */
	public static final String ORGDIMENSION = "orgdimension";
	/** org-销售组织 */
	public static final String ORG = "org";
	/** startdate-期初日期*/
	public static final String STARTDATE = "startdate";
	/** enddate-期末日期*/
	public static final String ENDDATE = "enddate";
	/** 时间段过滤条件 - 缓存时使用 */
	public static final String DATEFILTER_KEY = "datefilter";
	/** 运行过程中提取出的包含在报表任务中的维度信息 - 缓存时使用 */
	public static final String CONTAINEDDIMS_KEY = "containeddims";
	/** 运行是否使用预处理任务（SM销售统计参数）*/
	public static final String ISPRETASKING_APPCACHE_KEY = "ispretasking";
}
