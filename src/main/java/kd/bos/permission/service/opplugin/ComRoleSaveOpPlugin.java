/*
 * Stores the permission changes that the role editor passes as JSON option variables once the save
 * transaction has run. afterExecuteOperationTransaction calls six helpers in a fixed order:
 * function permissions, field-permission schemes, field permissions, data rules per item or
 * property, data rules per entity, then admin-group scope. Each helper adds its counts to one
 * shared ordered JSON summary. That summary is logged once per saved role, and the permission
 * caches are cleared last so later reads see the new rows. Within each helper, deletions run
 * before additions, so a row that is both removed and re-added ends up present.
 */
package kd.bos.permission.service.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The save operation of common roles (perm_role). The role record itself is saved by the
 * operation; this plug-in stores what the editor hands over as option variables (JSON, keyed by
 * role id), deletions first:
 * <ul>
 * <li>willDelFuncPermMap / willAddFuncPermMap: function permissions (t_perm_rolepermdetial);</li>
 * <li>willDelFpsMap / willAddFpsMap: field-permission schemes (t_perm_rolefieldscheme);</li>
 * <li>willDelRoleFieldPermMap / willAddRoleFieldPermMap: field permissions (the role's
 * t_perm_fieldperm record via t_perm_rolefieldperm, its rows in t_perm_fieldpermdetail);</li>
 * <li>willDelDrPermMap / willAddDrPermMap and willDelDrPrMap / willAddDrPrMap: data rules per
 * permission item and per base-data property (new model, t_perm_roledatarule(_prop));</li>
 * <li>willDelDrMap / willAddDrMap: data rules per entity (DataRulesInfo), stored in the same
 * tables: an entity's rows are replaced;</li>
 * <li>willDelAdmGroupRoleIdSet: roles whose admin-group scope (t_perm_admingrouprole) is
 * replaced by the rows of the saved role's entry_assign_admingrp.</li>
 * </ul>
 * Then the permission caches are cleared and the permission change log is written when asked for.
 */
public class ComRoleSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        OperateOption option = getOption();
        // Passing true makes fastjson keep insertion order, so the logged summary lists the counts
        // in the order the helpers ran.
        JSONObject content = new JSONObject(true);
        // The helpers write independent tables, but saveDataRulesByEntity must follow
        // saveNewModelDataRules. It clears whole entities in the same two tables, which wipes any
        // per-item rows written earlier for those entities.
        saveFuncPerms(option, content);
        saveFps(option, content);
        saveFieldPerms(option, content);
        saveNewModelDataRules(option, content);
        saveDataRulesByEntity(option, content);
        saveAdminGroups(option, e.getDataEntities(), content);
        // Every saved role gets the same summary, because the counts cover all roles of the
        // operation, not just this one.
        for (DynamicObject role : e.getDataEntities()) {
            PermChangeLog.write(option, String.valueOf(role.getPkValue()), role.getString("number"),
                content.toJSONString());
        }
        // This runs after every table write. Clearing earlier could let a cache refill from the
        // old rows.
        PermissionServiceHelper.clearAllCache();
    }

    /** The option variable as role id → the JSON objects of the role. */
    private static JSONObject byRole(OperateOption option, String name) {
        // A missing or blank variable yields an empty map, so the calling loop simply does
        // nothing.
        String json = option.getVariableValue(name, "");
        if (json == null || json.trim().isEmpty()) {
            return new JSONObject();
        }
        // JSON that parses to an array or a scalar is also treated as empty, because callers
        // expect role id to value.
        Object parsed = JSON.parse(json);
        return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
    }

    /**
     * Keeps only the JSON objects inside an array. A null, a non-array value or scalar elements
     * give fewer rows or an empty list, never an error.
     */
    private static List<JSONObject> rows(Object value) {
        List<JSONObject> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object o : (JSONArray) value) {
                if (o instanceof JSONObject) {
                    list.add((JSONObject) o);
                }
            }
        }
        return list;
    }

    /**
     * Null or blank values become a single space, and other values are trimmed. For example, "
     * app1 " becomes "app1", and a missing key becomes " ". A missing key therefore matches or
     * stores a one-space column value, not NULL.
     */
    private static String text(JSONObject o, String key) {
        String v = o.getString(key);
        return v == null || v.trim().isEmpty() ? " " : v.trim();
    }

    /**
     * Nothing is written for zero, so the summary has no zero entries. getIntValue reads an absent
     * key as 0. For example, a first call with 3 stores 3, and a second with 2 makes it 5.
     */
    private static void count(JSONObject content, String key, int n) {
        if (n > 0) {
            content.put(key, content.getIntValue(key) + n);
        }
    }

    private void saveFuncPerms(OperateOption option, JSONObject content) {
        int deleted = 0;
        // Each row is matched on all of role, app, entity and permission item. Only the exact item
        // is removed, not the whole entity.
        for (Map.Entry<String, Object> role : byRole(option, "willDelFuncPermMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_rolepermdetial WHERE froleid = ? AND fbizappid = ?"
                    + " AND fentitytypeid = ? AND fpermitemid = ?", new Object[]{role.getKey(), text(p, "appId"),
                        text(p, "entityNumber"), text(p, "permItemId")});
                // This counts requested rows, not rows the statement actually removed.
                deleted++;
            }
        }
        int added = 0;
        for (Map.Entry<String, Object> role : byRole(option, "willAddFuncPermMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                // Each insert gets a new string id from the table's sequence. Nothing deletes
                // first, so adding a row that already exists gives a second row.
                DB.execute(DBRoute.permission, "INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid,"
                    + " fpermitemid) VALUES (?, ?, ?, ?, ?)", new Object[]{DB.genStringId("t_perm_rolepermdetial"),
                        role.getKey(), text(p, "appId"), text(p, "entityNumber"), text(p, "permItemId")});
                added++;
            }
        }
        count(content, "funcPermDeleted", deleted);
        count(content, "funcPermAdded", added);
    }

    private void saveFps(OperateOption option, JSONObject content) {
        int deleted = 0;
        for (Map.Entry<String, Object> role : byRole(option, "willDelFpsMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                // getLongValue reads a missing scheme id as 0, so such a row only matches or
                // stores scheme 0.
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_rolefieldscheme WHERE froleid = ? AND fappid = ?"
                    + " AND fentnum = ? AND ffieldpermschemeid = ?", new Object[]{role.getKey(), text(p, "appId"),
                        text(p, "entityNumber"), p.getLongValue("id")});
                deleted++;
            }
        }
        int added = 0;
        for (Map.Entry<String, Object> role : byRole(option, "willAddFpsMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                DB.execute(DBRoute.permission, "INSERT INTO t_perm_rolefieldscheme (fid, froleid, fappid, fentnum,"
                    + " ffieldpermschemeid) VALUES (?, ?, ?, ?, ?)", new Object[]{
                        DB.genStringId("t_perm_rolefieldscheme"), role.getKey(), text(p, "appId"),
                        text(p, "entityNumber"), p.getLongValue("id")});
                added++;
            }
        }
        count(content, "fpsDeleted", deleted);
        count(content, "fpsAdded", added);
    }

    /** The role's field-permission record (t_perm_fieldperm), created on first use. */
    private static String fieldPermId(String roleId) {
        // Reads the first link row for the role, if any, through the result-set handler. A blank
        // stored id counts as no record.
        String id = DB.query(DBRoute.permission, "SELECT ffieldpermid FROM t_perm_rolefieldperm WHERE froleid = ?",
            new Object[]{roleId}, rs -> rs.next() ? rs.getString(1) : null);
        if (id != null && !id.trim().isEmpty()) {
            return id.trim();
        }
        // The new record uses its own id as its number. The link row ties the record to the role,
        // so the next lookup finds it.
        String newId = DB.genStringId("t_perm_fieldperm");
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES (?, ?)",
            new Object[]{newId, newId});
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES (?, ?, ?)",
            new Object[]{DB.genStringId("t_perm_rolefieldperm"), roleId, newId});
        return newId;
    }

    private void saveFieldPerms(OperateOption option, JSONObject content) {
        int deleted = 0;
        for (Map.Entry<String, Object> role : byRole(option, "willDelRoleFieldPermMap").entrySet()) {
            // The record is looked up, or created, once per role before its rows. A role with no
            // record gets one even here on the deletion path.
            String fieldPermId = fieldPermId(role.getKey());
            for (JSONObject p : rows(role.getValue())) {
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_fieldpermdetail WHERE fid = ? AND fbizappid = ?"
                    + " AND fentitytypeid = ? AND ffieldname = ?", new Object[]{fieldPermId, text(p, "appId"),
                        text(p, "entityNumber"), text(p, "fieldName")});
                deleted++;
            }
        }
        int added = 0;
        for (Map.Entry<String, Object> role : byRole(option, "willAddRoleFieldPermMap").entrySet()) {
            String fieldPermId = fieldPermId(role.getKey());
            for (JSONObject p : rows(role.getValue())) {
                // Deleting the same app, entity and field before inserting keeps one detail row
                // per field, so a changed control mode replaces the old row.
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_fieldpermdetail WHERE fid = ? AND fbizappid = ?"
                    + " AND fentitytypeid = ? AND ffieldname = ?", new Object[]{fieldPermId, text(p, "appId"),
                        text(p, "entityNumber"), text(p, "fieldName")});
                DB.execute(DBRoute.permission, "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid,"
                    + " fentitytypeid, ffieldname, fcontrolmode) VALUES (?, ?, ?, ?, ?, ?)", new Object[]{
                        DB.genStringId("t_perm_fieldpermdetail"), fieldPermId, text(p, "appId"),
                        text(p, "entityNumber"), text(p, "fieldName"), text(p, "controlMode")});
                added++;
            }
        }
        count(content, "fieldPermDeleted", deleted);
        count(content, "fieldPermAdded", added);
    }

    private void saveNewModelDataRules(OperateOption option, JSONObject content) {
        // One counter covers all four maps, so the summary gives only the total of rule rows
        // touched.
        int changed = 0;
        for (Map.Entry<String, Object> role : byRole(option, "willDelDrPermMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                // deleteItemRule always returns 1, so each requested deletion counts once whatever
                // it matched.
                changed += deleteItemRule(role.getKey(), p);
            }
        }
        for (Map.Entry<String, Object> role : byRole(option, "willDelDrPrMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_roledatarule_prop WHERE froleid = ? AND fappid = ?"
                    + " AND fentitynum = ? AND fpropkey = ?", new Object[]{role.getKey(), text(p, "appId"),
                        text(p, "entityNumber"), text(p, "propKey")});
                changed++;
            }
        }
        for (Map.Entry<String, Object> role : byRole(option, "willAddDrPermMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                // Removing the item's existing rule first lets an addition replace a rule. It
                // leaves at most one rule per role, app, entity and permission item.
                deleteItemRule(role.getKey(), p);
                insertItemRule(role.getKey(), text(p, "appId"), text(p, "entityNumber"), text(p, "permItemId"),
                    p.getLongValue("dataRuleId"));
                changed++;
            }
        }
        for (Map.Entry<String, Object> role : byRole(option, "willAddDrPrMap").entrySet()) {
            for (JSONObject p : rows(role.getValue())) {
                // insertPropRule deletes before it inserts, so re-adding a property replaces its
                // rule the same way.
                insertPropRule(role.getKey(), text(p, "appId"), text(p, "entityNumber"), text(p, "propKey"),
                    text(p, "propEntNum"), p.getLongValue("dataRuleId"));
                changed++;
            }
        }
        count(content, "dataRuleChanged", changed);
    }

    /**
     * Shared by the deletion and addition paths of willDelDrPermMap and willAddDrPermMap. The
     * constant 1 feeds the counter.
     */
    private static int deleteItemRule(String roleId, JSONObject p) {
        DB.execute(DBRoute.permission, "DELETE FROM t_perm_roledatarule WHERE froleid = ? AND fappid = ?"
            + " AND fentitynum = ? AND fpermitemid = ?", new Object[]{roleId, text(p, "appId"),
                text(p, "entityNumber"), text(p, "permItemId")});
        return 1;
    }

    private static void insertItemRule(String roleId, String appId, String entityNum, String permItemId, long ruleId) {
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid,"
            + " fdataruleid) VALUES (?, ?, ?, ?, ?, ?)", new Object[]{DB.genStringId("t_perm_roledatarule"), roleId,
                appId, entityNum, permItemId, ruleId});
    }

    private static void insertPropRule(String roleId, String appId, String entityNum, String propKey,
            String propEntNum, long ruleId) {
        DB.execute(DBRoute.permission, "DELETE FROM t_perm_roledatarule_prop WHERE froleid = ? AND fappid = ?"
            + " AND fentitynum = ? AND fpropkey = ?", new Object[]{roleId, appId, entityNum, propKey});
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_roledatarule_prop (fid, froleid, fappid, fentitynum,"
            + " fpropkey, fpropentnum, fdataruleid) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{
                DB.genStringId("t_perm_roledatarule_prop"), roleId, appId, entityNum, propKey, propEntNum, ruleId});
    }

    /** Data rules per entity (DataRulesInfo JSON): each entity named is cleared, then refilled from the additions. */
    private void saveDataRulesByEntity(OperateOption option, JSONObject content) {
        int changed = 0;
        // Deletions run before additions. An entity named in both maps is cleared twice, counted
        // twice, and ends up holding only the added rules.
        for (String name : new String[]{"willDelDrMap", "willAddDrMap"}) {
            boolean add = "willAddDrMap".equals(name);
            for (Map.Entry<String, Object> role : byRole(option, name).entrySet()) {
                // Here each role's value must be a single DataRulesInfo object with entryInfos. An
                // array is skipped.
                if (!(role.getValue() instanceof JSONObject)) {
                    continue;
                }
                // The entity key is entityNum here, unlike entityNumber in the other maps.
                for (JSONObject entry : rows(((JSONObject) role.getValue()).get("entryInfos"))) {
                    String appId = text(entry, "appId");
                    String entityNum = text(entry, "entityNum");
                    // Both the per-item and per-property tables are cleared for the role, app and
                    // entity, whether the entry is a deletion or an addition.
                    DB.execute(DBRoute.permission, "DELETE FROM t_perm_roledatarule WHERE froleid = ? AND fappid = ?"
                        + " AND fentitynum = ?", new Object[]{role.getKey(), appId, entityNum});
                    DB.execute(DBRoute.permission, "DELETE FROM t_perm_roledatarule_prop WHERE froleid = ?"
                        + " AND fappid = ? AND fentitynum = ?", new Object[]{role.getKey(), appId, entityNum});
                    changed++;
                    JSONObject rule = entry.getJSONObject("dataRule");
                    // Deletions stop after clearing. An addition with no dataRule leaves the
                    // entity cleared with no rules.
                    if (!add || rule == null) {
                        continue;
                    }
                    for (JSONObject item : rows(rule.get("permItemsDataRule"))) {
                        JSONObject dr = item.getJSONObject("dataRule");
                        // Entries without a rule id are skipped. For example, permItemsDataRule
                        // [{permItemId:"p1", dataRule:{id:5}}] inserts one row linking p1 to rule
                        // 5.
                        if (dr != null && dr.getLong("id") != null) {
                            insertItemRule(role.getKey(), appId, entityNum, text(item, "permItemId"), dr.getLongValue("id"));
                        }
                    }
                    for (JSONObject prop : rows(rule.get("bdPropsDataRule"))) {
                        JSONObject dr = prop.getJSONObject("dataRule");
                        if (dr != null && dr.getLong("id") != null) {
                            insertPropRule(role.getKey(), appId, entityNum, text(prop, "propKey"),
                                text(prop, "propEntNum"), dr.getLongValue("id"));
                        }
                    }
                }
            }
        }
        count(content, "dataRuleEntitiesChanged", changed);
    }

    private void saveAdminGroups(OperateOption option, DynamicObject[] roles, JSONObject content) {
        // With no variable, no admin-group scope is touched and the summary gets no
        // adminGroupScope key.
        String json = option.getVariableValue("willDelAdmGroupRoleIdSet", "");
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        // The variable is a JSON array of role ids. The set removes duplicates.
        Set<String> roleIds = new LinkedHashSet<>(JSON.parseArray(json, String.class));
        int added = 0;
        for (DynamicObject role : roles) {
            String roleId = String.valueOf(role.getPkValue());
            // Only roles that are both saved and listed are replaced. Listed ids of roles not
            // saved here are ignored.
            if (!roleIds.contains(roleId)) {
                continue;
            }
            // The old scope is removed even when the form has no entry_assign_admingrp. Such a
            // role is left with no admin groups.
            DB.execute(DBRoute.permission, "DELETE FROM t_perm_admingrouprole WHERE froleid = ?", new Object[]{roleId});
            if (!role.getDataEntityType().getProperties().containsKey("entry_assign_admingrp")) {
                continue;
            }
            DynamicObjectCollection rows = role.getDynamicObjectCollection("entry_assign_admingrp");
            // The sequence counts only inserted rows, starting at 1. For example, rows with groups
            // 0, 7 and 9 store 7 as 1 and 9 as 2.
            int seq = 0;
            for (DynamicObject row : rows) {
                Object group = row.get("admingrp_id");
                // Empty rows, with a null or "0" group, are skipped.
                if (group == null || "0".equals(String.valueOf(group))) {
                    continue;
                }
                DB.execute(DBRoute.permission, "INSERT INTO t_perm_admingrouprole (fid, froleid, fadmingroupid,"
                    + " fmodifiable, fseq) VALUES (?, ?, ?, ?, ?)", new Object[]{DB.genLongIds("t_perm_admingrouprole", 1)[0],
                        roleId, Long.valueOf(String.valueOf(group)), row.getBoolean("rolemodifiable") ? "1" : "0", ++seq});
                added++;
            }
        }
        // Any non-empty list puts the key, even when no rows were added. This records that the
        // scope was replaced.
        if (!roleIds.isEmpty()) {
            content.put("adminGroupScope", added);
        }
    }
}
