/* Stand-in of the host platform: emptiness test of arrays. */
package kd.bos.entity.plugin.support.util;

public class ObjectUtils {
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
