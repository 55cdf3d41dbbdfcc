// Stand-in for the host platform's after-operation event of an operation plug-in: the rows that went through.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs {

    private final DynamicObject[] dataEntities;
    private final String operationKey;

    public AfterOperationArgs(DynamicObject[] dataEntities, String operationKey) {
        this.dataEntities = dataEntities;
        this.operationKey = operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
