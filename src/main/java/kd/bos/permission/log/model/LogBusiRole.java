package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.util.ListUtil;

/**
 * A business role of a user, as written to the permission log.
 */
public class LogBusiRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bizRoleId;

    public String getBizRoleId() {
        return bizRoleId;
    }

    public void setBizRoleId(String bizRoleId) {
        this.bizRoleId = bizRoleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogBusiRole that = (LogBusiRole) o;
        return Objects.equals(bizRoleId, that.bizRoleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bizRoleId);
    }

    /**
     * The business roles that differ between the two lists: those only before, then those only
     * after.
     */
    public static List<LogBusiRole> logCompare(List<LogBusiRole> preList, List<LogBusiRole> afterList) {
        List<LogBusiRole> diff = ListUtil.removeAll(preList, afterList);
        diff.addAll(ListUtil.removeAll(afterList, preList));
        return diff;
    }
}
