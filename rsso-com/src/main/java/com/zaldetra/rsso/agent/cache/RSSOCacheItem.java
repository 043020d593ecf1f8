/*
 * Mutable value held in the default, oauth and configuration caches: either a token with its
 * service and last verification time, or a configuration map, as set up by the two create
 * factories. Because the cache layer hands out items made by copy, calling a setter on a returned
 * item changes only that item and not the stored one. Equality and hashing cover all four fields.
 */
package com.zaldetra.rsso.agent.cache;

import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOToken;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public final class RSSOCacheItem {
    private SSOToken token;
    private SSOService service;
    private Map<String, Object> config;
    private Instant lastVerify;

    /**
     * Shallow copy: the new item refers to the same token, service, config map and instant, so a
     * change inside the map is visible through both items.
     */
    static RSSOCacheItem copy(RSSOCacheItem item) {
        RSSOCacheItem copy = new RSSOCacheItem();
        copy.setToken(item.getToken());
        copy.setLastVerify(item.getLastVerify());
        copy.setConfig(item.getConfig());
        copy.setService(item.getService());
        return copy;
    }

    /**
     * Configuration-only item; token, service and lastVerify stay null.
     */
    public static RSSOCacheItem create(Map<String, Object> config){
        RSSOCacheItem item = new RSSOCacheItem();
        item.setConfig(config);
        return item;
    }

    /**
     * Token item; config stays null.
     */
    public static RSSOCacheItem create(SSOToken token, SSOService service, Instant lastVerify){
        RSSOCacheItem item = new RSSOCacheItem();
        item.setToken(token);
        item.setService(service);
        item.setLastVerify(lastVerify);
        return item;
    }

    public SSOToken getToken() {
        return token;
    }

    public void setToken(SSOToken token) {
        this.token = token;
    }

    public SSOService getService() {
        return service;
    }

    public void setService(SSOService service) {
        this.service = service;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public Instant getLastVerify() {
        return lastVerify;
    }

    public void setLastVerify(Instant lastVerify) {
        this.lastVerify = lastVerify;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RSSOCacheItem that = (RSSOCacheItem) o;
        return Objects.equals(token, that.token) &&
                Objects.equals(service, that.service) &&
                Objects.equals(config, that.config) &&
                Objects.equals(lastVerify, that.lastVerify);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, service, config, lastVerify);
    }

    @Override
    public String toString() {
        return "RSSOCacheItem{" +
                "token=" + token +
                ", service=" + service +
                ", config=" + config +
                ", lastVerify=" + lastVerify +
                '}';
    }
}
