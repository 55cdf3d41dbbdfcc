// Stand-in for the host platform's form operation: the source of the before/after operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final String type;

    public FormOperate(String operateKey, String type) {
        super(operateKey);
        this.type = type;
    }

    /** Host side: the operation type (save, delete, deleteentry, ...). */
    public String getType() {
        return type;
    }

    private OperateOption option = OperateOption.create();

    /** The options the operation runs with; plug-ins set variables on them before it runs. */
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }
}
