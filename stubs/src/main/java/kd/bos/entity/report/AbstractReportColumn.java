// Stand-in for the host platform's report grid column: the base of plain, combo and date-time columns.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
