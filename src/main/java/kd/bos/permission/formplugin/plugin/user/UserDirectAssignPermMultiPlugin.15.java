package kd.bos.permission.formplugin.plugin.user;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
    TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener,
    SearchEnterListener {

    /**
     * Maps each field id of the entity's parsed properties to its field name.
     */
    private Map<String, String> getEntityFieldNameInfo(String entityNum) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
        Map<String, String> fieldInfoMap = new HashMap<>(fieldInfoList.size());
        for (Map<String, String> fieldMap : fieldInfoList) {
            String field_id = fieldMap.get("field_id");
            String field_name = fieldMap.get("field_name");
            // A repeated field_id keeps the name from the last entry in the list.
            fieldInfoMap.put(field_id, field_name);
        }
        return fieldInfoMap;
    }

    private String[] getSelectedDimInfo() {
        EntryGrid eg = this.getControl("dim_entry");
        int[] selectRows = eg.getSelectRows();
        // At least one dim_entry row must be selected, or selectRows[0] throws; only the first
        // selected row is read.
        String dimName = ((DynamicObject) this.getModel().getValue("dimname", selectRows[0])).getString("name");
        // The current tab key must contain a '|' separator, or indexing [1] throws; the second
        // segment of the key is taken as the dimension type name.
        String dimTypeName = this.<Tab>getControl("dimtab").getCurrentTab().split("\\|")[1];
        return new String[] {dimName, dimTypeName};
    }

    private void clearAllEntryRow(String entryKey) {
        int entryRowCount = this.getModel().getEntryRowCount(entryKey);
        // An empty entry is left untouched, so no delete is issued.
        if (0 == entryRowCount) {
            return;
        }
        this.getModel().deleteEntryData(entryKey);
    }
}
