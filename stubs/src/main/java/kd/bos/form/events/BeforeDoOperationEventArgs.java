// Stand-in for the host platform's before-operation event: a plug-in may cancel the operation.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Holds selected list rows, set once, and a cancel flag and message (false, null until set).
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
