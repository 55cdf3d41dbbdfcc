// Stand-in for the host platform's list column field: the property a list column shows.
package kd.bos.entity.datamodel;

public class ListField {

    private final String listFieldKey;

    public ListField(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }
}
