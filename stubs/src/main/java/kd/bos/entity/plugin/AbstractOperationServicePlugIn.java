// Stand-in for the host platform's operation plug-in base: hooks of a server-side operation (validators, after the transaction).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();
    private String operationKey;

    public OperateOption getOption() {
        return option;
    }

    /** Host side: the options the operation was called with. */
    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
