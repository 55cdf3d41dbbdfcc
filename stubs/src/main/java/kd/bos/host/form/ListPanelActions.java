// Stand-in for the host platform's list filter panel, list export and form import: runs the events the plug-ins listen to.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the user does in a list's filter panel (search with conditions, open a condition's picker),
 * exporting a list, and importing rows into a form.
 */
public final class ListPanelActions {

    private ListPanelActions() {
    }

    private static ListView list(FormHost host) {
        HostFormView view = host.current();
        if (!(view instanceof ListView)) {
            throw new IllegalStateException(view.getMeta().getFormId() + " is not a list");
        }
        return (ListView) view;
    }

    /**
     * The user searches with the filter panel's conditions (field = value, or field in values):
     * the list plug-ins hear it, then the list shows the rows that meet them.
     */
    public static void filterSearch(FormHost host, Map<String, List<Object>> conditions) {
        ListView view = list(host);
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> c : conditions.entrySet()) {
            List<Object> values = c.getValue();
            filters.add(values.size() == 1 ? new QFilter(c.getKey(), "=", values.get(0))
                    : new QFilter(c.getKey(), "in", values));
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view, filters, null);
        view.fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(args);
            }
        });
        view.getCommonFilters().clear();
        view.getCommonFilters().addAll(filters);
        host.refreshList(view);
    }

    /** The user opens the picker of a filter panel condition: the plug-ins may add filters and parameters; what the picker gets is shown. */
    public static void filterF7(FormHost host, String fieldName) {
        ListView view = list(host);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, fieldName);
        view.fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
            }
        });
        // the filter panel's own before-picker listeners hear it too (they may cancel it)
        Object pickerSource = view;
        for (Map.Entry<String, Object> c : view.getMeta().getControls().entrySet()) {
            if ("FilterContainer".equals(String.valueOf(c.getValue()))) {
                kd.bos.form.control.Control panel = view.getControl(c.getKey());
                if (panel instanceof kd.bos.filter.FilterContainer) {
                    ((kd.bos.filter.FilterContainer) panel).fireBeforeF7Select(event);
                    pickerSource = panel;
                }
            }
        }
        // a base-data controller of the field adds the look-up's core filters
        String controller = view.getMeta().getBasedataController(fieldName);
        if (controller != null && !event.isCancel()) {
            try {
                kd.bos.base.IBasedataController c = (kd.bos.base.IBasedataController) Class.forName(controller)
                    .getDeclaredConstructor().newInstance();
                // the controller hears the picker's show parameter (with the custom parameters the
                // plug-ins gave) from the filter panel's control (its view is the list)
                kd.bos.list.ListShowParameter picker = new kd.bos.list.ListShowParameter();
                if (event.getCustomParams() != null) {
                    picker.getCustomParams().putAll(event.getCustomParams());
                }
                kd.bos.form.field.events.BaseDataCustomControllerEvent core
                    = new kd.bos.form.field.events.BaseDataCustomControllerEvent(pickerSource, picker);
                c.buildBaseDataCoreFilter(core);
                event.getQfilters().addAll(core.getQfilters());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create base-data controller " + controller, e);
            }
        }
        if (event.isCancel()) {
            host.see(view, "picker of " + fieldName, "not opened");
            return;
        }
        host.see(view, "picker of " + fieldName, "filters " + event.getQfilters() + ", custom parameters "
                + (event.getCustomParams() == null ? "{}" : event.getCustomParams()));
    }

    /**
     * The user exports the list's rows (the list's filters apply) with the export columns: the list
     * plug-ins fill the columns in afterQueryOfExport; the exported rows are shown.
     */
    public static void export(FormHost host, List<String> exportColumns) {
        ListView view = list(host);
        FormMeta meta = view.getMeta();
        DynamicObjectCollection shown = ((kd.bos.list.BillList) view.getControl("billlistap")).getRows();
        List<Object> ids = new ArrayList<>();
        for (int i = 0; shown != null && i < shown.size(); i++) {
            ids.add(shown.get(i).get("id"));
        }
        List<String> columns = new ArrayList<>();
        columns.add("id");
        for (String c : meta.getListColumns()) {
            if (!columns.contains(c)) {
                columns.add(c);
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(meta.getEntity(), String.join(",", columns),
                new QFilter[]{new QFilter("id", "in", ids)}, "id");
        DynamicObject[] values = rows.toArray(new DynamicObject[0]);
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entityType
            = kd.bos.entity.EntityMetadataCache.getDataEntityType(meta.getEntity());
        for (DynamicObject row : values) {
            for (String c : exportColumns) {
                Object p = entityType.getProperties().get(c);
                if (p instanceof kd.bos.entity.property.EntryProp) {
                    // an entry column: the export's rows carry the entry (the plug-ins fill it)
                    row.set(c, new DynamicObjectCollection(((kd.bos.entity.property.EntryProp) p).getItemType(), row));
                } else if (!row.containsProperty(c)) {
                    row.set(c, null);
                }
            }
        }
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(view, values);
        view.fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).afterQueryOfExport(event);
            }
        });
        List<String> all = new ArrayList<>(columns);
        for (String c : exportColumns) {
            if (!all.contains(c)) {
                all.add(c);
            }
        }
        for (DynamicObject row : values) {
            StringBuilder sb = new StringBuilder();
            for (String c : all) {
                sb.append(sb.length() == 0 ? "" : " | ").append(c).append('=').append(exportValue(row.get(c)));
            }
            host.see(view, "export row", sb.toString());
        }
    }

    /** An export cell: entry rows as [field=value, ...; ...] (base data by number), others as they are. */
    private static String exportValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder("[");
            for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                sb.append(sb.length() == 1 ? "" : "; ");
                int n = 0;
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : entryRow.getDataEntityType().getProperties()) {
                    Object cell = entryRow.get(p.getName());
                    if ("id".equals(p.getName()) || "seq".equals(p.getName()) || cell == null || "".equals(cell)) {
                        continue;
                    }
                    sb.append(n++ == 0 ? "" : ", ").append(p.getName()).append('=').append(
                        cell instanceof DynamicObject ? ((DynamicObject) cell).getString("number") : cell);
                }
            }
            return sb.append(']').toString();
        }
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * The user imports rows (field name to value, as in the import file) into a form: the form
     * opens once for the import (initImportData), then each row goes into a new record
     * (afterImportData may refuse it) and is saved.
     */
    public static void importData(FormHost host, String formId, List<Map<String, Object>> rows) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.setStatus(OperationStatus.ADDNEW);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        HostFormView view = host.open(show);
        if (view == null) {
            return;
        }
        try {
            view.fire(plugin -> plugin.initImportData(new InitImportDataEventArgs(view, rows)));
            int n = 0;
            for (Map<String, Object> row : rows) {
                n++;
                if (n > 1) {
                    view.getHostModel().createNewData();
                }
                view.getHostModel().beginInit();
                for (Map.Entry<String, Object> value : new LinkedHashMap<>(row).entrySet()) {
                    Object v = value.getValue();
                    if (v != null && view.getMeta().isBasedata(value.getKey())) {
                        v = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(v, view.getMeta().getFieldRef(value.getKey()));
                    }
                    view.getHostModel().setValue(value.getKey(), v);
                }
                view.getHostModel().endInit();
                ImportDataEventArgs imported = new ImportDataEventArgs(view, row);
                view.fire(plugin -> plugin.afterImportData(imported));
                if (imported.isCancel()) {
                    host.see(view, "import row " + n + " refused", String.join("; ", imported.getCancelMessages()));
                    continue;
                }
                if (host.doOperation(view, "save", null) != null) {
                    host.see(view, "import row " + n, "saved, id " + view.getHostModel().getDataEntity().getPkValue());
                }
            }
        } finally {
            host.closeView(view);
        }
    }
}
