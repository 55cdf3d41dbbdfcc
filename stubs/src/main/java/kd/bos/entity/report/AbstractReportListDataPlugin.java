// Stand-in for the host platform's report data plug-in base: the report runs its query on the filters and shows the rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * A report's data plug-in: the report host calls query with the filters of the report form and
 * shows the rows of the data set it returns.
 */
public abstract class AbstractReportListDataPlugin {

    /**
     * @param queryParam  the filters of the report form and the sort of the grid
     * @param selectedObj the row selected in a left tree or list (null here)
     * @return the report's rows
     */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
