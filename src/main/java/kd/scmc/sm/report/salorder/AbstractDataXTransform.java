/*
 * Base for transforms of a distributed data set. It reads the incoming field names, asks the
 * subclass through validFields whether they fit, and applies transform only then; otherwise it
 * returns the input unchanged.
 */
package kd.scmc.sm.report.salorder;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public abstract class AbstractDataXTransform implements IDataXTransform {
	/**
	 * The report context that subclasses read their configuration and column sets from.
	 */
	public ReportDataCtx ctx;

	public AbstractDataXTransform(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	abstract boolean validFields(List<String> fields);

	abstract DataSetX transform(DataSetX srcData);

	public DataSetX doTransform(DataSetX srcData) {
		RowMeta rowMeta = srcData.getRowMeta();
		String[] names = rowMeta.getFieldNames();
		List<String> fields = Arrays.asList(names);

		if (validFields(fields)) {
			srcData = transform(srcData);
		}

		return srcData;
	}
}
