/*
 * Serializable holder for one old-model data rule: its identity (id, number, localized name), the
 * app and entity it belongs to, an enable flag and a detail flag, and two lists of entries. Each
 * nested entry class carries a key and another DataRuleInfo, so rules can nest to whatever depth
 * callers build. Nothing is computed here. All state is set and read through accessors, and the
 * getters hand out the stored lists themselves, not copies.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A data rule of an entity (old model): the rule per permission item and per base-data property.
 */
public class DataRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private String appId;
    private String entityNum;
    /**
     * Boxed, so an unset enable flag reads as null and callers must tell null apart from false.
     * The detail flag below is primitive and starts as false.
     */
    private Boolean enable;
    private boolean detail;
    /**
     * Both lists start empty, not null, so a fresh rule can be iterated at once. A list returned
     * by its getter is this rule's own, so adding to it changes the rule. A setter stores whatever
     * list it is given, null included.
     */
    private List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();
    private List<BdPropsDataRule> bdPropsDataRule = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public List<PermItemsDataRule> getPermItemsDataRule() {
        return permItemsDataRule;
    }

    public void setPermItemsDataRule(List<PermItemsDataRule> permItemsDataRule) {
        this.permItemsDataRule = permItemsDataRule;
    }

    public List<BdPropsDataRule> getBdPropsDataRule() {
        return bdPropsDataRule;
    }

    public void setBdPropsDataRule(List<BdPropsDataRule> bdPropsDataRule) {
        this.bdPropsDataRule = bdPropsDataRule;
    }

    /**
     * The data rule that applies to one permission item.
     */
    public static class PermItemsDataRule implements Serializable {
        private static final long serialVersionUID = 1L;

        private String permItemId;
        /**
         * Same type as the outer class, so this entry's rule can carry its own per-item and
         * per-property lists in turn.
         */
        private DataRuleInfo dataRule;

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }

    /**
     * The data rule that applies to one base-data property (its key and referenced entity).
     */
    public static class BdPropsDataRule implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The key of the property on this rule's entity. The next field holds the entity that the
         * property refers to. Both are free strings with no check that they match real metadata.
         */
        private String propKey;
        private String propEntNum;
        private DataRuleInfo dataRule;

        public String getPropKey() {
            return propKey;
        }

        public void setPropKey(String propKey) {
            this.propKey = propKey;
        }

        public String getPropEntNum() {
            return propEntNum;
        }

        public void setPropEntNum(String propEntNum) {
            this.propEntNum = propEntNum;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }
}
