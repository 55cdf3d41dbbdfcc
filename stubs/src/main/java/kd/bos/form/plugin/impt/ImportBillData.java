// Stand-in for the host platform's import bill: one bill (record with its entry rows) read from the import file.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    /** The bill's data and the first and last rows it takes in the file. */
    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /** A bill without data. */
    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
