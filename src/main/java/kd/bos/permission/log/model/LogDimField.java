/*
 * Holds one field-permission row of a user for the permission log and compares two lists of them.
 * PermDirectLogHelper.getFieldPermListMulti fills every field from t_perm_userfieldperm joined
 * with t_perm_fieldpermdetail, trimming the text columns and mapping the control type through
 * dimTypeInfos. logCompareMutiThread hands the before and after lists to LogDiff.delAndAdd, which
 * matches records with equals.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A field permission of a user on one dimension object, as written to the permission log.
 */
public class LogDimField implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Either the control type read from the row or, when dimTypeInfos has an entry for that type,
     * the second element of that entry.
     */
    private String dimType;
    private Long dimId;
    /**
     * Set to true only when the stored include-sub flag is the text "1"; any other value, null
     * included, gives false.
     */
    private Boolean includeSub;
    private String appId;
    private String entityNumber;
    private String fieldName;
    private String controlMode;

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

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogDimField that = (LogDimField) o;
        // All seven fields take part, so a row whose control mode alone changed, say from one mode
        // to another, yields one "del" record and one "add" record rather than a match.
        return Objects.equals(dimType, that.dimType) && Objects.equals(dimId, that.dimId) && Objects.equals(includeSub, that.includeSub) && Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber) && Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // Built from the same seven fields as equals, so equal records always share a hash code.
        return Objects.hash(dimType, dimId, includeSub, appId, entityNumber, fieldName, controlMode);
    }

    /**
     * Compares the records before and after a change. The result holds "del" (records only in
     * the before list) and "add" (records only in the after list), each a list.
     */
    public static Map<String, Object> logCompareMutiThread(List<LogDimField> preList, List<LogDimField> afterList) {
        return LogDiff.delAndAdd(preList, afterList);
    }
}
