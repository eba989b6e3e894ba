/* Stand-in of the host platform: entry point creating job sessions of the distributed data engine (run in memory here). */
package kd.bos.algox;

public class AlgoX {
	public static JobSession createSession(String name) {
		return new JobSession();
	}
}
