// Stand-in for the host platform's report form plug-in base: the report host's hooks around a report query.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;

/**
 * Order of a query (kd.bos.host.report.ReportHost): verifyQuery (false stops it), the data
 * plug-in's query, afterCreateColumn, setSortAndFilter, packageData for each row. Export:
 * preProcessExportData on the rows.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** Before the query: false refuses it (the plug-in shows why). */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> list) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
    }

    /** A saved query scheme was loaded into the filter model. */
    public void afterSetModelValue(DynamicObject scheme) {
    }
}
