// Stand-in for the host platform's entry grid: shows an entry of the model and keeps the selected rows.
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    public String getEntryKey() {
        return getKey();
    }

    @Override
    public String describeState() {
        return selectRows.length == 0 ? "" : "selected rows " + Arrays.toString(selectRows);
    }
}
