/* Stand-in of the host platform: the kinds of tasks of the supply-chain thread pool. */
package kd.bos.ext.scmc.threadpool;

public enum SCMCTaskType {
	SCMC_TRACKLOG
}
