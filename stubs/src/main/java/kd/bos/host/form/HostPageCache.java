// Stand-in for the host platform's page cache: values of one open page, in memory.
package kd.bos.host.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Holds one page's strings in two in-memory maps, one for plain values and one for big objects;
 * storing null removes the key, and null batch arguments are ignored.
 */
public class HostPageCache extends kd.bos.mvc.cache.PageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> bigObjects = new LinkedHashMap<>();

    public HostPageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        if (keys != null) {
            for (String key : keys) {
                values.remove(key);
            }
        }
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        if (value == null) {
            bigObjects.remove(key);
        } else {
            bigObjects.put(key, value);
        }
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
