package kd.bos.permission.model.perm.resp.bat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of the check before saving imported data: the rows that passed and the errors of the rows
 * that failed, both keyed by sheet row.
 */
public class PermCheckResp<T> {
    private Map<Integer, T> passedMap = new HashMap<>(16);
    private Map<Integer, List<String>> failedErrorMap = new HashMap<>(16);

    public Map<Integer, T> getPassedMap() {
        return passedMap;
    }

    public void setPassedMap(Map<Integer, T> passedMap) {
        this.passedMap = passedMap;
    }

    public Map<Integer, List<String>> getFailedErrorMap() {
        return failedErrorMap;
    }

    public void setFailedErrorMap(Map<Integer, List<String>> failedErrorMap) {
        this.failedErrorMap = failedErrorMap;
    }
}
