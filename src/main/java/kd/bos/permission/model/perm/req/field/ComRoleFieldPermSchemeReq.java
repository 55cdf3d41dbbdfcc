/*
 * Carries six optional filter sets for common-role field-permission schemes, all passed through
 * the only constructor. Each filter can be read back or replaced through its getter and setter.
 * Roles can be named by id or by number.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

/**
 * Filters for the field-permission schemes of common roles; a null set does not filter. sensitiveSet
 * holds "1" (sensitive schemes) and/or "0".
 */
public class ComRoleFieldPermSchemeReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * roleIdSet holds ids as Strings, whereas fieldPermSchemeIdSet holds its ids as Longs.
     */
    private Set<String> roleIdSet;
    private Set<String> roleNumSet;
    private Set<String> appIdSet;
    private Set<String> entNumSet;
    private Set<Long> fieldPermSchemeIdSet;
    /**
     * A set holding only "1" keeps sensitive schemes only. A set holding only "0" keeps the
     * others, and holding both lets both kinds through.
     */
    private Set<String> sensitiveSet;

    /**
     * The first four parameters are all Set<String>, so swapping, for example, roleIdSet and
     * appIdSet compiles without error. fieldPermSchemeIdSet is the only Set<Long>.
     */
    public ComRoleFieldPermSchemeReq(Set<String> roleIdSet, Set<String> roleNumSet, Set<String> appIdSet, Set<String> entNumSet, Set<Long> fieldPermSchemeIdSet, Set<String> sensitiveSet) {
        this.roleIdSet = roleIdSet;
        this.roleNumSet = roleNumSet;
        this.appIdSet = appIdSet;
        this.entNumSet = entNumSet;
        this.fieldPermSchemeIdSet = fieldPermSchemeIdSet;
        this.sensitiveSet = sensitiveSet;
    }

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public Set<String> getRoleNumSet() {
        return roleNumSet;
    }

    public void setRoleNumSet(Set<String> roleNumSet) {
        this.roleNumSet = roleNumSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<Long> getFieldPermSchemeIdSet() {
        return fieldPermSchemeIdSet;
    }

    public void setFieldPermSchemeIdSet(Set<Long> fieldPermSchemeIdSet) {
        this.fieldPermSchemeIdSet = fieldPermSchemeIdSet;
    }

    public Set<String> getSensitiveSet() {
        return sensitiveSet;
    }

    public void setSensitiveSet(Set<String> sensitiveSet) {
        this.sensitiveSet = sensitiveSet;
    }
}
