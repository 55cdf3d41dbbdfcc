package kd.bos.permission.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;

/**
 * The direct-assignment forms' editing state in the page cache: the original and current permission
 * lines of each permission tree (by tree key: tree_funcperm, tree_fieldperm, tree_dataperm,
 * tree_datarule), the dimensions that changed, were added or removed, and the setting errors. The
 * plug-ins write the sets and error maps back themselves under the same keys; the two info maps go
 * through {@link #putAssignPermOriInfoMap} / {@link #putAssignPermCurInfoMap}.
 */
public class AssignPermCacheUtil {

    private static final String ORI_INFO_MAP = "assignPermOriInfoMap";
    private static final String CUR_INFO_MAP = "assignPermCurInfoMap";
    private static final String[] TREE_KEYS = {"tree_funcperm", "tree_fieldperm", "tree_dataperm", "tree_datarule"};

    private final IPageCache pageCache;

    public AssignPermCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The original lines of each tree, as loaded from the database (every tree key present). */
    public Map<String, Map<String, String>> getAssignPermOriInfoMap() {
        return readInfoMap(ORI_INFO_MAP);
    }

    public void putAssignPermOriInfoMap(Map<String, Map<String, String>> map) {
        pageCache.putBigObject(ORI_INFO_MAP, JSON.toJSONString(map));
    }

    /** The current (edited) lines of each tree (every tree key present). */
    public Map<String, Map<String, String>> getAssignPermCurInfoMap() {
        return readInfoMap(CUR_INFO_MAP);
    }

    public void putAssignPermCurInfoMap(Map<String, Map<String, String>> map) {
        pageCache.putBigObject(CUR_INFO_MAP, JSON.toJSONString(map));
    }

    public Set<String> getDimDataChangeSet() {
        return readSet("dimDataChangeSet");
    }

    public Set<String> getAddDimSet() {
        return readSet("addDimSet");
    }

    public Set<String> getRemoveDimSet() {
        return readSet("removeDimSet");
    }

    public Set<String> getChangeFieldPermDimSet() {
        return readSet("changeFieldPermDimSet");
    }

    public Set<String> getRemoveFieldPermDimSet() {
        return readSet("removeFieldPermDimSet");
    }

    public Set<String> getChangeFpsDimSet() {
        return readSet("changeFpsDimSet");
    }

    public Set<String> getRemoveFpsDimSet() {
        return readSet("removeFpsDimSet");
    }

    public Set<String> getChangeDataPermDimSet() {
        return readSet("changeDataPermDimSet");
    }

    public Set<String> getRemoveDataPermDimSet() {
        return readSet("removeDataPermDimSet");
    }

    public Set<String> getChangeDataRuleDimSet() {
        return readSet("changeDataRuleDimSet");
    }

    public Set<String> getRemoveDataRuleDimSet() {
        return readSet("removeDataRuleDimSet");
    }

    /** Dimensions left without any function permission: dimension key -> its name. */
    public Map<String, String> getEmptyDimMap() {
        return readStringMap("emptyDimMap");
    }

    /** The dimensions of the form: dimension key -> its info. */
    public Map<String, String> getDimInfoMap() {
        return readStringMap("dimInfoMap");
    }

    public Map<String, Map<String, String>> getDataPermSettingErrorMap() {
        String json = pageCache.get("dataPermSettingErrorMap");
        if (json == null || json.isEmpty()) {
            return new HashMap<>(8);
        }
        return JSON.parseObject(json, new TypeReference<HashMap<String, Map<String, String>>>() { });
    }

    public Map<String, Map<String, Map<String, String>>> getDataRuleSettingErrorMap() {
        return readThreeLevelMap("dataRuleSettingErrorMap");
    }

    public Map<String, Map<String, Map<String, String>>> getFPSettingErrorMap() {
        return readThreeLevelMap("fpSettingErrorMap");
    }

    private Map<String, Map<String, String>> readInfoMap(String key) {
        String json = pageCache.getBigObject(key);
        Map<String, Map<String, String>> map = null;
        if (json != null && !json.isEmpty()) {
            map = JSON.parseObject(json, new TypeReference<LinkedHashMap<String, Map<String, String>>>() { });
        }
        if (map == null) {
            map = new LinkedHashMap<>(8);
        }
        for (String treeKey : TREE_KEYS) {
            Map<String, String> inner = map.get(treeKey);
            if (inner == null) {
                map.put(treeKey, new LinkedHashMap<String, String>());
            } else if (!(inner instanceof LinkedHashMap)) {
                map.put(treeKey, new LinkedHashMap<>(inner));
            }
        }
        return map;
    }

    private Set<String> readSet(String key) {
        String json = pageCache.get(key);
        if (json == null || json.isEmpty()) {
            return new HashSet<>(8);
        }
        return JSON.parseObject(json, new TypeReference<HashSet<String>>() { });
    }

    private Map<String, String> readStringMap(String key) {
        String json = pageCache.get(key);
        if (json == null || json.isEmpty()) {
            return new HashMap<>(8);
        }
        return JSON.parseObject(json, new TypeReference<HashMap<String, String>>() { });
    }

    private Map<String, Map<String, Map<String, String>>> readThreeLevelMap(String key) {
        String json = pageCache.get(key);
        if (json == null || json.isEmpty()) {
            return new HashMap<>(8);
        }
        return JSON.parseObject(json, new TypeReference<HashMap<String, Map<String, Map<String, String>>>>() { });
    }
}
