package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data rules (new model) of a role, for the permission log: the app and entity pairs
 * they cover, each written as "appId|entityNumber".
 */
public class LogNewDataRuleWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<String> newDRAppEntitySet;

    public Set<String> getNewDRAppEntitySet() {
        return newDRAppEntitySet;
    }

    public void setNewDRAppEntitySet(Set<String> newDRAppEntitySet) {
        this.newDRAppEntitySet = newDRAppEntitySet;
    }

    /**
     * The app and entity pairs as one-entry maps (appId to entity number).
     */
    public List<Map<String, String>> getNewDRAppEntityList() {
        List<Map<String, String>> list = new ArrayList<>(null == newDRAppEntitySet ? 0 : newDRAppEntitySet.size());
        if (null == newDRAppEntitySet) {
            return list;
        }
        for (String appEntity : newDRAppEntitySet) {
            String[] split = appEntity.split("\\|", 2);
            Map<String, String> map = new HashMap<>(2);
            map.put(split[0], split.length > 1 ? split[1] : "");
            list.add(map);
        }
        return list;
    }
}
