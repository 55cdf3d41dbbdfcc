package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;

/**
 * Helpers of the permission trees (root → cloud → app → entity → permission item).
 */
public class PermTreeUtil {

    private PermTreeUtil() {
    }

    /**
     * The level of a node by its id's suffix: the root ("#FIRST") 1, "#cloud" 2, "#app" 3,
     * "#entity" 4, "#permItem" 5; an id without a known suffix sorts last.
     */
    public static int getTreeNodeLevel(String nodeId) {
        if (nodeId == null) {
            return Integer.MAX_VALUE;
        }
        if (nodeId.endsWith("#" + PermTreeLevel.FIRST)) {
            return PermTreeLevel.FIRST.getIntLevel();
        }
        if (nodeId.endsWith("#cloud")) {
            return PermTreeLevel.SECOND.getIntLevel();
        }
        if (nodeId.endsWith("#app")) {
            return PermTreeLevel.THIRD.getIntLevel();
        }
        if (nodeId.contains("#entity")) {
            return PermTreeLevel.FOURTH.getIntLevel();
        }
        if (nodeId.contains("#permItem")) {
            return PermTreeLevel.FIFTH.getIntLevel();
        }
        return Integer.MAX_VALUE;
    }

    /** A copy of the node without its children (the copy is a parent node when the original had children). */
    public static TreeNode copyNewTreeNode(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getChildren() != null,
            node.getData());
        copy.setIsOpened(node.getIsOpened());
        return copy;
    }

    /** The shown menus of the app, in menu order. */
    public static List<AppMenuElement> getSortedMenuList(String appId) {
        String sql = "SELECT fid, fformid, fparameter, fvisible FROM t_meta_appmenu WHERE fbizappid = ? ORDER BY fseq, fid";
        return DB.query(DBRoute.meta, sql, new Object[]{appId}, rs -> {
            List<AppMenuElement> list = new ArrayList<>();
            while (rs.next()) {
                if (!"1".equals(rs.getString("fvisible"))) {
                    continue;
                }
                String formId = rs.getString("fformid") == null ? "" : rs.getString("fformid").trim();
                list.add(new AppMenuElement(rs.getString("fid"), formId, rs.getString("fparameter"),
                    rs.getString("fvisible"), formId));
            }
            return list;
        });
    }
}
