package kd.bos.permission.service.admingroup;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.service.opplugin.PermChangeLog;
import kd.bos.util.StringUtils;

/**
 * Operation plug-in of the admin groups (perm_admingroup), named by the entity's "save" and
 * "delete" operations.
 *
 * Save: a group's number is unique within its scheme; after the save its level is its parent's
 * plus one (1 without a parent) and its long number is the parent's long number, "!", its number;
 * the permission change log is written when asked for (the delete's is written by its caller).
 * Delete: a group with sub-groups cannot be deleted; after the delete its members and what it
 * manages (business units, orgs, apps, extra users, function permissions) go too.
 */
public class AdminGroupOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /** Tables keyed by the group (fadmingroupid) whose rows go with a deleted group. */
    private static final String[] GROUP_TABLES = {"t_perm_useradmingroup", "t_perm_admingroupbizunit",
        "t_perm_admingrouporg", "t_perm_admingroupapp", "t_perm_admingroupadduser", "t_perm_admingroupfunperm"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if ("save".equals(getOperationKey())) {
            e.addValidator(new SaveValidator());
        } else if ("delete".equals(getOperationKey())) {
            e.addValidator(new DeleteValidator());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if ("save".equals(e.getOperationKey())) {
            for (DynamicObject group : e.getDataEntities()) {
                updateLevel(group);
                JSONObject content = new JSONObject(true);
                content.put("number", group.getString("number"));
                content.put("name", group.getString("name"));
                content.put("longnumber", group.getString("longnumber"));
                PermChangeLog.write(getOption(), String.valueOf(group.getPkValue()), group.getString("number"),
                        content.toJSONString());
            }
        } else if ("delete".equals(e.getOperationKey())) {
            for (DynamicObject group : e.getDataEntities()) {
                for (String table : GROUP_TABLES) {
                    DB.execute(DBRoute.permission, "DELETE FROM " + table + " WHERE fadmingroupid = ?",
                            new Object[]{group.getPkValue()});
                }
            }
        }
    }

    /** Level and long number from the parent, written to the group's row and to the object. */
    private static void updateLevel(DynamicObject group) {
        long parentId = group.getLong("parent");
        Object[] parent = parentId == 0L ? null : DB.query(DBRoute.permission,
                "SELECT flevel, flongnumber FROM t_perm_admingroup WHERE fid = ?", new Object[]{parentId},
                rs -> rs.next() ? new Object[]{rs.getInt(1), rs.getString(2)} : null);
        int level = parent == null ? 1 : (Integer) parent[0] + 1;
        String number = group.getString("number");
        String longNumber = parent == null || StringUtils.isBlank((String) parent[1]) ? number
                : ((String) parent[1]).trim() + "!" + number;
        DB.execute(DBRoute.permission, "UPDATE t_perm_admingroup SET flevel = ?, flongnumber = ? WHERE fid = ?",
                new Object[]{level, longNumber, group.getPkValue()});
        group.set("level", level);
        group.set("longnumber", longNumber);
        updateChildren(group.getPkValue(), level, longNumber);
    }

    /** Level and long number of the sub-groups, from their parent's, down the whole tree. */
    private static void updateChildren(Object parentId, int parentLevel, String parentLongNumber) {
        List<Object[]> children = DB.query(DBRoute.permission,
                "SELECT fid, fnumber FROM t_perm_admingroup WHERE fparentid = ?", new Object[]{parentId}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getString(2)});
                    }
                    return list;
                });
        for (Object[] child : children) {
            int level = parentLevel + 1;
            String longNumber = StringUtils.isBlank(parentLongNumber) ? (String) child[1]
                    : parentLongNumber.trim() + "!" + child[1];
            DB.execute(DBRoute.permission, "UPDATE t_perm_admingroup SET flevel = ?, flongnumber = ? WHERE fid = ?",
                    new Object[]{level, longNumber, child[0]});
            updateChildren(child[0], level, longNumber);
        }
    }

    /** A number is given and unique within the scheme. */
    private static final class SaveValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity data : getDataEntities()) {
                DynamicObject group = data.getDataEntity();
                String number = group.getString("number");
                if (StringUtils.isBlank(number)) {
                    addErrorMessage(data, ResManager.loadKDString("请填写“编码”。", "AdminGroupOpPlugin_0", SYSTEM_TYPE));
                    continue;
                }
                boolean exists = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup"
                        + " WHERE fnumber = ? AND fadminscheme = ? AND fid <> ?",
                        new Object[]{number, group.getLong("adminscheme"), group.getLong("id")}, rs -> rs.next());
                if (exists) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("编码“%s”已存在。",
                            "AdminGroupOpPlugin_1", SYSTEM_TYPE), number));
                }
            }
        }
    }

    /** A group with sub-groups is kept. */
    private static final class DeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity data : getDataEntities()) {
                DynamicObject group = data.getDataEntity();
                boolean hasChild = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup WHERE fparentid = ?",
                        new Object[]{group.getPkValue()}, rs -> rs.next());
                if (hasChild) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("管理员分组“%s”存在下级分组，不能删除。",
                            "AdminGroupOpPlugin_2", SYSTEM_TYPE), group.getString("name")));
                }
            }
        }
    }
}
