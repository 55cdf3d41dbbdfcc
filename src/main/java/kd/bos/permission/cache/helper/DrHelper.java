package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.property.BasedataProp;

/**
 * Data rule helpers.
 */
public class DrHelper {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /** 当前用户 */
    public static final String COMPARE_CURRENT_USER = "105";
    /** 本部门 */
    public static final String COMPARE_MY_DEPT = "106";
    /** 本部门及下级部门 */
    public static final String COMPARE_MY_DEPT_AND_SUB = "109";

    private DrHelper() {
    }

    /**
     * The data rules' own compare types, added per field of the entity: "current user" on user
     * fields, "my department" and "my department and below" on organization fields.
     *
     * @param filterGridObjectMap field name -> its custom compare types (filled)
     * @param parameter           the entity whose fields are offered
     */
    public static void addCustomCompareType(Map<String, Set<CompareType>> filterGridObjectMap,
            GetFilterFieldsParameter parameter) {
        for (IDataEntityProperty p : parameter.getEntityType().getAllFields().values()) {
            if (!(p instanceof BasedataProp)) {
                continue;
            }
            String ref = ((BasedataProp) p).getBaseEntityId();
            if ("bos_user".equals(ref)) {
                filterGridObjectMap.computeIfAbsent(p.getName(), k -> new HashSet<>()).add(new CompareType(
                    COMPARE_CURRENT_USER, ResManager.loadKDString("当前用户", "DrHelper_0", SYSTEM_TYPE), "="));
            } else if ("bos_org".equals(ref) || "bos_adminorg".equals(ref)) {
                Set<CompareType> types = filterGridObjectMap.computeIfAbsent(p.getName(), k -> new HashSet<>());
                types.add(new CompareType(COMPARE_MY_DEPT,
                    ResManager.loadKDString("本部门", "DrHelper_1", SYSTEM_TYPE), "IN"));
                types.add(new CompareType(COMPARE_MY_DEPT_AND_SUB,
                    ResManager.loadKDString("本部门及下级部门", "DrHelper_2", SYSTEM_TYPE), "IN"));
            }
        }
    }

    /**
     * The words put before a control type's name when a data rule row means "the objects I have
     * rights on" of that type, such as "我有权的" in "我有权的组织".
     */
    public static String getMyHasRightPrefixDesc() {
        return ResManager.loadKDString("我有权的", "DrHelper_3", SYSTEM_TYPE);
    }

    /** Every data rule (t_perm_datarule): id -> {id, number, name, entitynum, appid, enable}. */
    public static Map<Long, Map<String, Object>> getAllDrDetailMap() {
        Map<Long, Map<String, Object>> map = new java.util.LinkedHashMap<>(16);
        String sql = "SELECT r.fid, r.fnumber, r.fname, l.fname lname, r.fentitynum, r.fbizappid, r.fenable"
            + " FROM t_perm_datarule r LEFT JOIN t_perm_datarule_l l ON l.fid = r.fid AND l.flocaleid = ? ORDER BY r.fid";
        kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, sql,
            new Object[]{kd.bos.context.RequestContext.get().getLang().name()}, rs -> {
                while (rs.next()) {
                    Map<String, Object> detail = new java.util.HashMap<>(8);
                    String lname = rs.getString("lname");
                    detail.put("id", rs.getLong("fid"));
                    detail.put("number", rs.getString("fnumber").trim());
                    detail.put("name", lname == null || lname.trim().isEmpty() ? rs.getString("fname").trim() : lname.trim());
                    detail.put("entitynum", rs.getString("fentitynum").trim());
                    detail.put("appid", rs.getString("fbizappid").trim());
                    detail.put("enable", "1".equals(rs.getString("fenable")));
                    map.put(rs.getLong("fid"), detail);
                }
                return null;
            });
        return map;
    }
}
