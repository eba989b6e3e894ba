/* Stand-in of the host platform: string tests. */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}
