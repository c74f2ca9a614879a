// Stand-in for the host platform's type: the caches of the applications, kept in memory by name.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    public static synchronized IAppCache get(String name) {
        Map<String, Object> values = CACHES.computeIfAbsent(name, n -> new HashMap<>());
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
