/*
 * Adds two actions to the permission-item list. A toolbar button builds a SQL script with DELETE
 * and INSERT statements for each selected item and its zh_CN language row, and returns it as a
 * downloadable file. Delete is cancelled when any selected item is still referenced.
 */
package kd.bos.permission.formplugin.plugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;

public class PermitemListPlugin extends AbstractListPlugin {
    /**
     * Toolbar item key of the script-export button.
     */
    private static final String BTN_GENSQL = "baritem_generatesql";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 按钮标识
        String itemKey = evt.getItemKey();
        if (BTN_GENSQL.equals(itemKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, no script is built and nothing is downloaded.
            if (selectedRows.isEmpty())
                return;
            Object[] pkids = selectedRows.getPrimaryKeyValues();
            // Rows come from a map keyed by primary key, so script order follows map iteration
            // rather than selection order.
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(pkids, "perm_permitem");
            // The script opens with a block comment that holds the localised placement note.
            StringBuilder sb = new StringBuilder();
            sb.append("/*\r\n");
            sb.append(
                    "*********************************************************************************************************** \r\n");
            sb.append(ResManager.loadKDString(
                    "请将脚本放到相应模块的预插数据目录中,非“通用操作”类型的权限项，编码请不要以QXX开头。注意脚本dbkey要正确。\r\n",
                    "PermitemListPlugin_0", "bos-permission-formplugin", new Object[0]));
            sb.append(
                    "*********************************************************************************************************** \r\n");
            sb.append("*/ \r\n");
            for (DynamicObject obj : objs.values()) {
                String itemSql = generateSql(obj);
                if (StringUtils.isNotEmpty(itemSql)) {
                    sb.append(itemSql);
                }
            }
            // The script is encoded as UTF-8 so the Chinese names survive the download.
            this.exportSql(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void exportSql(byte[] sql) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("kd_X.X.X_bos_permitem.sql", sql, 5000);
        this.getView().openUrl(url);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("导出成功，默认导出路径为C:\\Users\\用户名\\Downloads。",
                        "PermitemListPlugin_1", "bos-permission-formplugin", new Object[]{}), 5000);

    }

    private String generateSql(DynamicObject obj) {
        String name = obj.getString("name");
        // Single quotes are doubled so the text stays a valid SQL literal, so a name it's becomes
        // it''s; an empty name or description becomes a single space.
        name = StringUtils.isEmpty(name) ? " " : name.replace("'", "''");
        String description = obj.getString("description2");
        description = StringUtils.isEmpty(description) ? " " : description.replace("'", "''");
        String bizAppId = obj.getString("bizapp_id");
        bizAppId = StringUtils.isEmpty(bizAppId) ? " " : bizAppId;
        StringBuilder sql = new StringBuilder();
        // Each item is deleted before it is inserted, so running the script again replaces the
        // rows with the same id.
        sql.append("DELETE FROM T_PERM_PERMITEM WHERE FID = '").append(obj.getPkValue()).append("';\r\n");
        sql.append(
                "INSERT INTO T_PERM_PERMITEM (FID, FNUMBER, FINHERITMODE, FGROUP, FPREPERMITEMID, FDESCRIPTION, FBIZAPPID, FNAME) VALUES ('");
        sql.append(obj.getPkValue()).append("', '").append(obj.getString("number")).append("', '")
                .append(obj.getString("inheritmode")).append("', '").append(obj.getString("group")).append("', '")
                .append(obj.getString("prepermitem_id")).append("', '").append(description).append("', '")
                .append(bizAppId).append("', '").append(name).append("');\r\n");
        sql.append("DELETE FROM T_PERM_PERMITEM_L WHERE FID = '").append(obj.getPkValue()).append("';\r\n");
        // Each call produces a fresh FPKID from genStringId, so two exports of the same item give
        // different language-row keys.
        sql.append("INSERT INTO T_PERM_PERMITEM_L (FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION) VALUES ('")
                .append(DBServiceHelper.genStringId()).append("', '").append(obj.getPkValue()).append("', '")
                .append("zh_CN', '").append(name).append("', '").append(description);
        sql.append("');");
        // A blank line separates the statements of one item from the next.
        sql.append("\r\n\r\n");
        return sql.toString();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 按钮标识
        String itemKey = evt.getItemKey();
        // Only the list delete button is intercepted.
        if (Objects.equals("tbldel", itemKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            // The selected keys are collected into a set; a single referenced item blocks the
            // whole delete.
            boolean permItemUsed = PermItemHelper.checkPermItemUsed(Arrays.stream(primaryKeyValues).collect(Collectors.toSet()));
            if (permItemUsed) {
                this.getView().showTipNotification(ResManager.loadKDString("存在被引用的权限项，请核实后再操作。", "PermitemListPlugin_2", "bos-permission-formplugin", new Object[] {}));
                evt.setCancel(true); // 阻止删除
            }
        }
    }
}
