// Stand-in for the host platform's base data model class, with the batch creation of entry rows.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one entry row per row of the setter, with the setter's values; returns the new row indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
