// Stand-in for the host platform's import page: feeds the bills of an import file to a batch import plug-in and shows the import log.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * An import file is JSON: {"entity": entity imported (default: the current list's entity),
 * "importtype": new | override | overridenew, "KeyFields": "number", "bills": [bill, ...]}. A
 * bill takes as many rows of the file as its longest entry (at least one); rows are numbered from
 * 1. The plug-in gets the context (the current form is the import form's parent), then the bills;
 * the errors by row, the failed bills and the saved records are shown. An import template plug-in
 * (ImportTemplateListener) is given the template download instead (the file is not read).
 */
public final class BatchImportRunner {

    private BatchImportRunner() {
    }

    public static void run(FormHost host, String pluginClass, String fileText) {
        Object instance;
        try {
            instance = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no import plug-in " + pluginClass, e);
        }
        if (instance instanceof kd.bos.form.plugin.ImportTemplateListener) {
            template(host, (kd.bos.form.plugin.ImportTemplateListener) instance);
            return;
        }
        JSONObject file = JSON.parseObject(fileText);
        HostFormView current = host.hasOpenForm() ? host.current() : null;
        String entity = file.getString("entity");
        if (entity == null && current != null) {
            entity = current.getMeta().getEntity();
        }
        if (entity == null) {
            throw new IllegalArgumentException("the import file names no entity and no list is open");
        }
        BatchImportPlugin plugin;
        try {
            plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("no batch import plug-in " + pluginClass, e);
        }
        ImportContext ctx = new ImportContext(entity, current == null ? null : new ImportFormView(current));
        ctx.addOption("importtype", file.getString("importtype") == null ? plugin.getDefaultImportType()
            : file.getString("importtype"));
        if (file.getString("KeyFields") != null) {
            ctx.addOption("KeyFields", file.getString("KeyFields"));
        }
        // the app of the import: the file's, the opening form's, or the app the entity is designed in
        String appId = file.getString("appId");
        if (appId == null && current != null) {
            appId = current.getFormShowParameter().getAppId();
        }
        if (appId == null || appId.trim().isEmpty()) {
            appId = kd.bos.servicehelper.devportal.BizAppServiceHelp.getAppIdByFormNum(entity);
        }
        ctx.setAppId(appId);
        ctx.setCheckRightAppId(appId);
        plugin = plugin.setContext(RequestContext.get(), ctx, new ArrayList<>());
        if (String.valueOf(ctx.getOption().get("importtype")).startsWith("override")) {
            // an override import: the import form offers the plug-in's key fields (the first one chosen unless the file names one)
            List<String> keys = new ArrayList<>();
            for (kd.bos.form.field.ComboItem item : plugin.getOverrideFieldsConfig()) {
                keys.add(item.getValue());
            }
            host.see(current, "import override keys", String.valueOf(keys));
            if (file.getString("KeyFields") == null && !keys.isEmpty()) {
                ctx.addOption("KeyFields", keys.get(0));
            }
        }
        List<ImportBillData> bills = new ArrayList<>();
        JSONArray array = file.getJSONArray("bills");
        int row = 1;
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject bill = array.getJSONObject(i);
            int rows = 1;
            for (Map.Entry<String, Object> e : bill.entrySet()) {
                if (e.getValue() instanceof JSONArray) {
                    rows = Math.max(rows, ((JSONArray) e.getValue()).size());
                }
            }
            bills.add(new ImportBillData(bill, row, row + rows - 1));
            row += rows;
        }
        ImportLogger logger = new ImportLogger();
        ApiResult result = plugin.runImport(bills, logger);
        String tag = current == null ? entity : current.getMeta().getFormId();
        for (Map.Entry<Integer, List<String>> e : logger.getRowErrors().entrySet()) {
            for (String message : e.getValue()) {
                host.see(current, "import log row " + e.getKey(), message);
            }
        }
        int saved = 0;
        if (result != null && result.getData() instanceof List) {
            for (Object one : (List<?>) result.getData()) {
                if (one instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) one).get("success"))) {
                    saved++;
                }
            }
        }
        host.see(current, "import done", tag + ": " + bills.size() + " bills, " + saved + " saved, "
            + logger.getFailed() + " failed");
        if (current instanceof kd.bos.mvc.list.ListView) {
            host.refreshList(current);
        }
    }

    /** The user downloads the import template: the template plug-in fills the drop-downs, which are shown. */
    private static void template(FormHost host, kd.bos.form.plugin.ImportTemplateListener listener) {
        HostFormView current = host.hasOpenForm() ? host.current() : null;
        kd.bos.form.plugin.BeforeDownloadImportTemplateEvent evt = new kd.bos.form.plugin.BeforeDownloadImportTemplateEvent(
            current);
        listener.beforeSetBaseData(evt);
        for (Map.Entry<String, List<String>> e : evt.getBaseDataDropDownValues().entrySet()) {
            host.see(current, "import template drop-down " + e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** The import form: a plain form whose parent is the list the import started from. */
    private static final class ImportFormView extends HostFormView {

        ImportFormView(HostFormView parent) {
            super(parent.getHost(), new kd.bos.form.FormShowParameter(), parent.getMeta(),
                parent.getPageId() + "|import", parent);
        }
    }
}
