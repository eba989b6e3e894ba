/*
 * Adds receivable and revenue confirmation amounts to the report data when the report has a sales
 * order source block. The data is grouped by settlement customer and each group goes to
 * JoinFinArBillFunction. That function keeps only the order block columns that are also shown in
 * the report.
 */
package kd.scmc.sm.report.salorder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class JoinFinArBillTransform extends AbstractDataXTransform {

	public JoinFinArBillTransform(ReportDataCtx ctx) {
		super(ctx);
	}

	@Override
	boolean validFields(List<String> fields) {
		// Accepts any field set, so the transform always runs.
		return true;
	}

	@Override
	DataSetX transform(DataSetX srcData) {
		List<SrcBlockConf> srcBlockConf = ctx.getReportConf().getSrcBlockConf();
		SrcBlockConf orderBlockConf = null;
		// If more than one block has the sales order entity, the last one wins.
		for(SrcBlockConf blockConf : srcBlockConf) {
			if ("sm_salorder".equals(blockConf.getSrcEntity())) {
				orderBlockConf = blockConf;
			}
		}
		if (orderBlockConf != null) { 
			// Grouping by customer keeps each reduce call to one customer's rows, which narrows
			// the id sets used in its queries.
			Grouper groupby = srcData.groupBy(new String[]{"settlecustomer"});
			srcData = groupby.reduceGroup(new JoinFinArBillFunction(srcData.getRowMeta(), getShowFields(orderBlockConf)));
		}

		return srcData;
	}
	
	/**
	 * 获取销售订单上面指定的显示字段
	 */
	private String[] getShowFields(SrcBlockConf blockConf) {
		Set<String> allFields = getBigTableFields(ctx);
		Set<String> showFields = new HashSet<String>();
		Map<String, String> repoColSrcColMap = blockConf.getRepoColFullSrcColMap();
		// The keys of the report-to-source column map are the report column names, and only those
		// that the report also shows are kept.
		for(String key : repoColSrcColMap.keySet()) {
			if (allFields.contains(key)) {
				showFields.add(key);
			}
		}
		return showFields.toArray(new String[showFields.size()]);
	}
	
	
	/**
	 * 获取大宽表要展示的字段
	 */
	private Set<String> getBigTableFields(ReportDataCtx ctx) {
		// 合并数量外的分组列，数量列，获得最终大宽表要展示的字段
		Set<String> bigTableCols = new HashSet<>(32);
		bigTableCols.addAll(ctx.getShowKeyCols());// 数量外的分组列
		bigTableCols.addAll(ctx.getShowQtyCols());// 分组的合计列

		// 供应链合并后扩展出来字段对应的分组列和数量列
		ReportConf reportConf = ctx.getReportConf();
		// Each plugin may add the extra columns it contributes to the shown set.
		for (IReportDataHandle plugin : reportConf.getPlugins()) {
			plugin.handleBigtableCols(bigTableCols, ctx);
		}
		return bigTableCols;
	}

}
