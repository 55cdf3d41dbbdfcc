package kd.bos.permission.formplugin.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

/**
 * The permission forms' page cache: values put through it are remembered by key (in the page cache
 * itself, so that every plug-in instance of the page sees them) and can all be removed at once, as
 * a form does when it starts over with a new record.
 */
public class PermPageCacheUtil {

    /** The keys of the values put through this helper, as a JSON array. */
    private static final String CUSTOM_KEYS = "PermPageCacheUtil_customKeys";

    /** The keys of the big objects put through this helper, as a JSON array. */
    private static final String CUSTOM_BIG_KEYS = "PermPageCacheUtil_customBigKeys";

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
        remember(CUSTOM_KEYS, key);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public String getBigObject(String key) {
        return pageCache.getBigObject(key);
    }

    public void putBigObject(String key, String value) {
        pageCache.putBigObject(key, value);
        remember(CUSTOM_BIG_KEYS, key);
    }

    /** Removes the big objects of those keys. */
    public void removeBig(List<String> keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            pageCache.removeBigObject(key);
        }
    }

    /**
     * Removes the values and big objects put through this helper for the record being edited. What
     * belongs to the page itself stays: its open parameters and the metadata that the function tree
     * loaded once (see PAGE_KEYS).
     */
    public void removeAllCustomCache() {
        Set<String> kept = new LinkedHashSet<>();
        for (String key : keys(CUSTOM_KEYS)) {
            if (isPageKey(key)) {
                kept.add(key);
            } else {
                pageCache.remove(key);
            }
        }
        Set<String> keptBig = new LinkedHashSet<>();
        for (String key : keys(CUSTOM_BIG_KEYS)) {
            if (isPageKey(key)) {
                keptBig.add(key);
            } else {
                pageCache.removeBigObject(key);
            }
        }
        pageCache.put(CUSTOM_KEYS, JSON.toJSONString(kept));
        pageCache.put(CUSTOM_BIG_KEYS, JSON.toJSONString(keptBig));
    }

    /** Key prefixes of the page's own values: its open parameters, the function tree's metadata, the admin's apps. */
    private static final String[] PAGE_KEYS = {"FormShowParam_", "parentViewPageId", "pageCacheKey_", "hasGet",
        "entAppMap", "entDesignMap", "SYS_CLOUD_APP", "allFuncPermTree_", "pageCache_adminChargeApp"};

    private static boolean isPageKey(String key) {
        for (String prefix : PAGE_KEYS) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void remember(String listKey, String key) {
        Set<String> keys = keys(listKey);
        if (keys.add(key)) {
            pageCache.put(listKey, JSON.toJSONString(keys));
        }
    }

    private Set<String> keys(String listKey) {
        String json = pageCache.get(listKey);
        Set<String> keys = new LinkedHashSet<>();
        if (json != null && !json.isEmpty()) {
            keys.addAll(JSON.parseArray(json, String.class));
        }
        return keys;
    }
}
