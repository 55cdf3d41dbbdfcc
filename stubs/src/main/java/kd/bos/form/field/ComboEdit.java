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

    /** Host side: the items offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describeState() {
        String state = super.describeState();
        if (comboItems.isEmpty()) {
            return state;
        }
        StringBuilder sb = new StringBuilder(state);
        sb.append(state.isEmpty() ? "" : "; ").append("items ").append(comboItems);
        return sb.toString();
    }
}
