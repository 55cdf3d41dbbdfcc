// Stand-in for the host platform's privacy center: reads which columns are masked or encrypted from a privacy settings table.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A field is neither desensitized nor encrypted unless a row of t_bas_privacyfield names its
 * column (fcolumn) with fdesensitize = '1' (for the scene in fscene, or every scene when fscene
 * is blank) or fencrypt = '1'.
 */
public class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    /** Whether the field's values are shown masked in the scene ("LIST", ...). */
    public static boolean isDesensitizeField(IDataEntityProperty property, String localeName, String scene,
            Object option) {
        if (property == null || property.getAlias() == null || property.getAlias().isEmpty()) {
            return false;
        }
        String sql = "SELECT TOP 1 fcolumn FROM t_bas_privacyfield WHERE LOWER(fcolumn) = LOWER(?)"
                + " AND fdesensitize = '1' AND (fscene IS NULL OR fscene = '' OR fscene = ' ' OR fscene = ?)";
        return DB.query(DBRoute.base, sql, new Object[]{property.getAlias(), scene}, rs -> rs.next());
    }

    /** Whether the field's values are stored encrypted. */
    public static boolean isEncryptField(IDataEntityProperty property) {
        if (property == null || property.getAlias() == null || property.getAlias().isEmpty()) {
            return false;
        }
        String sql = "SELECT TOP 1 fcolumn FROM t_bas_privacyfield WHERE LOWER(fcolumn) = LOWER(?) AND fencrypt = '1'";
        return DB.query(DBRoute.base, sql, new Object[]{property.getAlias()}, rs -> rs.next());
    }
}
