/* Stand-in of the host platform: a transform of a report's final data set. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

	DataSet doTransform(DataSet srcData);
}
