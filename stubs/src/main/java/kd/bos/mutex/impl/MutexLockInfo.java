// Stand-in for the host platform's data mutex lock description: which object and operation a lock is for.
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String objectId;
    private final String objectNumber;
    private final String groupId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String dataCenter;

    public MutexLockInfo(String objectId, String objectNumber, String groupId, String entityKey, String operationKey,
            boolean strict, String dataCenter) {
        this.objectId = objectId;
        this.objectNumber = objectNumber;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.dataCenter = dataCenter;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectNumber() {
        return objectNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String getDataCenter() {
        return dataCenter;
    }
}
