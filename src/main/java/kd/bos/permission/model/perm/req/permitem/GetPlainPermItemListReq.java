package kd.bos.permission.model.perm.req.permitem;

import java.io.Serializable;
import java.util.Set;

/**
 * Asks for the permission items of a control type as a plain list; with returnByField only the
 * fields in returnFieldSet are filled.
 */
public class GetPlainPermItemListReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimType;
    private boolean returnByField;
    private Set<String> returnFieldSet;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public boolean isReturnByField() {
        return returnByField;
    }

    public void setReturnByField(boolean returnByField) {
        this.returnByField = returnByField;
    }

    public Set<String> getReturnFieldSet() {
        return returnFieldSet;
    }

    public void setReturnFieldSet(Set<String> returnFieldSet) {
        this.returnFieldSet = returnFieldSet;
    }
}
