/*
 * Appends pre-processed dimension rows from sm_profitdimflow to the report's source data set so
 * that they take part in the gross profit calculation. doTransform reads the "containeddims" list
 * from the context params. When that list is null or empty, the source set is returned unchanged.
 * Otherwise it builds a filter from the dimension ids and the page filter through getPredataFilter
 * and setPreDataFilter, then loads the entity's fields and joins the material group. When the page
 * filter's "isinclude" is false, it maps the rows through SalGrossProfitPreDataResetFunction,
 * reshapes the columns to match the source and unions the two sets.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.sm.report.consts.SalProfitKeyConst;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;

/**
 * 将预处理的维度轧差数据，补充到查询数据集中参与报表的计算
 *
 */
public class SalGrossProfitCompletePreDataTransform implements IDataXTransform {
	private ReportDataCtx ctx;
	private ReportQueryParam queryParam;
	
	private static final Log log = LogFactory.getLog(SalGrossProfitCompletePreDataTransform.class);
	
	/**
	 * Page filter keys. setPreDataFilter reads the collection stored under each key and filters on
	 * the key's text before its last '_'. For example, "customer_f" filters the property
	 * "customer".
	 */
	private static final String[] FILTER_FIELDS = {"customer_f", "bizoperator_f", "biztype_f"};
	
	public SalGrossProfitCompletePreDataTransform(ReportQueryParam queryParam, ReportDataCtx ctx) {
		this.queryParam = queryParam;
		this.ctx = ctx;
	}
	/**
	 * Fields of sm_profitdimflow that are left out of the selector list, so they never reach the
	 * pre-data set.
	 */
	private static List<String> WELDINGFIELDS = Arrays.asList("username", "opname", "opdesc", "opdate", "datadimension");
	
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// Holds the dimension records chosen earlier in the report run; only their "id" values are
		// used here.
		List<DynamicObject> containedDims = (List<DynamicObject>) ctx.getParams().get("containeddims");
		
		log.info("add PreData start ");
		if(containedDims != null && containedDims.size() > 0) {
			log.info("PreData period size: "+containedDims.size());
			// Collecting to a set drops duplicate dimension ids before they go into the "in"
			// condition.
			Set<Long> containedDimIds = containedDims.stream().map(dim -> dim.getLong("id")).collect(Collectors.toSet());
			QFilter datadDmensionFilter = getPredataFilter(containedDimIds);
			String selectors;
			List<String> selector = new ArrayList<>();
			MainEntityType sm_profitDimflowType = EntityMetadataCache.getDataEntityType("sm_profitdimflow");
			sm_profitDimflowType.getAllFields().values().stream().filter(field -> {
				if(SalGrossProfitCompletePreDataTransform.WELDINGFIELDS.contains(field.getName())) {
					return false;
				}
				return true;
			}).forEach(field -> {
				selector.add(field.getName());
			});
			selectors = String.join(",", selector);
			OrmInput predataImput = new OrmInput(SalGrossProfitCompletePreDataTransform.class.getName(), "sm_profitdimflow",
					selectors, datadDmensionFilter.toArray());
			
			DataSetX predataData = ctx.getCurrentJob().fromInput(predataImput);
			SalGrossProfitXQueryHelper queryMaterialExec = new SalGrossProfitXQueryHelper(ctx.getCurrentJob());
			DataSetX materialGroupX = queryMaterialExec.queryMaterialGroup(queryParam);

			// Keeps every pre-data column and adds "group" from the material group set, matched on
			// material.
			predataData = predataData.join(materialGroupX).on("material", "material").select(predataData.getRowMeta().getFieldNames(),
					new String[] {"group"});
			// Defaults to true, so the rows are not mapped through the reset function when there
			// is no page filter.
			boolean isInclude = true;
			Map<String, Object> param = ctx.getParams();
			if(param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
				FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
				isInclude = pageFilter.getBoolean("isinclude");
			}
			//不包含当前月时重置预处理数据
			if(!isInclude) {
				predataData = predataData.map(new SalGrossProfitPreDataResetFunction(predataData.getRowMeta()));
			}
			
			// The column alignment below is needed because the union expects both sets to have the
			// same columns.
			Field[] preDataFields = predataData.getRowMeta().getFields();
			
			Field[] srcDataFields = srcData.getRowMeta().getFields();
			//先处理源数据不存在预处理数据字段
			List<Field> removeFields = Arrays.stream(preDataFields)
			    .filter(field -> !Arrays.stream(srcDataFields).anyMatch(srcField -> srcField.getName().equals(field.getName()))).collect(Collectors.toList());
			// Drops pre-data columns that the source set lacks; the union would otherwise see
			// extra columns.
			if(removeFields != null) {
				predataData = predataData.removeFields(removeFields.stream().map(Field::getName).toArray(String[]::new));
			}
			
			//源数据补充预处理数据没有的默认值
			Field[] preDataFields_X = predataData.getRowMeta().getFields();
			// Source columns that the pre-data set lacks are added to it with a default value for
			// their type.
			List<Field> addFields = Arrays.stream(srcDataFields)
				    .filter(field -> !Arrays.stream(preDataFields_X).anyMatch(preField -> preField.getName().equals(field.getName()))).collect(Collectors.toList());
			if(addFields != null) {
				Object[] defaultValues = new Object[addFields.size()];
				for(int i=0;i<addFields.size();i++) {
					// The value passed in is null, so the default depends only on the type. A
					// BigDecimal column gets ZERO and a Long column gets 0L, while a String column
					// stays null.
					defaultValues[i] = this.defaultValue4Null(null, addFields.get(i).getDataType());
				}
				predataData = predataData.addFields(addFields.toArray(new Field[addFields.size()]), defaultValues);
			}
			// Reorders the pre-data columns into the source's order, so that both sides of the
			// union line up column by column.
			predataData = predataData.select(Arrays.stream(srcDataFields).map(Field::getName).toArray(String[]::new));
			srcData = srcData.union(predataData);
		}
		log.info("add PreData end ");
		return srcData;
	}
	
	/**
	 * Returns a non-null value unchanged. For null it maps Long to 0L, Integer to 0, BigDecimal to
	 * ZERO and Boolean to false. String, Timestamp, Date and any other type give null.
	 */
	private Object defaultValue4Null(Object value, DataType type) {
		if (value == null) {
			if (type.getName().equals("Long"))
				return 0L;
			if (type.getName().equals("String"))
				return null;
			if (type.getName().equals("BigDecimal"))
				return BigDecimal.ZERO;
			if (type.getName().equals("Timestamp"))
				return null;
			if (type.getName().equals("Date"))
				return null;
			if (type.getName().equals("Integer"))
				return 0;
			if (type.getName().equals("Boolean"))
				return false;
			return value;
		} 
		return value;
	}
	/**
	 * Reads the collection under prop's text after the first '.'; with no '.', indexOf gives -1,
	 * so the whole name is used. It collects the "id" of each entry and ANDs an "in" condition on
	 * the text before the last '_'. A null or empty collection returns the filter untouched.
	 */
	private QFilter setPreDataFilter(FilterInfo filterInfo, QFilter filter, String prop) {
		DynamicObjectCollection values = filterInfo.getDynamicObjectCollection(prop.substring(prop.indexOf('.') + 1));
		if (values != null && values.size() > 0) {
			List<Object> pks = new ArrayList<>();
			for (DynamicObject data : values) {
				pks.add(data.get("id"));
			}
			return filter.and(new QFilter(prop.substring(0, prop.lastIndexOf('_')), "in", pks.toArray()));
		}
		return filter;
	}
	
	/**
	 * Always starts from the condition "datadimension in ids". Without a page filter, that is the
	 * only condition. With one, a "radiogroup" of "1" limits "org" to entrysettleorg_f, and any
	 * other value limits "salorg" to bizorg_f. It then limits material when material_f has entries
	 * and applies each FILTER_FIELDS key.
	 */
	private QFilter getPredataFilter(Set<Long> containedDimIds) {
		QFilter datadDmensionFilter = new QFilter("datadimension", "in", containedDimIds);
		Map<String, Object> param = ctx.getParams();
		if(param != null && param.get(SalProfitKeyConst.PAGEFILTER) != null) {
			FilterInfo pageFilter = (FilterInfo) param.get(SalProfitKeyConst.PAGEFILTER);
			String value = pageFilter.getString("radiogroup");
			if(!"1".equals(value)) {
				DynamicObjectCollection orgColl = pageFilter.getDynamicObjectCollection("bizorg_f");
				datadDmensionFilter.and(new QFilter("salorg", "in", orgColl.stream().map(salorg -> salorg.getLong("id")).collect(Collectors.toList())));
			}else {
				DynamicObjectCollection orgColl = pageFilter.getDynamicObjectCollection("entrysettleorg_f");
				datadDmensionFilter.and(new QFilter("org", "in", orgColl.stream().map(salorg -> salorg.getLong("id")).collect(Collectors.toList())));
			}
			DynamicObjectCollection datas = pageFilter.getDynamicObjectCollection("material_f");
			if(datas != null && datas.size() > 0) {
				List<Object> pks = new ArrayList<>();
				for(DynamicObject data:datas) {
					pks.add(data.get("id"));
				}
				datadDmensionFilter.and(new QFilter("material", "in", pks.toArray()));
			}
			for(String prop:FILTER_FIELDS) {
				this.setPreDataFilter(pageFilter, datadDmensionFilter, prop);
			}
		}
		return datadDmensionFilter;
	}
}
