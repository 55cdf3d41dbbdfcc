// Stand-in for the host platform's report show parameter: opens a report form, optionally as a linked query with preset filters.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam;
    private boolean linkQuery;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** A linked query: the report runs on the given filters as soon as it opens. */
    public boolean isLinkQuery() {
        return linkQuery;
    }

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
    }
}
