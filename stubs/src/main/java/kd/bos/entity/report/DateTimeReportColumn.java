// Stand-in for the host platform's date-time report column.
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {
}
