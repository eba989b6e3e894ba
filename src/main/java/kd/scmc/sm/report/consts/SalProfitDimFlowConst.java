package kd.scmc.sm.report.consts;

/**
 * @description 毛利预处理任务运行记录实体-维度变化流水
 */
public class SalProfitDimFlowConst {
	/** sm_profitdimflow-毛利预处理任务运行记录实体-维度变化流水 */
	public static final String PROFITDIMFLOW_ENTITY = "sm_profitdimflow";
	/** datadimension-维度 */
	public static final String DATADIMENSION = "datadimension";
	/** opdate-操作日期 */
	public static final String OPDATE = "opdate";
}
