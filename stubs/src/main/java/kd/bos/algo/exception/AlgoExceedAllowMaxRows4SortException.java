// Replacement for the host platform's data-set engine: raised when a data set is too large to sort.
package kd.bos.algo.exception;

public class AlgoExceedAllowMaxRows4SortException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoExceedAllowMaxRows4SortException() {
        super("The data set has more rows than may be sorted.");
    }
}
