// Stand-in for the host platform's business-log batch: the log type and its entries (column maps).
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {

    private final String logType;
    private final List<Map<String, Object>> logs;
    private final boolean async;

    /**
     * @param logType the log type (EnumBDLogType)
     * @param logs    one map per entry: log field name (without the column prefix "f") to value
     * @param async   whether the caller lets the entries be written later
     */
    public BDLogInfo(String logType, List<Map<String, Object>> logs, boolean async) {
        this.logType = logType;
        this.logs = logs;
        this.async = async;
    }

    public String getLogType() {
        return logType;
    }

    public List<Map<String, Object>> getLogs() {
        return logs;
    }

    public boolean isAsync() {
        return async;
    }
}
