/*
 * Holds shared state for one batch: row metadata fixed at construction, a set of Long ids, a map
 * from a Long key to id sets, and an optional distributed data set paired with its job session.
 */
package kd.scmc.sm.report.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

public class DivideBatchInfo
{
    private Set<Long> imIds = new HashSet<>();

    private Map<Long, Set<Long>> orgToIDs = new HashMap<>();

    private RowMeta rowMeta;

    private DataSetX salOutFullDataSet;

    private JobSession salOutFullSession;

    /**
     * The getters return the live collections, so callers add to them in place.
     */
    public Set<Long> getImIds()
    {
        return imIds;
    }

    public Map<Long, Set<Long>> getOrgToIDs()
    {
        return orgToIDs;
    }

    public DivideBatchInfo(RowMeta rowMeta)
    {
        this.rowMeta = rowMeta;
        // The id set starts out holding 1L, so it is never empty on a new instance.
        imIds.add(1L);
    }

    public RowMeta getRowMeta()
    {
        return rowMeta;
    }

    public DataSetX getSalOutFullDataSet()
    {
        return salOutFullDataSet;
    }

    /**
     * The data set and its session stay null until set.
     */
    public void setSalOutFullDataSet(DataSetX salOutFullDataSet)
    {
        this.salOutFullDataSet = salOutFullDataSet;
    }

    public JobSession getSalOutFullSession()
    {
        return salOutFullSession;
    }

    public void setSalOutFullSession(JobSession salOutFullSession)
    {
        this.salOutFullSession = salOutFullSession;
    }
}
