package kd.bos.permission.api;

import java.io.Serializable;

/**
 * Business role information.
 */
public class BizRoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * One function permission of a business role: the app and the entity it covers.
     */
    public static class BizRolePerm implements Serializable {
        private static final long serialVersionUID = 1L;

        private String bizappid;
        private String entitytypeid;

        public String getBizappid() {
            return bizappid;
        }

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }

        public String getEntitytypeid() {
            return entitytypeid;
        }

        public void setEntitytypeid(String entitytypeid) {
            this.entitytypeid = entitytypeid;
        }
    }
}
