package kd.bos.permission.cache.model.log;

import java.io.Serializable;

/**
 * A user group as shown in permission logs.
 */
public class UsrGrpUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String usrGrpNumber;

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }
}
