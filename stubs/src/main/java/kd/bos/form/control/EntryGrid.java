// Stand-in for the host platform's entry grid: shows an entry of the model and keeps the selected rows.
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    /** The selected rows; the focused row is the first selected one (-1 when none). */
    public AbstractGrid.GridState getEntryState() {
        return new AbstractGrid.GridState(selectRows, selectRows.length == 0 ? -1 : selectRows[0]);
    }

    public String getEntryKey() {
        return getKey();
    }

    @Override
    public String describeState() {
        return selectRows.length == 0 ? "" : "selected rows " + Arrays.toString(selectRows);
    }
}
