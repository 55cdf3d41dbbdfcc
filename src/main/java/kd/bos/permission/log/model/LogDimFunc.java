/*
 * Holds one function-permission row of a user for the permission log and compares two lists of
 * them. PermDirectLogHelper.funcRows fills it from t_perm_userpermdetail, or as the subclass
 * LogDimDis from t_perm_disfunperm, trimming text columns and mapping the control type through
 * dimTypeInfos. logCompareMutiThread passes both lists to LogDiff.delAndAdd, which matches records
 * with equals.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A function permission of a user on one dimension object, as written to the permission log.
 */
public class LogDimFunc implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Either the control type read from the row or, when dimTypeInfos has an entry for it, that
     * entry's second element.
     */
    private String dimType;
    private Long dimId;
    /**
     * True only when the include-sub column holds "1".
     */
    private Boolean includeSub;
    private String appId;
    private String entityNumber;
    private String permItemId;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a LogDimDis never equals a
        // LogDimFunc, even with identical values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogDimFunc that = (LogDimFunc) o;
        // All six fields count: the same item on the same object with includeSub turned from false
        // to true appears as one deletion and one addition.
        return Objects.equals(dimType, that.dimType) && Objects.equals(dimId, that.dimId) && Objects.equals(includeSub, that.includeSub) && Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber) && Objects.equals(permItemId, that.permItemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimType, dimId, includeSub, appId, entityNumber, permItemId);
    }

    /**
     * Compares the records before and after a change. The result holds "del" (records only in
     * the before list) and "add" (records only in the after list), each a list.
     */
    public static Map<String, Object> logCompareMutiThread(List<? extends LogDimFunc> preList,
            List<? extends LogDimFunc> afterList) {
        return LogDiff.delAndAdd(preList, afterList);
    }
}
