// Stand-in for the host platform's row click listener of entry grids and list grids.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
