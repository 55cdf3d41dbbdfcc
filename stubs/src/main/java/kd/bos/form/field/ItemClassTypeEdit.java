// Stand-in for the host platform's item-class type editor: the drop-down of entity types that a companion item-class field picks from.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    @Override
    public String describeState() {
        String text = super.describeState();
        if (!comboItems.isEmpty()) {
            text += (text.isEmpty() ? "" : ", ") + "items " + comboItems;
        }
        return text;
    }
}
