// Replacement for the host platform's data-set engine: one named, typed column of a data set.
package kd.bos.algo;

public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
