// Stand-in for the host platform's operation result: saved primary keys, errors and validation messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos = new HashMap<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setSuccessPkIds(List successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos == null ? new HashMap<>() : billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo == null ? new ArrayList<>() : allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult == null ? new ValidateResultCollection() : validateResult;
    }

    /** The operation's own errors followed by the validators' messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(success ? "success" : "failed").append(", saved ").append(successPkIds.size());
        if (message != null && !message.isEmpty()) {
            sb.append(", ").append(message);
        }
        for (IOperateInfo info : getAllErrorOrValidateInfo()) {
            Object no = info.getPkValue() == null ? null : billNos.get(info.getPkValue());
            sb.append("; ").append(no == null ? "" : no + ": ").append(info.getMessage());
        }
        return sb.toString();
    }
}
