// Stand-in for the host platform's form data model: the form's entity object, its entries and change events.
package kd.bos.host.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The model of one view: a DynamicObject of the form's entity. Values set outside beginInit/endInit
 * fire propertyChanged to the view's plug-ins; deleted entry rows fire afterDeleteRow.
 */
public class HostDataModel extends AbstractFormDataModel {

    private final HostFormView view;
    private final FormMeta meta;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public HostDataModel(HostFormView view, FormMeta meta) {
        this.view = view;
        this.meta = meta;
    }

    /** The entity's name. */
    public String getEntityName() {
        return meta.getEntity();
    }

    @Override
    public Object createNewData() {
        dataEntity = new DynamicObject(getDataEntityType());
        dataChanged = false;
        currentRows.clear();
        return dataEntity;
    }

    /** Host side: loads the record with that pk into the model; false when it does not exist. */
    public boolean load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, meta.getEntity());
        if (loaded == null) {
            return false;
        }
        dataEntity = loaded;
        dataChanged = false;
        currentRows.clear();
        return true;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(meta.getEntity());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, so the one held object is returned either
     * way. The platform's model uses the flag to decide whether entry rows are included in the
     * returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = meta.getEntryOf(key);
        if (entry == null) {
            return getDataEntityType().getProperties().get(key);
        }
        return getEntryEntity(entry).getDynamicObjectType().getProperties().get(key);
    }

    private void checkField(String key) {
        if (!meta.getFieldNames().isEmpty() && !meta.isField(key) && !meta.isEntry(key)
                && !getDataEntityType().getProperties().containsKey(key)) {
            throw new IllegalArgumentException("entity " + meta.getEntity() + " has no field \"" + key + "\"");
        }
    }

    @Override
    public Object getValue(String key) {
        if (dataEntity == null) {
            // read before the form's data is created (registerListener): a fresh object with the defaults
            createNewData();
        }
        if (meta.isEntry(key)) {
            return getEntryEntity(key);
        }
        String entry = meta.getEntryOf(key);
        if (entry != null) {
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        Object value = dataEntity.get(key);
        IDataEntityProperty p = getDataEntityType().getProperties().get(key);
        if (value instanceof String && p instanceof kd.bos.host.data.EntityField
                && ((kd.bos.host.data.EntityField) p).localized) {
            // a multi-language field's value is its text in every language
            return new kd.bos.dataentity.entity.LocaleString((String) value);
        }
        return value;
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = meta.getEntryOf(key);
        if (entry == null) {
            return getValue(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return rows.get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = meta.getEntryOf(key);
        if (entry != null) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        if (isMulBasedata(key)) {
            // a multi-base-data field: an entry whose rows hold fbasedataid (the record); the value
            // may be ids ("1,2", an array or a collection) or rows
            Object old = dataEntity.get(key);
            dataEntity.set(key, mulBasedataRows(key, value));
            changed(key, -1, dataEntity, old);
            return;
        }
        checkField(key);
        Object old = dataEntity.get(key);
        dataEntity.set(key, textOrValue(key, value));
        changed(key, -1, dataEntity, old);
    }

    private boolean isMulBasedata(String key) {
        IDataEntityProperty p = getDataEntityType().getProperties().get(key);
        return p instanceof kd.bos.host.data.EntityField && ((kd.bos.host.data.EntityField) p).isEntry()
            && ((kd.bos.host.data.EntityField) p).itemType != null
            && ((kd.bos.host.data.EntityField) p).itemType.getProperties().get("fbasedataid") != null;
    }

    private DynamicObjectCollection mulBasedataRows(String key, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType
            = ((kd.bos.host.data.EntityField) getDataEntityType().getProperties().get(key)).itemType;
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, dataEntity);
        java.util.List<Object> ids = new java.util.ArrayList<>();
        if (value instanceof String) {
            for (String id : ((String) value).replace("[", "").replace("]", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim().matches("-?\\d+") ? (Object) Long.valueOf(id.trim()) : id.trim());
                }
            }
        } else if (value instanceof java.util.Collection) {
            ids.addAll((java.util.Collection<?>) value);
        } else if (value instanceof Object[]) {
            ids.addAll(Arrays.asList((Object[]) value));
        } else if (value != null) {
            ids.add(value);
        }
        for (Object id : ids) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            if (itemType.getProperties().get("fbasedataid_id") != null) {
                // the row type declares the id property too (read by position, get(2), as the host's rows are)
                row.set("fbasedataid_id", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            }
        }
        return rows;
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = meta.getEntryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + rowIndex);
        }
        DynamicObject row = rows.get(rowIndex);
        Object old = row.get(key);
        row.set(key, textOrValue(key, value));
        changed(key, rowIndex, row, old);
    }

    /** A text field cleared (null) holds the empty text, as the host's text fields never hold null. */
    private Object textOrValue(String key, Object value) {
        if (value == null && meta.isField(key)) {
            String type = meta.getFieldType(key);
            if ("string".equals(type) || "text".equals(type)) {
                return "";
            }
        }
        return value;
    }

    private void changed(String key, int rowIndex, DynamicObject row, Object old) {
        Object now = row.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            ChangeData change = new ChangeData(rowIndex < 0 ? 0 : rowIndex, row, old, now);
            view.firePropertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[]{change}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("entity " + meta.getEntity() + " has no entry \"" + entryKey + "\"");
        }
        return rows;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        dataChanged = true;
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        if (rowCount > 0) {
            dataChanged = true;
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int count = setter.getCount();
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(field, i));
            }
            indexes[i] = rows.size() - 1;
        }
        if (count > 0) {
            dataChanged = true;
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            dataChanged = true;
        }
        rows.clear();
        currentRows.remove(entryKey);
        // the grid showing the entry has no rows left to keep selected
        kd.bos.form.control.Control grid = view.getCreatedControls().get(entryKey);
        if (grid instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) grid).selectRows(new int[0]);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < 0 || sorted[i] >= rows.size()) {
                throw new IndexOutOfBoundsException("entry " + entryKey + " has no row " + sorted[i]);
            }
        }
        if (initDepth == 0) {
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before
                = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(entryKey, rowIndexs.clone());
            view.fireBeforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (i == sorted.length - 1 || sorted[i] != sorted[i + 1]) {
                rows.remove(sorted[i]);
            }
        }
        dataChanged = true;
        currentRows.remove(entryKey);
        if (initDepth == 0) {
            view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(entryKey, rowIndexs.clone()));
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public String getChangeDesc() {
        return dataChanged ? "数据已修改。" : "";
    }
}
