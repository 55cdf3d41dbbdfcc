// Replacement for the host platform's data-set engine: one row of a data set, read by column name.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Object get(String field);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    Date getDate(String field);
}
