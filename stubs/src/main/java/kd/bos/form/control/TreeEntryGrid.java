// Stand-in for the host platform's tree entry grid: an entry grid whose rows form a tree (id / pid), remembering the rows expanded.
package kd.bos.form.control;

import java.util.Arrays;

public class TreeEntryGrid extends EntryGrid {

    private int[] expanded = new int[0];

    /** Expands the rows (indexes of the entry). */
    public void expand(int[] rows) {
        this.expanded = rows == null ? new int[0] : rows.clone();
    }

    @Override
    public String describeState() {
        String state = super.describeState();
        if (expanded.length > 0) {
            state = (state.isEmpty() ? "" : state + "; ") + "expanded rows " + Arrays.toString(expanded);
        }
        return state;
    }
}
