// Replacement for the host platform's data-set engine: a join being set up (keys, then columns), made by finish().
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
