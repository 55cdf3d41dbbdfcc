package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.permission.enums.EnumsDataChangeType;

/**
 * All data rules of a role: the entries of the old model (one rule per app and entity) and the
 * entity data rules of the new model, with the change state against the stored data.
 */
public class DataRulesInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private ILocaleString name;
    private EnumsDataChangeType dataChangeType = EnumsDataChangeType.DEFAULT;
    private List<DataRulesEntryInfo> entryInfos = new ArrayList<>();
    private List<EntDataRuleInfo> entDataRuleInfos = new ArrayList<>();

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

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public List<DataRulesEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<DataRulesEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }

    public List<EntDataRuleInfo> getEntDataRuleInfos() {
        return entDataRuleInfos;
    }

    public void setEntDataRuleInfos(List<EntDataRuleInfo> entDataRuleInfos) {
        this.entDataRuleInfos = entDataRuleInfos;
    }

    /**
     * One data rule of the old model, for one app and entity.
     */
    public static class DataRulesEntryInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String appId;
        private String entityNum;
        private DataRuleInfo dataRule;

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

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }
}
