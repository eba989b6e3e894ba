/* Stand-in of the host platform: a report's source data block (entity, filter, split, column map). */
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.FsSplitListener;

public class SrcBlockConf {

	private String srcEntity;
	private QFilter dataFs;
	private FsSplitListener splitListen;
	private final Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();

	public SrcBlockConf(String srcEntity) {
		this.srcEntity = srcEntity;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	public QFilter getDataFs() {
		return dataFs;
	}

	public void setDataFs(QFilter dataFs) {
		this.dataFs = dataFs;
	}

	public FsSplitListener getSplitListen() {
		return splitListen;
	}

	public void setSplitListen(FsSplitListener splitListen) {
		this.splitListen = splitListen;
	}

	/** Report column → source field path. */
	public Map<String, String> getRepoColFullSrcColMap() {
		return repoColFullSrcColMap;
	}
}
