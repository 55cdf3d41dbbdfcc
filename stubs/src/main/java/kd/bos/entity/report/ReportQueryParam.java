// Stand-in for the host platform's report query parameter: the filters and the sort that a report query runs on.
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();
    private String sortInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter == null ? new FilterInfo() : filter;
    }

    /** The grid's column sort, such as "number desc"; null when none. */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
