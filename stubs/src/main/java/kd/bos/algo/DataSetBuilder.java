// Replacement for the host platform's data-set engine: collects rows one by one into a new data set.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] values);

    DataSet build();
}
