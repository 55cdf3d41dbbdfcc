// Stand-in for the host platform's operation error: code, level, the row's primary key and a message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private String errorCode;
    private ErrorLevel level;
    private Object pkValue;
    private String message;
    private String title;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
