// Stand-in for the host platform's result of one validator: its error messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Holds one validator's error list and success ids; a null setter argument resets to an empty
 * list, and success means no errors.
 */
public class ValidateResult {

    private boolean showMessage;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setSuccessPkIds(List successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo == null ? new ArrayList<>() : allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }
}
