// Replacement for the host platform's transaction scopes on the one H2 database.
package kd.bos.db.tx;

import kd.bos.host.Database;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(Database.beginRequired());
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Database.beginNew());
    }
}
