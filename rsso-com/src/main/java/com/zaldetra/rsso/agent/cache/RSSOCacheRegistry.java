/*
 * Process-wide registry that maps a cache name to its RSSOCache, with constants for the four names
 * RSSOCacheConfigurer registers. Looking up a name that is not registered throws
 * IllegalStateException rather than returning null.
 */
package com.zaldetra.rsso.agent.cache;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RSSOCacheRegistry {

    public final static String CONF = "configuration";
    public final static String DEFAULT = "default";
    public final static String OAUTH = "oauth";
    public final static String JWKS = "jwks";

    private static final ConcurrentMap<String, RSSOCache<String, ?>> REGISTRIES = new ConcurrentHashMap<>();

    private RSSOCacheRegistry() {
    }

    public static void add(RSSOCache<String, ?> cache) {
        // Adding under a name already in use invalidates all entries of the old cache before the
        // new one replaces it, inside one atomic compute.
        REGISTRIES.compute(cache.getName(), (key, existingCache) -> {
            Optional.ofNullable(existingCache).ifPresent(RSSOCache::invalidateAll);
            return Objects.requireNonNull(cache);
        });
    }

    /**
     * The class argument only sets the generic value type at the call site; the cache returned is
     * whatever is registered under name.
     */
    public static <T> RSSOCache<String, T> get(String name, Class<T> clazz) {
        return get(name);
    }

    public static RSSOCache get(String name) {
        Objects.requireNonNull(name);
        RSSOCache cache = REGISTRIES.get(name);
        if (cache == null) {
            throw new IllegalStateException("Registry does not contain the cache with such name.");
        }
        return cache;
    }

    public static Set<String> names() {
        // Returns the map's live key set view, so it reflects later adds and removes.
        return REGISTRIES.keySet();
    }

    public static boolean exists(String key) {
        Objects.requireNonNull(key);
        return REGISTRIES.containsKey(key);
    }

    public static void clear() {
        REGISTRIES.clear();
    }

    public static void remove(String key) {
        Objects.requireNonNull(key);
        REGISTRIES.remove(key);
    }
}
