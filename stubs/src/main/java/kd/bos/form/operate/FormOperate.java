// Stand-in for the host platform's form operation: the source of the before/after operation events.
package kd.bos.form.operate;

public class FormOperate {

    private final String operateKey;
    private final String type;

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** Host side: the operation type (save, delete, deleteentry, ...). */
    public String getType() {
        return type;
    }
}
