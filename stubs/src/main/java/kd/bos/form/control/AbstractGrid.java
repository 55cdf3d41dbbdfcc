// Stand-in for the host platform's grid base class: the grid state (selected rows, focused row) the client reports.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    /** Selected rows and the focused row of a grid. */
    public static class GridState {

        private final int[] selectedRows;
        private final int focusRow;

        public GridState(int[] selectedRows, int focusRow) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone();
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }

        /** The page shown (the stand-in shows every row on page 1). */
        public int getCurrentPageIndex() {
            return 1;
        }
    }
}
