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

        private java.util.function.IntConsumer selector;

        /** The grid whose selection selectRow changes (set by the grid handing out this state). */
        public GridState selectedBy(java.util.function.IntConsumer selector) {
            this.selector = selector;
            return this;
        }

        /** Selects that row of the grid. */
        public void selectRow(int row) {
            if (selector != null) {
                selector.accept(row);
            }
        }

        /** Focuses that row (the stand-in's focused row is the first selected one). */
        public void setFocusRow(int row) {
            if (selector != null && row >= 0) {
                selector.accept(row);
            }
        }

        /** The page shown (the stand-in shows every row on page 1). */
        public int getCurrentPageIndex() {
            return 1;
        }
    }
}
