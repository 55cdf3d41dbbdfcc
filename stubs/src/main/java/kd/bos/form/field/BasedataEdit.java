// Stand-in for the host platform's base-data field editor (F7 picker): records the picker's filter.
package kd.bos.form.field;

import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private QFilter qFilter;

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** Host side: the picker's filter. */
    public QFilter getQFilter() {
        return qFilter;
    }

    @Override
    public String describeState() {
        return qFilter == null ? "" : "picker filter: " + qFilter;
    }
}
