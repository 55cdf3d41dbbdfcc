// Stand-in for the host platform's helper that builds show parameters of lists and pickers.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A picker list (F7) of the entity, shown as a modal; multi-select when asked. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entityNumber);
        lsp.setLookUp(true);
        lsp.setMultiSelect(isMultiSelect);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        return lsp;
    }

    /** A picker list (F7) of the entity; the last flag (show the picker's own tree) is not kept. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style,
            boolean showTree) {
        return createShowListForm(entityNumber, isMultiSelect, f7Style);
    }

    /** A picker list (F7) of the entity, as {@link #createShowListForm(String, boolean, int)} in the default style. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        return createShowListForm(entityNumber, isMultiSelect, 0);
    }
}
