/*
 * Sorts the report data by business date and bill number, both descending, and then by row
 * sequence ascending. Sort fields that are missing from the data are dropped first. When sum key
 * columns exist, the sort goes through the subtotal-aware helper with those columns as group
 * dimensions; otherwise a plain orderBy is used.
 */
package kd.scmc.sm.report.salorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.mpscmm.msbd.business.helper.DataSetXHelper;

public class OrderByTransform extends AbstractDataXTransform {
	private static String[] mustFields = new String[] {"bizdate", "billno", "rowseq"};
	/**
	 * Each entry is a field name, a space and a direction, and the field name is matched against
	 * the row metadata.
	 */
	private static String[] orderByFields = new String[] {"bizdate desc", "billno desc", "rowseq asc"};
	
	public OrderByTransform(ReportDataCtx ctx) {
		super(ctx);
	}

	@Override
	boolean validFields(List<String> fields) {
		return true;
	}

	@Override
	DataSetX transform(DataSetX srcData) {
		Set<String> sumKeyCols = ctx.getSumKeyCols();
		String[] orderByFlds = removeUnOrderField(srcData.getRowMeta(), orderByFields);
		String[] groupDimensions = sumKeyCols.toArray(new String[0]);
		// The two conditions exclude each other, so at most one sort runs; if no sort field exists
		// in the data, it is returned unsorted.
		if (!ObjectUtils.isEmpty(orderByFlds) && !ObjectUtils.isEmpty(groupDimensions)) {
			srcData = DataSetXHelper.orderByWithSubtotal(srcData, orderByFlds, groupDimensions);
		}	
		if (!ObjectUtils.isEmpty(orderByFlds) && ObjectUtils.isEmpty(groupDimensions)) {
			srcData = srcData.orderBy(orderByFlds);
		}
		return srcData;
	}
	
	/**
	 * 移除行元数据中不存在的排序字段
	 * 
	 * @param rowMeta
	 * @param orderByFields
	 * @return
	 */
	public static String[] removeUnOrderField(RowMeta rowMeta, String[] orderByFields) {
		if (orderByFields == null) {
			return new String[0];
		}
		String[] rowMetaFields = rowMeta.getFieldNames();
		List<String> rowMetaList = Arrays.asList(rowMetaFields);
		List<String> orderByField = new ArrayList<String>();
		for(String fieldStr : orderByFields) {
			// The part before the first space is the field name, so "rowseq asc" is checked as
			// "rowseq" while the whole entry is kept.
			String[] fields = fieldStr.split(" ");
			String field = fields[0];
			if (rowMetaList.contains(field)) {
				orderByField.add(fieldStr);
			}
		}
		return orderByField.toArray(new String[0]);
	}
}
