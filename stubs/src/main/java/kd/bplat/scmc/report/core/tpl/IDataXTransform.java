/* Stand-in of the host platform: a transform of a report's distributed data set. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

	DataSetX doTransform(DataSetX srcData);
}
