// Stand-in for the host platform's validation results of an operation, one per validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Gathers non-null validator results, ignoring the key; the error count, merged list and success
 * all come from each result's errors.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        if (result != null) {
            validateErrors.add(result);
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public int getErrorCount() {
        int count = 0;
        for (ValidateResult result : validateErrors) {
            count += result.getAllErrorInfo().size();
        }
        return count;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateErrors) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }
}
