package com.calberel.utils.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.constructs.blocking.BlockingCache;

/**
 * The one cache of this JVM, in named regions kept in memory with no eviction.
 */
public class CacheHelper {

    private static final CacheHelper instance = new CacheHelper();

    private final CacheManager cacheManager = new CacheManager(new Configuration().name("CacheHelper").updateCheck(false));

    private final Map<String, BlockingCache> regions = new HashMap<String, BlockingCache>();

    public static CacheHelper getInstance() {
        return instance;
    }

    private synchronized BlockingCache getRegion(String region) {
        BlockingCache cache = regions.get(region);
        if (cache == null) {
            Cache plain = new Cache(new CacheConfiguration(region, 0).eternal(true));
            cacheManager.addCache(plain);
            cache = new BlockingCache(plain);
            regions.put(region, cache);
        }
        return cache;
    }

    private static Object value(Element element) {
        return element == null ? null : element.getObjectValue();
    }

    /**
     * Returns the value under the key, without taking the key's lock.
     */
    public Object get(String region, String key) {
        return value(getRegion(region).getQuiet(key));
    }

    /**
     * Returns the value under the key. When there is none, other callers for that key wait until
     * this caller adds it.
     */
    public Object getAndBlock(String region, String key) {
        return value(getRegion(region).get(key));
    }

    /**
     * Stores the value, and lets go the callers that wait for that key.
     */
    public void add(String region, String key, Object value) {
        getRegion(region).put(new Element(key, value));
    }

    public List<String> getKeys(String region) {
        return getRegion(region).getKeys();
    }
}
