/*
 * Builds each requested role's data rules, grouped per entity, from two link tables, and can also
 * read the rule rows themselves. Both query passes feed shared maps. holder() finds or creates a
 * role's per-entity holder in two parallel shapes, and rule() hands out one DataRuleInfo per rule
 * id, so every permission item or property citing that rule shares the object. loadRules then
 * fills those shared objects in place, and their details reach every holder at once.
 * removeAllCache drops the whole type through CacheMrg.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;

/**
 * 数据规则缓存: the data rules of roles and users, kept in the permission caches ({@link CacheMrg})
 * under the type "dataRule".
 */
public class DataRuleCache {

    private static final String TYPE = "dataRule";

    private DataRuleCache() {
    }

    /**
     * Empties the cache.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }

    /**
     * 通用角色的数据规则
     *
     * The roles' data rules per entity (t_perm_roledatarule: per permission item;
     * t_perm_roledatarule_prop: per base-data property), each entity as one entry whose rule holds
     * the rules of its permission items and properties.
     *
     * @param roleIds          role ids
     * @param loadRuleDetail   whether the data rules themselves (t_perm_datarule: number, name,
     *                         enabled ...) are read, or only their ids
     * @return role id → its data rules; roles without rules are left out
     */
    public static Map<String, DataRulesInfo> queryCommonRoleDataRules(List<String> roleIds, boolean loadRuleDetail) {
        Map<String, DataRulesInfo> result = new LinkedHashMap<>(8);
        if (roleIds == null || roleIds.isEmpty()) {
            return result;
        }
        // One "?" per role id, so three ids give "?,?,?". Both queries reuse this string with
        // roleIds.toArray(), so placeholders and values line up. An empty list has already
        // returned, so the IN list is never empty.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < roleIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        // Rule id to the shared rule object. rule() fills it during both passes, and loadRules
        // completes the same objects afterwards.
        Map<Long, DataRuleInfo> rules = new HashMap<>(16);
        // role → "entity@app" → the entity's rule holder
        Map<String, Map<String, DataRuleInfo>> byEntity = new LinkedHashMap<>(8);
        // Same role and "entity@app" keys as byEntity, but holding EntDataRuleInfo. holder()
        // always creates both entries together, so the get(roleId).get(key) lookups below find an
        // entry.
        Map<String, Map<String, EntDataRuleInfo>> byEntityEnt = new LinkedHashMap<>(8);
        DB.query(DBRoute.permission, "SELECT froleid, fappid, fentitynum, fpermitemid, fdataruleid FROM t_perm_roledatarule"
            + " WHERE froleid IN (" + in + ") ORDER BY froleid, fentitynum, fpermitemid", roleIds.toArray(), rs -> {
                while (rs.next()) {
                    String roleId = rs.getString(1);
                    DataRuleInfo holder = holder(byEntity, byEntityEnt, roleId, rs.getString(2), rs.getString(3));
                    DataRuleInfo rule = rule(rules, rs.getLong(5));
                    DataRuleInfo.PermItemsDataRule item = new DataRuleInfo.PermItemsDataRule();
                    item.setPermItemId(rs.getString(4));
                    item.setDataRule(rule);
                    holder.getPermItemsDataRule().add(item);
                    EntDataRuleInfo.PermItemsDataRule entItem = new EntDataRuleInfo.PermItemsDataRule();
                    entItem.setPermItemId(rs.getString(4));
                    entItem.setDataRule(rule);
                    // The key must match holder()'s trimmed "entity@app" form. The holder's appId
                    // and entityNum are those trimmed values, so this finds the entry holder()
                    // just made.
                    byEntityEnt.get(roleId).get(holder.getEntityNum() + "@" + holder.getAppId()).getPermItemsDataRule()
                        .add(entItem);
                }
                return null;
            });
        DB.query(DBRoute.permission, "SELECT froleid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid"
            + " FROM t_perm_roledatarule_prop WHERE froleid IN (" + in + ") ORDER BY froleid, fentitynum, fpropkey",
            roleIds.toArray(), rs -> {
                while (rs.next()) {
                    String roleId = rs.getString(1);
                    DataRuleInfo holder = holder(byEntity, byEntityEnt, roleId, rs.getString(2), rs.getString(3));
                    DataRuleInfo rule = rule(rules, rs.getLong(6));
                    DataRuleInfo.BdPropsDataRule prop = new DataRuleInfo.BdPropsDataRule();
                    prop.setPropKey(rs.getString(4));
                    prop.setPropEntNum(rs.getString(5));
                    prop.setDataRule(rule);
                    holder.getBdPropsDataRule().add(prop);
                    EntDataRuleInfo.BdPropsDataRule entProp = new EntDataRuleInfo.BdPropsDataRule();
                    entProp.setPropKey(rs.getString(4));
                    entProp.setPropEntNum(rs.getString(5));
                    entProp.setDataRule(rule);
                    byEntityEnt.get(roleId).get(holder.getEntityNum() + "@" + holder.getAppId()).getBdPropsDataRule()
                        .add(entProp);
                }
                return null;
            });
        // Without detail, each rule object keeps only its id.
        if (loadRuleDetail && !rules.isEmpty()) {
            loadRules(rules);
        }
        // Roles come in the order first met: those in t_perm_roledatarule by froleid, then any
        // found only in the prop table. Each role's entries keep first-met entity order.
        for (Map.Entry<String, Map<String, DataRuleInfo>> role : byEntity.entrySet()) {
            DataRulesInfo info = new DataRulesInfo();
            for (DataRuleInfo holder : role.getValue().values()) {
                DataRulesInfo.DataRulesEntryInfo entry = new DataRulesInfo.DataRulesEntryInfo();
                entry.setAppId(holder.getAppId());
                entry.setEntityNum(holder.getEntityNum());
                entry.setDataRule(holder);
                info.getEntryInfos().add(entry);
            }
            // byEntityEnt always has this role, because holder() fills both maps for the same role
            // and key.
            info.getEntDataRuleInfos().addAll(byEntityEnt.get(role.getKey()).values());
            result.put(role.getKey(), info);
        }
        return result;
    }

    private static DataRuleInfo holder(Map<String, Map<String, DataRuleInfo>> byEntity,
            Map<String, Map<String, EntDataRuleInfo>> byEntityEnt, String roleId, String appId, String entityNum) {
        // Both parts are trimmed, so entity "bd_material " with app "app1" gives
        // "bd_material@app1". Rows with padded codes still fall into one entry.
        String key = entityNum.trim() + "@" + appId.trim();
        byEntityEnt.computeIfAbsent(roleId, k -> new LinkedHashMap<>(8)).computeIfAbsent(key, k -> {
            EntDataRuleInfo ent = new EntDataRuleInfo();
            ent.setAppId(appId.trim());
            ent.setEntityNum(entityNum.trim());
            return ent;
        });
        return byEntity.computeIfAbsent(roleId, k -> new LinkedHashMap<>(8)).computeIfAbsent(key, k -> {
            DataRuleInfo holder = new DataRuleInfo();
            holder.setAppId(appId.trim());
            holder.setEntityNum(entityNum.trim());
            return holder;
        });
    }

    /**
     * The same rule id from either table yields the same object, so a later loadRules fill is seen
     * everywhere it is used.
     */
    private static DataRuleInfo rule(Map<Long, DataRuleInfo> rules, long id) {
        return rules.computeIfAbsent(id, k -> {
            DataRuleInfo rule = new DataRuleInfo();
            rule.setId(k);
            return rule;
        });
    }

    private static void loadRules(Map<Long, DataRuleInfo> rules) {
        List<Object> params = new ArrayList<>();
        // The language comes first because the first "?" in the SQL is the locale of the name
        // join. The rule ids follow in the IN-list order.
        params.add(RequestContext.get().getLang().name());
        StringBuilder in = new StringBuilder();
        for (Long id : rules.keySet()) {
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(id);
        }
        String sql = "SELECT r.fid, r.fnumber, r.fname, l.fname lname, r.fentitynum, r.fbizappid, r.fenable, r.fisdetail"
            + " FROM t_perm_datarule r LEFT JOIN t_perm_datarule_l l ON l.fid = r.fid AND l.flocaleid = ?"
            + " WHERE r.fid IN (" + in + ")";
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            while (rs.next()) {
                // Only ids taken from rules are queried, so this lookup finds the object created
                // earlier.
                DataRuleInfo rule = rules.get(rs.getLong("fid"));
                rule.setNumber(rs.getString("fnumber"));
                String name = rs.getString("lname");
                // Falls back to the base name when there is no translation for the current
                // language or it is blank.
                rule.setName(new LocaleString(name == null || name.trim().isEmpty() ? rs.getString("fname") : name));
                rule.setEntityNum(rs.getString("fentitynum").trim());
                rule.setAppId(rs.getString("fbizappid").trim());
                // Only "1" counts as true; any other value, null included, gives false.
                rule.setEnable("1".equals(rs.getString("fenable")));
                rule.setDetail("1".equals(rs.getString("fisdetail")));
            }
            return null;
        });
    }
}
