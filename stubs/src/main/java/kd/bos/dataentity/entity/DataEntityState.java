// Replacement for the host platform's data entity state: whether an object came from the database and removed-row tracking.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    private boolean removedItems;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
