// Stand-in for the host platform's drop-down field editor: records the items offered.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }

    /** Host side: the items offered (a hidden item is not). */
    public List<ComboItem> getComboItems() {
        List<ComboItem> offered = new ArrayList<>();
        for (ComboItem item : comboItems) {
            if (item.isItemVisible()) {
                offered.add(item);
            }
        }
        return offered;
    }

    @Override
    public String describeState() {
        String state = super.describeState();
        List<ComboItem> offered = getComboItems();
        if (offered.isEmpty()) {
            return state;
        }
        StringBuilder sb = new StringBuilder(state);
        sb.append(state.isEmpty() ? "" : "; ").append("items ").append(offered);
        return sb.toString();
    }
}
