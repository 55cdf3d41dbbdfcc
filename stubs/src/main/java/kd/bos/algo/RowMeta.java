// Replacement for the host platform's data-set engine: the ordered columns of a data set.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        int n = 0;
        for (Field f : fields) {
            if (f != null) {
                n++;
            }
        }
        this.fields = new Field[n];
        int i = 0;
        for (Field f : fields) {
            if (f != null) {
                this.fields[i] = f;
                index.putIfAbsent(f.getName().toLowerCase(Locale.ROOT), i);
                i++;
            }
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** Column position by name (case-insensitive; the first column of that name), or -1. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
