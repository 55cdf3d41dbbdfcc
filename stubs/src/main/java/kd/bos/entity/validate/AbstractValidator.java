// Stand-in for the host platform's operation validator base: checks the rows of an operation and collects error messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Host side: the rows this validator checks. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("validate", level,
            dataEntity == null ? null : dataEntity.getBillPkId());
        info.setMessage(message);
        info.setTitle(dataEntity == null ? null : dataEntity.getBillNo());
        validateResult.addErrorInfo(info);
    }
}
