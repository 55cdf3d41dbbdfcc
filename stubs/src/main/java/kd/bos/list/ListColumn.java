// Stand-in for the host platform's list column: caption, field and the filter/sort switches of one column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one list column's caption, field, keys and filter and sort switches as plain fields with
 * no checks of their own; visibility starts at 11.
 */
public class ListColumn implements IListColumn {

    private LocaleString caption;
    private String fieldName;
    private String key;
    private String listFieldKey;
    private boolean columnFilter;
    private boolean blankFieldCanOrderAndFilter;
    private boolean columnOrder;
    private int visible = 11;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public boolean isColumnFilter() {
        return columnFilter;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public boolean isBlankFieldCanOrderAndFilter() {
        return blankFieldCanOrderAndFilter;
    }

    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }

    public boolean isColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    /** Visibility bits (0: hidden). */
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
