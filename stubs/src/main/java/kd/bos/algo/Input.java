// Replacement for the host platform's data-set engine: a source that rows are read from.
package kd.bos.algo;

public interface Input {
}
