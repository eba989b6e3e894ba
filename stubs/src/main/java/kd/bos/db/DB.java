/* Stand-in of the host platform: database services; here only new global ids. */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

	private static final AtomicLong NEXT = new AtomicLong(9_000_000_001L);

	/** A new id, unique in the process (starting at 9000000001). */
	public static long genGlobalLongId() {
		return NEXT.getAndIncrement();
	}
}
