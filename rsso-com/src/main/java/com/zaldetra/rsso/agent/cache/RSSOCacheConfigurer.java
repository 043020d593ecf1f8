/*
 * Builds the four agent caches from agent configuration and registers them by name in
 * RSSOCacheRegistry. Two timeouts are read as whole seconds, each falling back to its default when
 * the property is missing or not a number. The default cache expires entries 30 minutes after
 * write, the oauth and configuration caches after the token status timeout, and the jwks cache
 * after the jwks timeout counted from last access. Calling init again replaces each registered
 * cache, and the registry clears the old one first.
 */
package com.zaldetra.rsso.agent.cache;

import com.zaldetra.rsso.agent.config.AgentConfig;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalListener;

import java.security.Key;
import java.util.concurrent.TimeUnit;

import sun.util.logging.rsso.Log;

public final class RSSOCacheConfigurer {

    /**
     * Seconds; used when token-status-cache-timeout is absent or unparsable.
     */
    private static final long CACHE_TIMEOUT_SEC_DEFAULT = 180;
    /**
     * Seconds; used when jwks-cache-timeout is absent or unparsable.
     */
    private static final long DEFAULT_JWKS_CACHE_TIMEOUT = 600;

    /**
     * Shared by all four caches; logs each removal with its cause, such as expiry, explicit
     * invalidation or replacement.
     */
    private static RemovalListener<Object, Object> removalListener =
            (key, value, cause) -> Log.debug("CACHE [{}] -> KEY: '{}', VALUE: '{}'"
                    , cause, new ObfuscatedToken(String.valueOf(key)), value);

    private RSSOCacheConfigurer() {
    }

    public static synchronized void init(AgentConfig config) {
        long cacheTimeout = CACHE_TIMEOUT_SEC_DEFAULT;
        long jwksCacheTimeout = DEFAULT_JWKS_CACHE_TIMEOUT;
        String propertyNameForLogging = null;
        try {
            propertyNameForLogging = "token-status-cache-timeout";
            // The value is trimmed before parsing, so ' 300 ' gives 300 seconds, while '5m' throws
            // NumberFormatException and keeps the 180-second default.
            cacheTimeout = Long.parseLong(config.getProperty("token-status-cache-timeout", String.valueOf(CACHE_TIMEOUT_SEC_DEFAULT)).trim());
            Log.info("{}={}", "token-status-cache-timeout", cacheTimeout);
        }
        catch (NumberFormatException e) {
            Log.info("{} property has a bad format. Using a default value.", propertyNameForLogging);
        }
        try {
            propertyNameForLogging = "jwks-cache-timeout";
            jwksCacheTimeout = Long.parseLong(config.getProperty("jwks-cache-timeout", String.valueOf(DEFAULT_JWKS_CACHE_TIMEOUT)).trim());
            Log.info("{}={}", "jwks-cache-timeout", jwksCacheTimeout);
        }
        catch (NumberFormatException e) {
            Log.info("{} property has a bad format. Using a default value.", propertyNameForLogging);
        }

        Cache<String, RSSOCacheItem> regular = Caffeine.newBuilder()
                .removalListener(removalListener)
                .expireAfterWrite(30, TimeUnit.MINUTES).build();
        RSSOCacheRegistry.add(new RSSOCacheImpl(RSSOCacheRegistry.DEFAULT, regular));

        Cache<String, RSSOCacheItem> oAuth = Caffeine.newBuilder()
                .removalListener(removalListener)
                .expireAfterWrite(cacheTimeout, TimeUnit.SECONDS).build();
        RSSOCacheRegistry.add(new RSSOCacheImpl(RSSOCacheRegistry.OAUTH, oAuth));

        Cache<String, RSSOCacheItem> app = Caffeine.newBuilder()
                .removalListener(removalListener)
                .expireAfterWrite(cacheTimeout, TimeUnit.SECONDS).build();
        RSSOCacheRegistry.add(new RSSOCacheImpl(RSSOCacheRegistry.CONF, app));

        // Unlike the other caches this uses expireAfterAccess, so with the default of 600 a key is
        // dropped only after ten minutes without being read.
        Cache<String, Key> jwks = Caffeine.newBuilder()
                .removalListener(removalListener)
                .expireAfterAccess(jwksCacheTimeout, TimeUnit.SECONDS).build();
        RSSOCacheRegistry.add(new RSSOCacheJwksImpl(RSSOCacheRegistry.JWKS, jwks));
    }

}
