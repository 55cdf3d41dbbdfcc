// Stand-in for the host platform's import log: the errors of each data row, and the counts of failed and done rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();
    private int failed;
    private int totalRows;

    /** An error of the data row (rows are numbered as in the import file, from 1). */
    public ImportLogger log(Integer row, String message) {
        rowErrors.computeIfAbsent(row == null ? 0 : row, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** A failure of the data row. */
    public ImportLogger log(Integer row, Throwable error) {
        return log(row, error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    /** One more bill failed. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** The rows the failed bill took in the file. */
    public ImportLogger signTotalRow(int rows) {
        totalRows += rows;
        return this;
    }

    /** Host side: the errors by row. */
    public Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }

    /** Host side: the number of failed bills. */
    public int getFailed() {
        return failed;
    }

    /** Host side: the rows of the failed bills. */
    public int getTotalRows() {
        return totalRows;
    }
}
