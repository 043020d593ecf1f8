package com.zaldetra.rsso.agent.cache;

import java.util.function.Function;

/**
 * Named cache abstraction. A null from getIfPresent means the key is absent.
 */
public interface RSSOCache<K, V> {

    /**
     * Gets cache name.
     *
     * @return string
     */
    String getName();

    /**
     * Gets cache entity
     *
     * @param key  entity key
     * @return entity if exist, null otherwise
     */
    V getIfPresent(K key);

    /**
     * Puts entity to cache with key
     *
     * @param key  entity key
     * @param value entity
     */
    void put(K key, V value);

    /**
     * Removes entity with key
     *
     * @param key entity key
     */
    void invalidate(K key);

    /**
     * Clear cache
     */
    void invalidateAll();

    /**
     * Gets entity from cache with key or computes it
     * if entity doesn't exist
     *
     * @param key     entity key
     * @param lambda  lambda to compute entity if it doesn't exist in cache
     * @return entity
     */
    V get(K key, Function<K, V> lambda);

    /**
     * Polls cache entity with key (gets and deletes).
     *
     * @param key entity key
     * @return entity
     */
    default V poll(K key) {
        // This is not atomic: another thread can put or remove the key between the read and the
        // invalidate. Nothing is invalidated when the key is absent.
        V entity = getIfPresent(key);
        if (entity != null) {
            invalidate(key);
        }
        return entity;
    }
}
