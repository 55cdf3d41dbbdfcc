package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * Filters for permission control types; a null set does not filter.
 * enableSet and sysTreeFilterSet hold flag values ("1"/"0"); numberSet the control-type numbers
 * (such as "DIM_ORG"); excludeBizObjectIdSet and bizObjectIdSet the control-object entities (such
 * as "bos_org") to leave out or to keep.
 */
public class PermCtrlTypeReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<String> enableSet;
    private Set<String> sysTreeFilterSet;
    private Set<String> numberSet;
    private Set<String> excludeBizObjectIdSet;
    private Set<String> bizObjectIdSet;

    public PermCtrlTypeReq() {
    }

    public PermCtrlTypeReq(Set<String> enableSet, Set<String> sysTreeFilterSet, Set<String> numberSet, Set<String> excludeBizObjectIdSet, Set<String> bizObjectIdSet) {
        this.enableSet = enableSet;
        this.sysTreeFilterSet = sysTreeFilterSet;
        this.numberSet = numberSet;
        this.excludeBizObjectIdSet = excludeBizObjectIdSet;
        this.bizObjectIdSet = bizObjectIdSet;
    }

    public Set<String> getEnableSet() {
        return enableSet;
    }

    public void setEnableSet(Set<String> enableSet) {
        this.enableSet = enableSet;
    }

    public Set<String> getSysTreeFilterSet() {
        return sysTreeFilterSet;
    }

    public void setSysTreeFilterSet(Set<String> sysTreeFilterSet) {
        this.sysTreeFilterSet = sysTreeFilterSet;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public void setNumberSet(Set<String> numberSet) {
        this.numberSet = numberSet;
    }

    public Set<String> getExcludeBizObjectIdSet() {
        return excludeBizObjectIdSet;
    }

    public void setExcludeBizObjectIdSet(Set<String> excludeBizObjectIdSet) {
        this.excludeBizObjectIdSet = excludeBizObjectIdSet;
    }

    public Set<String> getBizObjectIdSet() {
        return bizObjectIdSet;
    }

    public void setBizObjectIdSet(Set<String> bizObjectIdSet) {
        this.bizObjectIdSet = bizObjectIdSet;
    }
}
