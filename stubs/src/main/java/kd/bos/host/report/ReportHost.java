// Stand-in for the host platform's report runtime: opens a report form, applies the script's filters, runs the report's data plug-in and shows its rows.
package kd.bos.host.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.data.EntityField;
import kd.bos.host.form.FormHost;
import kd.bos.host.form.HostFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The script's report command. A report form's metadata (metadata/form/&lt;id&gt;.json) names its
 * data plug-in and grid under "report": {"plugin": class, "itemClass": {field: type field},
 * "columns": [{"key", "caption", "type": text | combo | datetime | basedata, "ref", "hide",
 * "hyperlink"}]}. A multi-base-data filter is an entry of the form's entity whose rows hold
 * fbasedataid (the record) and fbasedataid_id (its id).
 * <pre>
 * report FORMID [FIELD=VALUE ...]   open the report (or reuse the current one of that id), set the
 *                                   filters (multi-base-data: ids separated by commas, FROM..TO a range of
 *                                   numeric ids, "" none) and query
 *   special filters: @sort=COLUMN [desc]   the grid's sort;  "@filter=COLUMN OP VALUE"  a column filter
 * report query                      query the current report again on its filters
 * report link ROW FIELD [FORMID]    click the hyperlink cell of the grid of the current report (or of the
 *                                   open report FORMID, brought to the front); a linked report runs its query
 * report export                     export the rows of the last query (preProcessExportData)
 * report f7 FIELD                   open a filter's picker: its filters and the records it lists
 * report scheme FIELD=VALUE ...     load a saved query scheme into the current report's filters (the
 *                                   values are set without change events, then afterSetModelValue)
 * </pre>
 * Query order: verifyQuery of the form plug-ins (false stops it), the data plug-in's query,
 * afterCreateColumn, setSortAndFilter, then packageData for each row; the rows go into the grid
 * control reportlistap.
 */
public final class ReportHost {

    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    /** Rows of the last query per page, as the data plug-in gave them (for export). */
    private static final Map<String, DynamicObjectCollection> RAW = new HashMap<>();
    /** The report view last queried, per report form id. */
    private static final Map<String, HostFormView> VIEWS = new HashMap<>();

    private ReportHost() {
    }

    public static void command(FormHost host, List<String> args, PrintStream out) {
        if (args.isEmpty()) {
            throw new IllegalArgumentException(
                "usage: report FORMID [FIELD=VALUE ...] | query | link ROW FIELD [FORMID] | export | scheme FIELD=VALUE ... | f7 FIELD");
        }
        String first = args.get(0);
        switch (first) {
            case "query":
                query(host, current(host), new ArrayList<QFilter>(), null);
                return;
            case "link":
                if (args.size() < 3) {
                    throw new IllegalArgumentException("usage: report link ROW FIELD [FORMID]");
                }
                link(host, Integer.parseInt(args.get(1)), args.get(2), args.size() > 3 ? args.get(3) : null);
                return;
            case "export":
                export(host);
                return;
            case "scheme":
                scheme(host, args.subList(1, args.size()));
                return;
            case "f7":
                if (args.size() < 2) {
                    throw new IllegalArgumentException("usage: report f7 FIELD");
                }
                picker(host, args.get(1));
                return;
            default:
                break;
        }
        HostFormView view = host.hasOpenForm() ? host.current() : null;
        if (view == null || !first.equals(view.getMeta().getFormId()) || view.isClosed()) {
            ReportShowParameter p = new ReportShowParameter();
            p.setFormId(first);
            p.setStatus(OperationStatus.ADDNEW);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view = host.open(p);
            if (view == null) {
                return;
            }
            host.runPending();
        }
        normalizeEntries(view);
        List<QFilter> head = new ArrayList<>();
        String sort = null;
        for (String a : args.subList(1, args.size())) {
            int eq = a.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("a report filter is FIELD=VALUE: " + a);
            }
            String key = a.substring(0, eq);
            String value = a.substring(eq + 1);
            if ("@sort".equals(key)) {
                sort = value;
            } else if ("@filter".equals(key)) {
                head.add(headFilter(value));
            } else {
                setFilter(host, view, key, value);
            }
        }
        query(host, view, head, sort);
    }

    private static HostFormView current(FormHost host) {
        HostFormView view = host.current();
        if (config(view.getMeta().getFormId()) == null) {
            throw new IllegalStateException(view.getMeta().getFormId() + " is not a report form");
        }
        return view;
    }

    /** metadata/form/&lt;id&gt;.json "report", or null. */
    private static JSONObject config(String formId) {
        return FORMS.computeIfAbsent(formId, id -> {
            String path = "metadata/form/" + id + ".json";
            try (InputStream in = ReportHost.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    return null;
                }
                JSONObject json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                return json.getJSONObject("report");
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        });
    }

    private static QFilter headFilter(String text) {
        String[] parts = text.trim().split("\\s+", 3);
        if (parts.length < 2) {
            throw new IllegalArgumentException("@filter=COLUMN OP VALUE: " + text);
        }
        Object value = parts.length > 2 ? parts[2] : null;
        if (parts.length > 2 && parts[2].matches("-?\\d{1,18}")) {
            value = Long.valueOf(parts[2]);
        }
        return new QFilter(parts[0], parts[1], value);
    }

    // ---- filters ----

    private static EntityField property(HostFormView view, String key) {
        IDataEntityProperty p = view.getHostModel().getDataEntityType().getProperties().get(key);
        return p instanceof EntityField ? (EntityField) p : null;
    }

    private static boolean isMulBasedata(HostFormView view, String key) {
        EntityField f = property(view, key);
        return f != null && f.isEntry() && f.itemType != null && f.itemType.getProperties().get("fbasedataid") != null;
    }

    private static String mulRef(HostFormView view, String key) {
        IDataEntityProperty p = property(view, key).itemType.getProperties().get("fbasedataid");
        return p instanceof EntityField ? ((EntityField) p).ref : null;
    }

    private static DynamicObjectCollection newRows(HostFormView view, String key) {
        return new DynamicObjectCollection(property(view, key).itemType, view.getHostModel().getDataEntity());
    }

    /**
     * A plug-in may set a multi-base-data filter to an array of ids (or null); the grid then holds
     * the records of those ids (ids without a record are left out).
     */
    private static void normalizeEntries(HostFormView view) {
        DynamicObject data = view.getHostModel().getDataEntity();
        if (data == null) {
            return;
        }
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (!isMulBasedata(view, p.getName())) {
                continue;
            }
            Object v = data.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            DynamicObjectCollection rows = newRows(view, p.getName());
            if (v instanceof Object[]) {
                for (Object pk : (Object[]) v) {
                    addRow(rows, mulRef(view, p.getName()), pk, false);
                }
            } else if (v instanceof Collection) {
                for (Object pk : (Collection<?>) v) {
                    addRow(rows, mulRef(view, p.getName()), pk, false);
                }
            }
            data.set(p.getName(), rows);
        }
    }

    private static void addRow(DynamicObjectCollection rows, String ref, Object pk, boolean strict) {
        if (!strict && (pk == null || "0".equals(pk.toString().trim()))) {
            // id 0 means "none" (as a plug-in clears a filter with new Object[]{0L})
            return;
        }
        DynamicObject record = pk instanceof DynamicObject ? (DynamicObject) pk
            : pk == null || "".equals(pk.toString().trim()) ? null : BusinessDataServiceHelper.loadSingle(pk, ref);
        if (record == null) {
            if (strict) {
                throw new IllegalArgumentException(ref + " has no record with id " + pk);
            }
            return;
        }
        DynamicObject row = rows.addNew();
        row.set("fbasedataid", record);
        row.set("fbasedataid_id", record.getPkValue());
    }

    /** The script sets a filter field. */
    private static void setFilter(FormHost host, HostFormView view, String key, String value) {
        if (isMulBasedata(view, key)) {
            DynamicObjectCollection rows = newRows(view, key);
            String ref = mulRef(view, key);
            for (String id : value.split(",")) {
                String t = id.trim();
                if (t.matches("\\d+\\.\\.\\d+")) {
                    long from = Long.parseLong(t.substring(0, t.indexOf('.')));
                    long to = Long.parseLong(t.substring(t.lastIndexOf('.') + 1));
                    for (long n = from; n <= to; n++) {
                        addRow(rows, ref, n, true);
                    }
                } else if (!t.isEmpty()) {
                    addRow(rows, ref, t, true);
                }
            }
            view.getModel().setValue(key, rows);
            return;
        }
        host.set(key, "null".equals(value) || value.isEmpty() ? null : value, null);
        normalizeEntries(view);
    }

    /** A saved query scheme is loaded: its values go into the filter model quietly, then the plug-ins hear afterSetModelValue. */
    private static void scheme(FormHost host, List<String> values) {
        HostFormView view = current(host);
        normalizeEntries(view);
        view.getHostModel().beginInit();
        try {
            for (String a : values) {
                int eq = a.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("a scheme value is FIELD=VALUE: " + a);
                }
                setFilter(host, view, a.substring(0, eq), a.substring(eq + 1));
            }
        } finally {
            view.getHostModel().endInit();
        }
        DynamicObject scheme = view.getHostModel().getDataEntity();
        view.fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterSetModelValue(scheme);
            }
        });
        normalizeEntries(view);
        host.see(view, "query scheme", String.join(" ", values));
    }

    /** A linked report takes the filter items it was opened with. */
    private static void applyFilterItems(FormHost host, HostFormView view, FilterInfo filter) {
        for (FilterItemInfo item : filter.getFilterItems()) {
            String key = item.getPropName();
            Object value = item.getValue();
            if (key == null || property(view, key) == null) {
                continue;
            }
            if (isMulBasedata(view, key)) {
                DynamicObjectCollection rows = newRows(view, key);
                String ref = mulRef(view, key);
                if (value instanceof Collection) {
                    for (Object v : (Collection<?>) value) {
                        addRow(rows, ref, v, true);
                    }
                } else if (value != null) {
                    addRow(rows, ref, value, true);
                }
                view.getModel().setValue(key, rows);
            } else {
                view.getModel().setValue(key, value instanceof DynamicObject ? value
                    : value == null ? null : value.toString());
                normalizeEntries(view);
            }
        }
    }

    /** The filter of the report form's model: what the report's data plug-in reads. */
    private static FilterInfo filterInfo(HostFormView view, JSONObject config) {
        FilterInfo filter = new FilterInfo();
        DynamicObject data = view.getHostModel().getDataEntity();
        JSONObject itemClass = config.getJSONObject("itemClass");
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            String key = p.getName();
            if ("id".equals(key)) {
                continue;
            }
            if (isMulBasedata(view, key)) {
                String ref = mulRef(view, key);
                DynamicObjectCollection picked = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ref), null);
                Object v = data.get(key);
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        DynamicObject record = row.getDynamicObject("fbasedataid");
                        if (record != null) {
                            picked.add(record);
                        }
                    }
                }
                filter.addFilterItem(key, picked);
            } else if (itemClass != null && itemClass.containsKey(key)) {
                Object id = data.get(key);
                Object type = data.get(itemClass.getString(key));
                DynamicObject record = null;
                if (id != null && type != null && !"0".equals(id.toString()) && !type.toString().isEmpty()) {
                    record = BusinessDataServiceHelper.loadSingle(id, type.toString());
                }
                filter.addFilterItem(key, record);
            } else {
                filter.addFilterItem(key, data.get(key));
            }
        }
        return filter;
    }

    // ---- query ----

    private static void query(FormHost host, HostFormView view, List<QFilter> head, String sort) {
        JSONObject config = config(view.getMeta().getFormId());
        if (config == null) {
            throw new IllegalStateException(view.getMeta().getFormId() + " is not a report form");
        }
        normalizeEntries(view);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filterInfo(view, config));
        param.getFilter().getHeadFilters().addAll(head);
        param.setSortInfo(sort);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                host.see(view, "query refused", view.getMeta().getFormId());
                return;
            }
        }
        AbstractReportListDataPlugin dataPlugin;
        try {
            dataPlugin = (AbstractReportListDataPlugin) Class.forName(config.getString("plugin")).getDeclaredConstructor()
                .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the report plug-in " + config.getString("plugin"), e);
        }
        DataSet result;
        try {
            result = dataPlugin.query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("the report query failed: " + e, e);
        }

        List<AbstractReportColumn> columns = columns(config);
        CreateColumnEvent createColumn = new CreateColumnEvent(view, columns);
        view.fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterCreateColumn(createColumn);
            }
        });
        List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn) {
                sortAndFilter.add(new SortAndFilterEvent(((ReportColumn) c).getFieldKey()));
            }
        }
        view.fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setSortAndFilter(sortAndFilter);
            }
        });
        List<String> sortable = new ArrayList<>();
        List<String> filterable = new ArrayList<>();
        for (SortAndFilterEvent e : sortAndFilter) {
            if (e.isSort()) {
                sortable.add(e.getColumnName());
            }
            if (e.isFilter()) {
                filterable.add(e.getColumnName());
            }
        }

        DynamicObjectType rowType = rowType(view.getMeta().getFormId(), columns, result);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        DynamicObjectCollection raw = new DynamicObjectCollection(rowType, null);
        Field[] fields = result.getRowMeta().getFields();
        try (DataSet ds = result) {
            for (Row r : ds) {
                DynamicObject shown = new DynamicObject(rowType);
                DynamicObject copy = new DynamicObject(rowType);
                for (Field f : fields) {
                    Object v = r.get(f.getName());
                    shown.set(f.getName(), v);
                    copy.set(f.getName(), v);
                }
                rows.add(shown);
                raw.add(copy);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent event = new PackageDataEvent(view, rows.get(i), i);
            view.fire(plugin -> {
                if (plugin instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) plugin).packageData(event);
                }
            });
        }
        RAW.put(view.getPageId(), raw);
        VIEWS.put(view.getMeta().getFormId(), view);
        Control control = view.getControl("reportlistap");
        if (!(control instanceof ReportList)) {
            throw new IllegalStateException(view.getMeta().getFormId() + ": reportlistap is not a ReportList control");
        }
        ReportList list = (ReportList) control;
        list.setColumns(columns);
        list.setSortAndFilter(sortable, filterable);
        list.setRows(rows);
        host.see(view, "report", view.getMeta().getFormId() + ": " + rows.size() + " rows");
    }

    private static List<AbstractReportColumn> columns(JSONObject config) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONArray arr = config.getJSONArray("columns");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject c = arr.getJSONObject(i);
            String type = c.getString("type") == null ? "text" : c.getString("type");
            ReportColumn column = "combo".equals(type) ? new ComboReportColumn()
                : "datetime".equals(type) ? new DateTimeReportColumn() : new ReportColumn();
            column.setFieldKey(c.getString("key"));
            column.setFieldType(type);
            column.setCaption(c.getString("caption") == null ? null : new LocaleString(c.getString("caption")));
            column.setHide(c.getBooleanValue("hide"));
            column.setHyperlink(c.getBooleanValue("hyperlink"));
            columns.add(column);
        }
        return columns;
    }

    /** One property per column (base-data columns hold the referenced record), then the other fields of the data set. */
    private static DynamicObjectType rowType(String formId, List<AbstractReportColumn> columns, DataSet result) {
        DynamicObjectType type = new DynamicObjectType(formId + "_row");
        List<String> names = new ArrayList<>();
        JSONArray arr = config(formId).getJSONArray("columns");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject c = arr.getJSONObject(i);
            String key = c.getString("key");
            String kind = c.getString("type");
            EntityField f;
            if ("basedata".equals(kind)) {
                f = new EntityField(key, null, "basedata", c.getString("ref"), false);
            } else if ("datetime".equals(kind)) {
                f = new EntityField(key, null, "date", null, false);
            } else {
                f = new EntityField(key, null, "string", null, false);
            }
            f.setCaption(c.getString("caption"));
            type.addProperty(f);
            names.add(key.toLowerCase());
        }
        for (Field f : result.getRowMeta().getFields()) {
            if (!names.contains(f.getName().toLowerCase())) {
                type.addProperty(new EntityField(f.getName(), null, kind(f), null, false));
                names.add(f.getName().toLowerCase());
            }
        }
        return type;
    }

    private static String kind(Field f) {
        String t = f.getDataType().toString();
        switch (t) {
            case "Long":
                return "long";
            case "Integer":
                return "int";
            case "BigDecimal":
                return "decimal";
            case "Date":
            case "Timestamp":
                return "date";
            default:
                return "string";
        }
    }

    // ---- hyperlink, export, picker ----

    private static void link(FormHost host, int row, String field, String formId) {
        if (formId != null) {
            HostFormView shown = VIEWS.get(formId);
            if (shown == null || shown.isClosed()) {
                throw new IllegalStateException("no open report " + formId);
            }
            host.activate(shown);
        }
        HostFormView view = current(host);
        ReportList list = view.getControl("reportlistap");
        list.hyperLinkClick(field, row);
        host.runPending();
        HostFormView opened = host.current();
        if (opened == view) {
            return;
        }
        FormShowParameter p = opened.getFormShowParameter();
        if (p instanceof ReportShowParameter && ((ReportShowParameter) p).isLinkQuery()
                && config(opened.getMeta().getFormId()) != null) {
            normalizeEntries(opened);
            if (((ReportShowParameter) p).getQueryParam() != null) {
                applyFilterItems(host, opened, ((ReportShowParameter) p).getQueryParam().getFilter());
            }
            query(host, opened, new ArrayList<QFilter>(), null);
        }
    }

    private static void export(FormHost host) {
        HostFormView view = current(host);
        DynamicObjectCollection raw = RAW.get(view.getPageId());
        if (raw == null) {
            throw new IllegalStateException("the report has not been queried");
        }
        ReportList list = view.getControl("reportlistap");
        DynamicObjectCollection data = new DynamicObjectCollection(raw.getDynamicObjectType(), null);
        for (DynamicObject r : raw) {
            DynamicObject copy = new DynamicObject(raw.getDynamicObjectType());
            for (IDataEntityProperty p : raw.getDynamicObjectType().getProperties()) {
                copy.set(p.getName(), r.get(p.getName()));
            }
            data.add(copy);
        }
        List<AbstractReportColumn> columns = list.getColumns();
        view.fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).preProcessExportData(columns, data, new NumberFormatProvider());
            }
        });
        host.see(view, "export", view.getMeta().getFormId() + ": " + data.size() + " rows");
        for (int i = 0; i < data.size(); i++) {
            StringBuilder sb = new StringBuilder("  ").append(i).append(": ");
            boolean first = true;
            for (AbstractReportColumn c : columns) {
                if (!(c instanceof ReportColumn) || ((ReportColumn) c).isHide()) {
                    continue;
                }
                String key = ((ReportColumn) c).getFieldKey();
                Object v = data.get(i).get(key);
                if (v == null || v.toString().trim().isEmpty()) {
                    continue;
                }
                sb.append(first ? "" : " | ").append(key).append('=').append(text(v));
                first = false;
            }
            host.see(view, "export", sb.toString());
        }
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            String name = d.containsProperty("name") ? d.getString("name") : null;
            return d.getPkValue() + (name == null || name.isEmpty() ? "" : " " + name);
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString().replace("\n", "\\n");
    }

    /** The user opens the picker of a filter field: the picker's filters and the records it would list. */
    private static void picker(FormHost host, String key) {
        HostFormView view = current(host);
        Control control = view.getControl(key);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException(key + " is not a picker field of " + view.getMeta().getFormId());
        }
        BasedataEdit edit = (BasedataEdit) control;
        edit.click();
        ListShowParameter picker = edit.getOpenPicker();
        if (picker == null) {
            host.see(view, "picker", key + " cancelled");
            return;
        }
        String ref = property(view, key) != null && isMulBasedata(view, key) ? mulRef(view, key) : picker.getBillFormId();
        picker.setBillFormId(ref);
        List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
        MainEntityType type = EntityMetadataCache.getDataEntityType(ref);
        StringBuilder select = new StringBuilder("id");
        for (String f : new String[]{"number", "name"}) {
            if (type.getProperties().get(f) != null) {
                select.append(',').append(f);
            }
        }
        DynamicObjectCollection found = QueryServiceHelper.query(ref, select.toString(), filters.toArray(new QFilter[0]),
            "id");
        host.see(view, "picker", key + " on " + ref + " filters " + filters
            + (picker.getCustomParams() == null || picker.getCustomParams().isEmpty() ? "" : " params " + picker.getCustomParams())
            + ": " + found.size() + " records");
        for (DynamicObject d : found) {
            StringBuilder sb = new StringBuilder("  ").append(d.get("id"));
            if (d.containsProperty("number")) {
                sb.append(" | ").append(d.get("number"));
            }
            if (d.containsProperty("name")) {
                sb.append(" | ").append(d.get("name"));
            }
            host.see(view, "picker", sb.toString());
        }
    }
}
