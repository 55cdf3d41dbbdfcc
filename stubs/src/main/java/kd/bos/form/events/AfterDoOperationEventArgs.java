// Stand-in for the host platform's after-operation event: the operation key that ran.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    private OperationResult operationResult = new OperationResult();

    /** The operation's result (a donothing operation succeeds). */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** Host side: the result of the operation that ran. */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
