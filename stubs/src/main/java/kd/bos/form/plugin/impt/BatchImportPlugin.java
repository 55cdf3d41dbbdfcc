// Replacement for the host platform's batch import: turns the bills read from an import file into records of the entity and saves them.
package kd.bos.form.plugin.impt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.host.data.EntityField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The import of one entity. A bill is a JSON object: plain fields by name, localized fields as
 * {"zh_CN": text}, base-data fields as {"importprop": "number", "number": "X"} (looked up by that
 * property) or {"id": ...}, entries as arrays of such objects. The import type ("importtype" option:
 * new, override, overridenew) and the key fields ("KeyFields", default "number") decide whether a
 * bill makes a new record or updates the record with the same key values; an entry given in an
 * updating bill replaces the record's entry rows.
 */
public class BatchImportPlugin {

    protected ImportContext ctx;
    protected MainEntityType mainEntityType;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.ctx = ctx;
        return this;
    }

    /** The entity imported. */
    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    /** The default import type offered. */
    public String getDefaultImportType() {
        return "new";
    }

    /** The fields an overriding import may match records by (none by default: the key fields option decides). */
    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    /** The entity type the bills are read into (the first bill is given). */
    protected MainEntityType buildMainEntityType(JSONObject billdata) throws CloneNotSupportedException {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    /** Before the bills are saved: a plug-in checks them, logs errors and removes the failed ones. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Saves the bills; the result's data lists, for each bill, its index ("dindex"), whether it
     * was saved ("success") and the record's id ("id").
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = mainEntityType == null ? EntityMetadataCache.getDataEntityType(getBillFormId())
            : mainEntityType;
        String importType = ctx.getOption().get("importtype") == null ? getDefaultImportType()
            : String.valueOf(ctx.getOption().get("importtype"));
        Object keyFieldsOption = ctx.getOption().get("KeyFields");
        String[] keyFields = keyFieldsOption == null || String.valueOf(keyFieldsOption).trim().isEmpty()
            ? new String[]{"number"} : String.valueOf(keyFieldsOption).split(",");
        List<Map<String, Object>> results = new ArrayList<>();
        int index = 0;
        for (ImportBillData bill : rowdatas) {
            Map<String, Object> result = new HashMap<>();
            result.put("dindex", index++);
            result.put("success", Boolean.FALSE);
            results.add(result);
            if (bill.isEmpty()) {
                continue;
            }
            try {
                DynamicObject existing = "new".equals(importType) ? null : find(type, keyFields, bill.getData());
                if (existing == null && "override".equals(importType)) {
                    throw new IllegalArgumentException("按关键字段找不到要更新的数据。");
                }
                DynamicObject record = existing != null ? existing : BusinessDataServiceHelper.newDynamicObject(type.getName());
                fill(record, record.getDynamicObjectType(), bill.getData(), existing != null);
                Object[] saved = SaveServiceHelper.save(new DynamicObject[]{record});
                Object pk = saved != null && saved.length > 0 && saved[0] instanceof DynamicObject
                    ? ((DynamicObject) saved[0]).getPkValue() : record.getPkValue();
                result.put("success", Boolean.TRUE);
                result.put("id", pk);
            } catch (RuntimeException e) {
                logger.log(bill.getStartIndex(), e.getMessage() == null ? e.toString() : e.getMessage());
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
        return ApiResult.success(results);
    }

    /** Host side: runs the import of the bills (entity type, check, save) and gives the save result. */
    public ApiResult runImport(List<ImportBillData> billdatas, ImportLogger logger) {
        try {
            mainEntityType = buildMainEntityType(billdatas.isEmpty() ? new JSONObject() : billdatas.get(0).getData());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        List<ImportBillData> list = new ArrayList<>(billdatas);
        beforeSave(list, logger);
        return save(list, logger);
    }

    /** The record whose key fields have the bill's values, or null. */
    private DynamicObject find(MainEntityType type, String[] keyFields, JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields) {
            String field = key.trim();
            if (field.isEmpty()) {
                continue;
            }
            Object value = data.get(field);
            IDataEntityProperty p = type.getProperties().get(field);
            if (p instanceof EntityField && ((EntityField) p).isBasedata()) {
                value = refId((EntityField) p, value, data);
            } else if (value instanceof Map) {
                value = localized((Map<?, ?>) value);
            }
            if (value == null) {
                return null;
            }
            filters.add(new QFilter(field, "=", value));
        }
        if (filters.isEmpty()) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(type.getName(), "id", filters.toArray(new QFilter[0]));
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), type.getName());
    }

    /** Sets the record's fields from the bill's values; entries given replace the record's rows. */
    private void fill(DynamicObject record, DynamicObjectType type, JSONObject data, boolean update) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntityField) || "id".equals(p.getName()) || !data.containsKey(p.getName())) {
                continue;
            }
            EntityField f = (EntityField) p;
            Object value = data.get(f.name);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(f.name);
                rows.clear();
                if (value instanceof JSONArray) {
                    for (Object one : (JSONArray) value) {
                        if (one instanceof JSONObject) {
                            DynamicObject row = rows.addNew();
                            fill(row, ((EntryProp) p).getItemType(), (JSONObject) one, false);
                        }
                    }
                }
            } else if (f.isBasedata()) {
                Object id = refId(f, value, data);
                if (value != null && id == null) {
                    throw new IllegalArgumentException(String.format("“%s”的值“%s”不存在。", f.name, importValue(value)));
                }
                record.set(f.name, id);
            } else if (value instanceof Map) {
                record.set(f.name, localized((Map<?, ?>) value));
            } else if (value instanceof DynamicObject) {
                record.set(f.name, ((DynamicObject) value).getPkValue());
            } else if ("date".equals(f.kind) && value instanceof String) {
                record.set(f.name, date((String) value));
            } else if ("boolean".equals(f.kind) && value instanceof String) {
                String text = ((String) value).trim();
                record.set(f.name, "1".equals(text) || "true".equalsIgnoreCase(text) || "是".equals(text));
            } else {
                record.set(f.name, value);
            }
        }
    }

    /**
     * The id a base-data value names: {"importprop": p, p: v} looks the record up by p (in the entity
     * that the row's type field names, for an item-class field); {"id": x}; a record; an id.
     */
    private static Object refId(EntityField f, Object value, JSONObject data) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Object prop = map.get("importprop");
            if (prop != null && map.get(String.valueOf(prop)) != null) {
                String named = f.typeField == null ? null : data.getString(f.typeField);
                String ref = named != null && kd.bos.host.data.Orm.info(named) != null ? named : f.ref;
                DynamicObject row = QueryServiceHelper.queryOne(ref, "id",
                    new QFilter[]{new QFilter(String.valueOf(prop), "=", map.get(String.valueOf(prop)))});
                return row == null ? null : row.get("id");
            }
            Object id = map.get("id");
            return id == null || String.valueOf(id).trim().isEmpty() ? null : id;
        }
        return String.valueOf(value).trim().isEmpty() ? null : value;
    }

    private static Object importValue(Object value) {
        if (value instanceof Map) {
            Object prop = ((Map<?, ?>) value).get("importprop");
            return prop == null ? value : ((Map<?, ?>) value).get(String.valueOf(prop));
        }
        return value;
    }

    /** The text of the current language (zh_CN), or the first one given. */
    private static Object localized(Map<?, ?> map) {
        Object text = map.get(RequestContext.get().getLang() == null ? "zh_CN" : RequestContext.get().getLang().name());
        if (text == null && !map.isEmpty()) {
            text = map.values().iterator().next();
        }
        return text;
    }

    private static Date date(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(t.length() > 19 ? t.substring(0, 19) : t);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("日期格式错误：" + text);
    }
}
