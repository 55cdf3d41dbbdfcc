// Stand-in for the host platform's list filter parameter: the filters and order of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Holds a list's filters and order text; the filter list is never null, because the default list
 * stays in place and a null given to a constructor or the setter becomes a new empty list.
 */
public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
    }

    public ListFilterParameter(QFilter qFilter, String orderBy) {
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public String toString() {
        return qFilters.toString();
    }
}
