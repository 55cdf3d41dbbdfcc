// Stand-in for the host platform's selected list row: the row's pk and position.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;
    private int rowKey;
    private String number;
    private String name;

    /** A row by its primary key; the flag (whether it is a sub-row) is not kept. */
    public ListSelectedRow(Object primaryKeyValue, boolean subRow) {
        this(primaryKeyValue);
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
