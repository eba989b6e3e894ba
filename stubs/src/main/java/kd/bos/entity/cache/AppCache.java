/* Stand-in of the host platform: application caches by application id, in memory, with expiry. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

	private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(appId, k -> new MemoryCache());
	}

	private static class MemoryCache implements IAppCache {

		private final Map<String, Object[]> values = new ConcurrentHashMap<>();

		@Override
		public <T> T get(String key, Class<T> type) {
			Object[] entry = values.get(key);
			if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
				return null;
			}
			return type.cast(entry[0]);
		}

		@Override
		public void put(String key, Object value, int timeoutSeconds) {
			values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
		}

		@Override
		public void clear() {
			values.clear();
		}
	}
}
