/*
 * Reads the old-model rules still missing from the new tables with two joined queries, then writes
 * them inside one transaction as two batch inserts and clears the permission caches. Both reads
 * finish before the transaction opens, so the counts in the result are the sizes of those two
 * lists. A failure during the inserts rolls the whole write back and returns code 1 with the
 * exception message instead of throwing.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;

/**
 * Upgrades the data rules of the common roles from the old model to the new one. Old model: a
 * role's scheme (t_perm_roledatarules) lists entities (t_perm_datarules_entry), whose rules are
 * given per permission item (t_perm_datarule_entry) and per property (t_perm_datarule_prop). New
 * model: one row per role, app, entity and permission item (t_perm_roledatarule) or property
 * (t_perm_roledatarule_prop). Rows already in the new model are kept as they are.
 */
public class UpgradeRoleDataRuleNewModelUtil {

    private static final Log logger = LogFactory.getLog(UpgradeRoleDataRuleNewModelUtil.class);

    private UpgradeRoleDataRuleNewModelUtil() {
    }

    /**
     * @param mode 0: the rules of every role
     * @return code 0 with the counts of rows written, or code 1 with the reason
     */
    public static PermResult upgrade(int mode) {
        // Each row pairs a role with one entity of its old scheme and one permission item of that
        // entity's rule. NOT EXISTS drops any (role, app, entity, permission item) already in
        // t_perm_roledatarule, so a second run skips every combination the first one wrote.
        String itemSql = "SELECT a.froleid, b.fbizappid, b.fentitynum, c.fpermitemid, c.fdataruleid, a.fdatarulesid"
            + " FROM t_perm_roledatarules a INNER JOIN t_perm_datarules_entry b ON a.fdatarulesid = b.fid"
            + " INNER JOIN t_perm_datarule_entry c ON b.fdataruleid = c.fid"
            + " WHERE NOT EXISTS (SELECT 1 FROM t_perm_roledatarule n WHERE n.froleid = a.froleid"
            + " AND n.fappid = b.fbizappid AND n.fentitynum = b.fentitynum AND n.fpermitemid = c.fpermitemid)"
            + " ORDER BY a.froleid, b.fentitynum";
        // Same join for the property rules, with the property key taking the place of the
        // permission item. The six selected columns line up one to one with the insert's columns
        // after fid.
        String propSql = "SELECT a.froleid, b.fbizappid, b.fentitynum, c.fpropkey, c.fpropentnum, c.fdataruleid"
            + " FROM t_perm_roledatarules a INNER JOIN t_perm_datarules_entry b ON a.fdatarulesid = b.fid"
            + " INNER JOIN t_perm_datarule_prop c ON b.fdataruleid = c.fid"
            + " WHERE NOT EXISTS (SELECT 1 FROM t_perm_roledatarule_prop n WHERE n.froleid = a.froleid"
            + " AND n.fappid = b.fbizappid AND n.fentitynum = b.fentitynum AND n.fpropkey = c.fpropkey)"
            + " ORDER BY a.froleid, b.fentitynum";
        // Six columns per row, by position and in select order; string values come back trimmed.
        List<Object[]> items = rows(itemSql, 6);
        List<Object[]> props = rows(propSql, 6);
        try (TXHandle tx = TX.required()) {
            try {
                if (!items.isEmpty()) {
                    // One generated string id per row: ids[i] goes with items.get(i). With 3 rows,
                    // ids[0], ids[1] and ids[2] become the fid of rows 0, 1 and 2.
                    String[] ids = DB.genStringIds("t_perm_roledatarule", items.size());
                    List<Object[]> params = new ArrayList<>(items.size());
                    for (int i = 0; i < items.size(); i++) {
                        Object[] r = items.get(i);
                        // The new id comes first, then the six selected values in select order,
                        // matching the insert's column list: role, app, entity, permission item,
                        // rule, scheme.
                        params.add(new Object[]{ids[i], r[0], r[1], r[2], r[3], r[4], r[5]});
                    }
                    DB.executeBatch(DBRoute.permission, "INSERT INTO t_perm_roledatarule (fid, froleid, fappid,"
                        + " fentitynum, fpermitemid, fdataruleid, fdatarulesid) VALUES (?, ?, ?, ?, ?, ?, ?)", params);
                }
                if (!props.isEmpty()) {
                    String[] ids = DB.genStringIds("t_perm_roledatarule_prop", props.size());
                    List<Object[]> params = new ArrayList<>(props.size());
                    for (int i = 0; i < props.size(); i++) {
                        Object[] r = props.get(i);
                        params.add(new Object[]{ids[i], r[0], r[1], r[2], r[3], r[4], r[5]});
                    }
                    DB.executeBatch(DBRoute.permission, "INSERT INTO t_perm_roledatarule_prop (fid, froleid, fappid,"
                        + " fentitynum, fpropkey, fpropentnum, fdataruleid) VALUES (?, ?, ?, ?, ?, ?, ?)", params);
                }
            } catch (RuntimeException e) {
                // Marking the rollback before returning keeps nothing from this run, such as the
                // item rows when the property batch fails.
                tx.markRollback();
                logger.error("UpgradeRoleDataRuleNewModelUtil.upgrade", e);
                return new PermResult(1, e.getMessage());
            }
        }
        // Reached only when the transaction closed without error; the failure path returns earlier
        // and leaves the caches as they were.
        CacheMrg.clearAllCache();
        // The counts are the rows selected for insertion, for example 12 permission-item rows and
        // 3 property rows.
        return new PermResult(0, String.format("共转换角色数据规则%d条，属性数据规则%d条。", items.size(), props.size()));
    }

    /**
     * Reads columns 1 to columns of every result row into an array. Strings are trimmed; other
     * values, nulls included, pass unchanged. The callback fills the outer list and returns null,
     * so the query's own result is ignored.
     */
    private static List<Object[]> rows(String sql, int columns) {
        List<Object[]> rows = new ArrayList<>();
        // An empty parameter array, since neither statement has placeholders.
        DB.query(DBRoute.permission, sql, new Object[0], rs -> {
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof String ? ((String) v).trim() : v;
                }
                rows.add(row);
            }
            return null;
        });
        return rows;
    }
}
