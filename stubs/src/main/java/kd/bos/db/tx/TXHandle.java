// Replacement for the host platform's transaction handle: commits when the outermost level closes, rolls back when marked.
package kd.bos.db.tx;

import kd.bos.host.Database;

public class TXHandle implements AutoCloseable {

    private final Database.Tx tx;

    private boolean closed;

    TXHandle(Database.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        Database.markRollback(tx);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Database.end(tx);
        }
    }
}
