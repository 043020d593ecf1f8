package com.zaldetra.rsso.agent.cache;

import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.github.benmanes.caffeine.cache.Cache;

import java.util.Objects;
import java.util.function.Function;

import sun.util.logging.rsso.Log;

abstract class RSSOCacheBase<V> implements RSSOCache<String, V> {

    private static String MSG_CACHE_CANNOT_BE_NULL = "Cache can't be null";
    private static String MSG_KEY_CANNOT_BE_NULL = "Key can't be null";
    private static String MSG_LAMBDA_CANNOT_BE_NULL = "Lambda function can't be null";

    private final Cache<String, V> cache;
    private final String name;

    RSSOCacheBase(String name, Cache<String, V> cache) {
        this.name = Objects.requireNonNull(name);
        this.cache = Objects.requireNonNull(cache, MSG_CACHE_CANNOT_BE_NULL);
    }

    /**
     * Called on each non-null value returned by getIfPresent and get; subclasses decide whether
     * the caller gets a new object or the stored one.
     */
    protected abstract V copy(V obj);

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public V getIfPresent(String key) {
        Objects.requireNonNull(key, MSG_KEY_CANNOT_BE_NULL);
        V result = cache.getIfPresent(key);

        Log.debug("CACHE ({}) [GET] :: KEY: '{}' -> VALUE: '{}'", getName(), new ObfuscatedToken(key), result);

        return result != null ? copy(result) : null;
    }

    @Override
    public V get(String key, Function<String, V> mappingFunction) {
        Objects.requireNonNull(key, MSG_KEY_CANNOT_BE_NULL);
        Objects.requireNonNull(mappingFunction, MSG_LAMBDA_CANNOT_BE_NULL);
        // Caffeine runs the mapping function only when the key is absent and stores its result; if
        // it returns null nothing is stored and null is returned here.
        V result = cache.get(key, mappingFunction);

        Log.debug("CACHE ({}) [GET] :: KEY: '{}' -> VALUE: '{}'", getName(), new ObfuscatedToken(key), result);

        return result != null ? copy(result) : null;
    }

    @Override
    public void put(String key, V value) {
        Objects.requireNonNull(key, MSG_KEY_CANNOT_BE_NULL);
        Log.debug("CACHE ({}) [PUT] :: KEY: '{}', VALUE: '{}'", getName(), new ObfuscatedToken(key), value);
        cache.put(key, value);
    }

    @Override
    public void invalidate(String key) {
        Objects.requireNonNull(key, MSG_KEY_CANNOT_BE_NULL);
        Log.debug("CACHE ({}) [INVALIDATE] :: KEY: '{}'", getName(), new ObfuscatedToken(key));
        cache.invalidate(key);
    }

    @Override
    public void invalidateAll() {
        Log.debug("CACHE ({}) [INVALIDATE_ALL]", getName());
        cache.invalidateAll();
    }
}
