// Stand-in for the host platform's grid data: the rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys == null ? new DynamicObject[0] : dataEntitys;
    }

    /** The end of the rows shown (their count). */
    public int getEndIndex() {
        return dataEntitys.length;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
