// Replacement for the host platform's multi-select combo field property: its items come from the entity metadata.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.host.data.EntityField;

public class MulComboProp extends EntityField {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public MulComboProp(String name, String column, List<ValueMapItem> items) {
        super(name, column, "combo", null, false);
        if (items != null) {
            comboItems.addAll(items);
        }
    }

    /** The items (the list itself: callers may add to it). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
