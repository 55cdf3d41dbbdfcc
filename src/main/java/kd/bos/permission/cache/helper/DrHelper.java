package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.CompareType;
import kd.bos.host.data.EntityField;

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
            if (!(p instanceof EntityField) || !((EntityField) p).isBasedata()) {
                continue;
            }
            String ref = ((EntityField) p).ref;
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
}
