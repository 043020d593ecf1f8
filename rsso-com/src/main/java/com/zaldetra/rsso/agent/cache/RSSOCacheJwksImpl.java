/*
 * Named cache of keys whose reads return the stored Key object itself rather than a copy.
 */
package com.zaldetra.rsso.agent.cache;

import com.github.benmanes.caffeine.cache.Cache;

import java.security.Key;

public class RSSOCacheJwksImpl extends RSSOCacheBase<Key> {

    RSSOCacheJwksImpl(String name, Cache<String, Key> cache) {
        super(name, cache);
    }

    @Override
    protected Key copy(Key obj) {
        return obj;
    }
}
