// Stand-in for the host platform's page cache: values kept for one open page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(List<String> keys);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    String getPageId();
}
