// Stand-in for the host platform's report grid: holds the columns and rows of the last query and shows them.
package kd.bos.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The report grid. The report host fills it (setColumns, setRows) after a query; describeState
 * lists the visible columns (caption, sort/filter flags) and every row, as the user sees them.
 */
public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;
    private List<String> sortable = new ArrayList<>();
    private List<String> filterable = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** Host side: the user clicks the cell of a hyperlink column. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IllegalArgumentException("the report grid has no row " + rowIndex);
        }
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex, rows.get(rowIndex));
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /** Host side: the columns that setSortAndFilter opened for sorting and filtering. */
    public void setSortAndFilter(List<String> sortable, List<String> filterable) {
        this.sortable = sortable;
        this.filterable = filterable;
    }

    @Override
    public String describeState() {
        if (rows == null) {
            return "";
        }
        List<ReportColumn> shown = new ArrayList<>();
        StringBuilder head = new StringBuilder();
        for (AbstractReportColumn c : columns) {
            if (!(c instanceof ReportColumn) || ((ReportColumn) c).isHide()) {
                continue;
            }
            ReportColumn rc = (ReportColumn) c;
            shown.add(rc);
            String flags = (sortable.contains(rc.getFieldKey()) ? "s" : "") + (filterable.contains(rc.getFieldKey()) ? "f" : "");
            head.append(head.length() == 0 ? "" : ", ").append(rc.getFieldKey())
                .append(rc.getCaption() == null ? "" : " \"" + rc.getCaption() + "\"")
                .append(flags.isEmpty() ? "" : " [" + flags + "]");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(rows.size()).append(" rows; columns: ").append(head);
        for (int i = 0; i < rows.size(); i++) {
            sb.append("\n    ").append(i).append(": ");
            boolean first = true;
            for (ReportColumn rc : shown) {
                Object v = rows.get(i).get(rc.getFieldKey());
                if (v == null || v.toString().trim().isEmpty()) {
                    continue;
                }
                sb.append(first ? "" : " | ").append(rc.getFieldKey()).append('=').append(format(rc, v));
                first = false;
            }
        }
        return sb.toString();
    }

    private static String format(ReportColumn column, Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            String label = d.containsProperty("name") ? d.getString("name") : null;
            return d.getPkValue() + (label == null || label.isEmpty() ? "" : " " + label);
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (column instanceof ComboReportColumn) {
            for (ValueMapItem item : ((ComboReportColumn) column).getComboItems()) {
                if (v.toString().equals(item.getValue())) {
                    return item.getName() == null ? v.toString() : item.getName().toString();
                }
            }
        }
        return v.toString().replace("\r", "\\r").replace("\n", "\\n");
    }
}
