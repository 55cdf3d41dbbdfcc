package kd.bos.permission.model;

import java.io.Serializable;

/**
 * Result of a permission service call. Code 0 means success; otherwise msg says what went wrong.
 */
public class PermResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code;
    private String msg;

    public PermResult() {
    }

    public PermResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isOk() {
        return 0 == code;
    }
}
