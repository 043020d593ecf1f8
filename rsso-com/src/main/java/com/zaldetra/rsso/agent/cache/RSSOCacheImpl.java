/*
 * Named cache of RSSOCacheItem values whose reads return a new item built by RSSOCacheItem.copy.
 */
package com.zaldetra.rsso.agent.cache;

import com.github.benmanes.caffeine.cache.Cache;

public final class RSSOCacheImpl extends RSSOCacheBase<RSSOCacheItem> {

    RSSOCacheImpl(String name, Cache<String, RSSOCacheItem> cache) {
        super(name, cache);
    }

    @Override
    protected RSSOCacheItem copy(RSSOCacheItem item) {
        return RSSOCacheItem.copy(item);
    }
}
