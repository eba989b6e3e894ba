/* Stand-in of the host platform: translated texts; returns the given text, formatted with its arguments if any. */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
