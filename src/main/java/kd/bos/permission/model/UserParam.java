package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One user to update through the user service: the values to write, and afterwards whether it
 * worked and, if not, why.
 */
public class UserParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Map<String, Object> dataMap;
    private boolean success;
    private String msg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
