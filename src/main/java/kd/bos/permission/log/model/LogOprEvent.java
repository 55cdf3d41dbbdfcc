/*
 * Groups one operation rule with four lists of objects, added, deleted, enabled and disabled, as
 * one event of the permission log. All five values are set once in the constructor and only read
 * back afterwards, since the class has no setters.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;

/**
 * Snapshot of an operation rule event for the permission log (serialised to JSON).
 */
public class LogOprEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private LogOprInfo oprInfo;
    private List<Object> addObjList;
    private List<Object> delObjList;
    private List<Object> enableObjList;
    private List<Object> disableObjList;

    /**
     * The lists are kept as the same references the caller passed, so later changes to them show
     * in the event, and a null list stays null.
     */
    public LogOprEvent(LogOprInfo oprInfo, List<Object> addObjList, List<Object> delObjList, List<Object> enableObjList, List<Object> disableObjList) {
        this.oprInfo = oprInfo;
        this.addObjList = addObjList;
        this.delObjList = delObjList;
        this.enableObjList = enableObjList;
        this.disableObjList = disableObjList;
    }

    public LogOprInfo getOprInfo() {
        return oprInfo;
    }

    public List<Object> getAddObjList() {
        return addObjList;
    }

    public List<Object> getDelObjList() {
        return delObjList;
    }

    public List<Object> getEnableObjList() {
        return enableObjList;
    }

    public List<Object> getDisableObjList() {
        return disableObjList;
    }
}
