// Stand-in for the host platform's combo report column: a column whose values show as the names of its items.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }
}
