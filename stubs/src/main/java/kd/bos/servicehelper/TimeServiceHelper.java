/* Stand-in of the host platform: the server's time. */
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class TimeServiceHelper {

	private static volatile LocalDate fixedToday;

	/** Today at 00:00 (the date set by {@link #setToday}, if any). */
	public static Date today() {
		LocalDate day = fixedToday != null ? fixedToday : LocalDate.now();
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** Stand-in only: fixes "today" (null: the real date again), for repeatable runs. */
	public static void setToday(LocalDate day) {
		fixedToday = day;
	}
}
