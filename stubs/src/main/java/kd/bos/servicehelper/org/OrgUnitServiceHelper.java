// Replacement for the host platform's org unit service: reads the org tree from t_org_org.
package kd.bos.servicehelper.org;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The root org: the org without a parent (the smallest id when several), 100000 when there is none. */
    public static Long getRootOrgId() {
        Long root = DB.query(DBRoute.basedata, "SELECT MIN(fid) FROM t_org_org WHERE fparentid = 0", new Object[0],
            rs -> rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null);
        return root == null ? 100000L : root;
    }
}
