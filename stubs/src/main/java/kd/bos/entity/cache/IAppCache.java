/* Stand-in of the host platform: an application's shared cache. */
package kd.bos.entity.cache;

public interface IAppCache {

	<T> T get(String key, Class<T> type);

	/** Puts a value kept for the given seconds. */
	void put(String key, Object value, int timeoutSeconds);

	void clear();
}
