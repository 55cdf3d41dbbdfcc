// Stand-in for the host platform's operation base class: the operation key and the options it runs with.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }
}
