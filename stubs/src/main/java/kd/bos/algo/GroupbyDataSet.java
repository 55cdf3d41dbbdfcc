// Replacement for the host platform's data-set engine: a grouping being set up (aggregates), made by finish().
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet groupConcat(String field, String alias, String separator);

    DataSet finish();
}
