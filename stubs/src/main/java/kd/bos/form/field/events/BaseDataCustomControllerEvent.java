// Stand-in for the host platform's base-data controller event: the look-up's show parameter and the filters to add.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    /** Adds a filter to the look-up. */
    public void addQFilter(QFilter filter) {
        if (filter != null) {
            qfilters.add(filter);
        }
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
