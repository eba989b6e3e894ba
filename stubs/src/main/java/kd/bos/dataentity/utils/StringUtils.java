/* Stand-in of the host platform: string tests. */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	public static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}
