// Stand-in for the host platform's compare type of a filter column (id, name, operator).
package kd.bos.entity.filter;

import java.util.Objects;

public class CompareType {

    private String id;
    private String name;
    private String value;

    public CompareType() {
    }

    public CompareType(String id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompareType && Objects.equals(id, ((CompareType) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
