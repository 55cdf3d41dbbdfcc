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
        return new AbstractGrid.GridState(selectRows, selectRows.length == 0 ? -1 : selectRows[0])
            .selectedBy(this::selectRows);
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperLinkListeners
        = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Host side: the user clicks the hyperlink of a field in a row. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        kd.bos.dataentity.entity.DynamicObject rowData = null;
        if (getView() != null && rowIndex >= 0 && rowIndex < getView().getModel().getEntryRowCount(getKey())) {
            rowData = getView().getModel().getEntryEntity(getKey()).get(rowIndex);
        }
        kd.bos.form.events.HyperLinkClickEvent evt = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName,
            rowIndex, rowData);
        for (kd.bos.form.events.HyperLinkClickListener listener : new java.util.ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    /** Selects one row. */
    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    /** Selects the rows; the focused row is given. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    /** Clears the selection. */
    public void clearEntryState() {
        selectRows(new int[0]);
    }

    /** The rows the grid shows: the entry's rows in the model. */
    public EntryData getEntryData() {
        if (getView() == null || getView().getModel() == null) {
            return new EntryData(new kd.bos.dataentity.entity.DynamicObject[0]);
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getView().getModel().getEntryEntity(getKey());
        return new EntryData(rows == null ? new kd.bos.dataentity.entity.DynamicObject[0]
            : rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners
        = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A row is clicked (by the user or by code): it becomes the entry's current row and the row click listeners hear it. */
    public void entryRowClick(int row) {
        if (getView() != null && row >= 0 && row < getView().getModel().getEntryRowCount(getKey())) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
        kd.bos.form.control.events.RowClickEvent evt = new kd.bos.form.control.events.RowClickEvent(this, row);
        for (kd.bos.form.control.events.RowClickEventListener listener : new java.util.ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> bindDataListeners
        = new java.util.ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** Host side: the grid binds its rows again (after the entry's rows were replaced); the listeners hear it. */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent evt = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        for (kd.bos.form.control.events.EntryGridBindDataListener listener : new java.util.ArrayList<>(bindDataListeners)) {
            listener.entryGridBindData(evt);
        }
    }

    public String getEntryKey() {
        return getKey();
    }

    @Override
    public String describeState() {
        return selectRows.length == 0 ? "" : "selected rows " + Arrays.toString(selectRows);
    }
}
