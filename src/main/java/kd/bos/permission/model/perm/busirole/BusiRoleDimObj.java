/*
 * Describes one dimension object of a business role: the two-level control type, the object by id,
 * by number and as a loaded DynamicObject, and whether subordinates are included. Unlike the other
 * entry classes in this package, it does not implement Serializable.
 */
package kd.bos.permission.model.perm.busirole;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension object of a business role (entry of the role): control type (big = number such as
 * "DIM_ORG", small = entity such as "bos_org"), the object and the include-sub flag.
 */
public class BusiRoleDimObj {
    private int lineNum;
    private String busiRoleNum;
    private String entryId;
    private String dimTypeBig;
    private String dimTypeSmall;
    /**
     * dimId, dimNum and dimDyn describe the same object in three forms. Nothing here keeps them in
     * step, so code that sets one must also set any other it relies on.
     */
    private Long dimId;
    private String dimNum;
    private DynamicObject dimDyn;
    /**
     * Boxed Boolean, so null is possible, and unboxing it without a check throws
     * NullPointerException.
     */
    private Boolean includeSub;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getBusiRoleNum() {
        return busiRoleNum;
    }

    public void setBusiRoleNum(String busiRoleNum) {
        this.busiRoleNum = busiRoleNum;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getDimTypeBig() {
        return dimTypeBig;
    }

    public void setDimTypeBig(String dimTypeBig) {
        this.dimTypeBig = dimTypeBig;
    }

    public String getDimTypeSmall() {
        return dimTypeSmall;
    }

    public void setDimTypeSmall(String dimTypeSmall) {
        this.dimTypeSmall = dimTypeSmall;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public DynamicObject getDimDyn() {
        return dimDyn;
    }

    public void setDimDyn(DynamicObject dimDyn) {
        this.dimDyn = dimDyn;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }
}
