// Stand-in for the host platform's form runtime: opens and closes views, runs their events and records what the user sees.
package kd.bos.host.form;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The stand-in's form runtime. Views are kept in the order they were opened; the last one is the
 * current form that the script's commands act on. Like the real host, a form shown by code
 * (showForm) opens, and a closed child's closedCallBack reaches its parent, after the event that
 * asked for it has finished: those steps wait in a queue that runs after each command.
 * <p>Event order:
 * <ul>
 * <li>open: preOpenForm (plug-in instances without a view; cancel stops the open and shows the
 * cancel message), then new instances on the view: initialize, registerListener,
 * afterCreateNewData (new) or afterLoadData (pk given), beforeBindData, afterBindData; a list
 * view then loads its rows.</li>
 * <li>list rows: setFilter (list plug-ins), the query of id + listColumns, beforePackageData.</li>
 * <li>click: beforeClick (cancel stops), the operation bound in "bind" if any, click.</li>
 * <li>item: beforeItemClick (cancel stops), the bound operation if any, itemClick; a list view's
 * plug-ins hear every item of its toolbar, a form's plug-ins the toolbars they registered.</li>
 * <li>operation: beforeDoOperation (cancel stops), the operation, afterDoOperation.</li>
 * <li>model: setValue outside beginInit/endInit fires propertyChanged; deleted entry rows fire
 * afterDeleteRow.</li>
 * <li>close: beforeClosed (cancel keeps it open), pageRelease, then (queued) the parent's
 * closedCallBack with the CloseCallBack's action id and the returned data.</li>
 * <li>confirm: confirmCallBack of the asking plug-in (or of every plug-in of the form); OK on an
 * OK/Cancel box comes back as Yes.</li>
 * <li>each user action, answer and closed callback is a request: the view gets new plug-in
 * instances first (see {@link #request}).</li>
 * </ul>
 */
public final class FormHost {

    private static final FormHost INSTANCE = new FormHost();

    /** Default toolbar item → operation bindings of list views. */
    private static final Map<String, String> LIST_ITEMS = new LinkedHashMap<>();
    /** Operation keys that are also operation types. */
    private static final List<String> KNOWN_TYPES = Arrays.asList("save", "delete", "deleteentry", "newentry",
        "refresh", "close", "new", "donothing");

    static {
        LIST_ITEMS.put("tblnew", "new");
        LIST_ITEMS.put("tbldel", "delete");
        LIST_ITEMS.put("tblrefresh", "refresh");
        LIST_ITEMS.put("tblclose", "close");
    }

    private final List<HostFormView> views = new ArrayList<>();
    private final Deque<Runnable> pending = new ArrayDeque<>();
    private final List<String> seen = new ArrayList<>();
    private final Map<String, String[]> listSearch = new LinkedHashMap<>();
    private HostFormView confirmView;
    private ConfirmCallBackListener confirmListener;
    private MessageBoxOptions confirmOptions;
    private boolean confirmOpen;
    private int pageSeq;
    private String lastDownload;

    public static FormHost get() {
        return INSTANCE;
    }

    // ---- bookkeeping ----

    /** A new session: no open forms, nothing queued or shown, no confirm box, page ids from 1. */
    public void reset() {
        for (HostFormView view : views) {
            view.markClosed();
        }
        views.clear();
        pending.clear();
        seen.clear();
        listSearch.clear();
        confirmView = null;
        confirmListener = null;
        confirmOpen = false;
        pageSeq = 0;
        mainPage = null;
        // the locks live in the host's memory: a fresh start holds none of the former session's
        kd.bos.form.operate.MutexHelper.clearAll();
    }

    /** The current form: the one opened last that is still open. */
    public HostFormView current() {
        if (views.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return views.get(views.size() - 1);
    }

    public boolean hasOpenForm() {
        return !views.isEmpty();
    }

    private HostFormView mainPage;

    /**
     * The main page, parent of the top-level views: a plain page with its own page id and page
     * cache, not listed among the open forms, without controls; a form it shows opens as a new
     * top-level form.
     */
    public HostFormView getMainPage() {
        if (mainPage == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("mainpage");
            p.setPageId("mainpage");
            mainPage = new HostFormView(this, p, FormMeta.of("mainpage"), "mainpage", null) {
                @Override
                public kd.bos.form.IFormView getParentView() {
                    return null;
                }

                @Override
                public <T extends Control> T getControl(String key) {
                    return null;
                }

                @Override
                public void showForm(FormShowParameter parameter) {
                    later(() -> open(parameter));
                }
            };
        }
        return mainPage;
    }

    /** Bill forms opened by a list's copy operation: the record whose values they start with. */
    private final Map<FormShowParameter, Object> copySources = new java.util.IdentityHashMap<>();

    /** A copy starts with the source record's header values (not its key nor its entries). */
    private static void copyValues(HostDataModel model, FormMeta meta, Object sourcePk) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourcePk, meta.getEntity());
        if (source == null) {
            return;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if ("id".equals(name) || prop instanceof kd.bos.entity.property.EntryProp
                    || source.get(name) instanceof DynamicObjectCollection
                    || !model.getDataEntity().containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            model.setValue(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }

    /**
     * A request of the client to the view, as the platform serves each user action: the view gets
     * new instances of its plug-ins (the former ones, and the listeners they registered, are
     * dropped), each gets the view, then initialize and registerListener run. The page cache,
     * model, controls and their state, and the open child pages stay.
     */
    public void request(HostFormView view) {
        if (view == null || view.isClosed()) {
            return;
        }
        List<AbstractFormPlugin> fresh = new ArrayList<>();
        for (AbstractFormPlugin former : view.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newPlugin(former.getClass().getName());
            plugin.setView(view);
            fresh.add(plugin);
        }
        view.getPlugins().clear();
        view.getPlugins().addAll(fresh);
        for (Control control : view.getCreatedControls().values()) {
            control.clearListeners();
        }
        view.fire(AbstractFormPlugin::initialize);
        EventObject event = view.event();
        view.fire(plugin -> plugin.registerListener(event));
    }

    /** The view becomes the current form. */
    public void activate(HostFormView view) {
        if (views.remove(view)) {
            views.add(view);
        }
    }

    /** The most recently opened open view of the form (by form id, or page id), or null. */
    public HostFormView findOpenForm(String formIdOrPageId) {
        for (int i = views.size() - 1; i >= 0; i--) {
            HostFormView view = views.get(i);
            if (view.getMeta().getFormId().equals(formIdOrPageId) || view.getPageId().equals(formIdOrPageId)) {
                return view;
            }
        }
        return null;
    }

    /** The most recently opened open list (or other view) of the form, or null. */
    public HostFormView findOpenForm(String formId, boolean list) {
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) instanceof ListView == list && views.get(i).getMeta().getFormId().equals(formId)) {
                return views.get(i);
            }
        }
        return null;
    }

    public HostFormView findView(String pageId) {
        for (HostFormView view : views) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    /**
     * A list opens a record in its bill form: the list plug-ins hear beforeShowBill first. The bill
     * of an existing record gets the page id LISTPAGEID_BILLFORMID_PK (the list's bill form id), so
     * the record's open tab is found again and a second open brings it to the front.
     */
    public void openBill(HostFormView list, BillShowParameter show) {
        if (!beforeShowBill(list, show)) {
            return;
        }
        if (show.getPageId() == null && show.getPkId() != null) {
            show.setPageId(list.getPageId() + "_" + ((ListShowParameter) list.getFormShowParameter()).getBillFormId()
                + "_" + show.getPkId());
        }
        openChild(list, show);
    }

    /** The list plug-ins hear beforeShowBill; false when one of them cancels the opening. */
    private boolean beforeShowBill(HostFormView list, BillShowParameter show) {
        kd.bos.list.events.BeforeShowBillFormEvent showBill = new kd.bos.list.events.BeforeShowBillFormEvent(list, show);
        list.fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(showBill);
            }
        });
        return !showBill.isCancel();
    }

    /** Queues a step that runs when the current event has finished. */
    public void later(Runnable step) {
        pending.add(step);
    }

    /** Runs the queued steps (and the steps they queue). */
    public void runPending() {
        while (!pending.isEmpty()) {
            pending.poll().run();
        }
    }

    /** Drops queued steps (after a failed command). */
    public void clearPending() {
        pending.clear();
    }

    /** Records something the user sees; the line is tagged with the form showing it. */
    public void see(HostFormView view, String kind, String text) {
        see(view == null ? "-" : view.getMeta().getFormId(), kind, text);
    }

    private void see(String tag, String kind, String text) {
        seen.add("[" + tag + "] " + kind + ": " + text);
        if ("download".equals(kind)) {
            lastDownload = text;
        }
    }

    /** The URL of the last file offered to the user as a download, or null. */
    public String getLastDownload() {
        return lastDownload;
    }

    public void confirmAsked(HostFormView view, String message, MessageBoxOptions options,
            ConfirmCallBackListener listener) {
        see(view, "confirm", message + " [" + (options == MessageBoxOptions.YesNo ? "Yes/No" : "OK/Cancel") + "]"
            + (listener == null ? "" : " (" + listener.getCallBackId() + ")"));
        confirmView = view;
        confirmListener = listener;
        confirmOptions = options;
        confirmOpen = true;
    }

    private static Object newPlugin(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className + ": " + e, e);
        }
    }

    private static String describe(FormShowParameter p) {
        String text = p.getOpenStyle().getShowType() + ", " + p.getStatus();
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            text += ", pk " + ((BillShowParameter) p).getPkId();
        }
        return text;
    }

    // ---- open / close ----

    /** Opens a root form (the script's open and list commands). */
    public HostFormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form shown by a plug-in of the parent view. */
    public HostFormView openChild(HostFormView parent, FormShowParameter parameter) {
        if (parent.isClosed()) {
            return null;
        }
        return open(parameter, parent);
    }

    private HostFormView open(FormShowParameter p, HostFormView parent) {
        // a page that is already open (same page id) is brought to the front instead of opened again
        HostFormView existing = p.getPageId() == null ? null : findView(p.getPageId());
        if (existing != null && !existing.isClosed()) {
            activate(existing);
            see(parent == null ? existing : parent, "form activated", existing.getMeta().getFormId());
            return existing;
        }
        boolean isList = p instanceof ListShowParameter;
        String formId = isList ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        if (formId == null || formId.isEmpty()) {
            throw new IllegalArgumentException(isList ? "list shown without a billFormId" : "form shown without a formId");
        }
        FormMeta meta = FormMeta.of(formId);
        if (!isList && "list".equals(meta.getType())) {
            isList = true;
        }
        if (!meta.exists()) {
            System.err.println("[host] no metadata/form/" + formId + ".json: the form opens without plug-ins");
        }
        List<String> pluginClasses = isList && !meta.getListPlugins().isEmpty() ? meta.getListPlugins()
            : meta.getPlugins();
        if (isList && meta.getListPlugins().isEmpty() && !"list".equals(meta.getType())) {
            // the list of a bill form without list plug-ins (a picker of its records): the bill's
            // edit plug-ins do not run in the list, only list plug-ins named there
            List<String> listOnly = new ArrayList<>();
            for (String c : pluginClasses) {
                try {
                    if (kd.bos.list.plugin.AbstractListPlugin.class.isAssignableFrom(Class.forName(c))) {
                        listOnly.add(c);
                    }
                } catch (ClassNotFoundException e) {
                    listOnly.add(c);    // reported when the plug-ins are made
                }
            }
            pluginClasses = listOnly;
        }
        // the form's entity must be known before anything runs (throws when metadata/entity is missing)
        EntityMetadataCache.getDataEntityType(meta.getEntity());
        if (p.getPageId() == null) {
            p.setPageId("page" + (++pageSeq));
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getMeta().getFormId());
        }
        if (p.getCaption() == null) {
            p.setCaption(meta.getCaption());
        }

        // preOpenForm goes to plug-in instances that have no view yet
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (String className : pluginClasses) {
            Object plugin = newPlugin(className);
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).preOpenForm(pre);
            }
        }
        String shownAs = (isList ? "list " : "") + formId + " (" + describe(p) + ")";
        if (pre.isCancel()) {
            String tag = parent == null ? formId : parent.getMeta().getFormId();
            see(tag, "form not opened", shownAs);
            if (pre.getCancelMessage() != null && !pre.getCancelMessage().isEmpty()) {
                see(tag, "message", pre.getCancelMessage());
            }
            return null;
        }

        HostFormView view = isList ? new ListView(this, p, meta, p.getPageId(), parent)
            : new HostFormView(this, p, meta, p.getPageId(), parent);
        HostDataModel model = new HostDataModel(view, meta);
        view.setModel(model);
        for (String className : pluginClasses) {
            Object plugin = newPlugin(className);
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).setView(view);
                view.getPlugins().add((AbstractFormPlugin) plugin);
            }
        }
        views.add(view);
        see(parent == null ? view : parent, "form opened", shownAs);

        view.fire(AbstractFormPlugin::initialize);
        EventObject event = view.event();
        view.fire(plugin -> plugin.registerListener(event));
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (!isList && pk != null) {
            if (!model.load(pk)) {
                views.remove(view);
                view.markClosed();
                throw new IllegalStateException(meta.getEntity() + " has no record with pk " + pk);
            }
            view.fire(plugin -> plugin.afterLoadData(event));
        } else {
            model.createNewData();
            // the new data is still being built: values set here fire no propertyChanged
            model.beginInit();
            Object copySource = copySources.remove(p);
            if (copySource != null) {
                copyValues(model, meta, copySource);
            }
            try {
                if (copySource == null) {
                    view.fire(plugin -> plugin.afterCreateNewData(event));
                } else {
                    // a copy: bill plug-ins hear afterCopyData instead of afterCreateNewData
                    view.fire(plugin -> {
                        if (plugin instanceof kd.bos.bill.IBillPlugin) {
                            ((kd.bos.bill.IBillPlugin) plugin).afterCopyData(event);
                        } else {
                            plugin.afterCreateNewData(event);
                        }
                    });
                }
            } finally {
                model.endInit();
            }
        }
        view.fire(plugin -> plugin.beforeBindData(event));
        view.fire(plugin -> plugin.afterBindData(event));
        // values set while the form was created, loaded and bound are not the user's changes
        model.setDataChanged(false);
        view.opened();
        if (isList) {
            ((ListView) view).openTree(event);
            refreshList(view);
        }
        return view;
    }

    /**
     * A form shown in the current form's place (InCurrentForm) replaces it: the old view is released
     * (pageRelease, no beforeClosed) and the new one opens under the same parent.
     */
    public void replaceView(HostFormView old, FormShowParameter parameter) {
        if (!old.isClosed()) {
            old.markClosed();
            views.remove(old);
            EventObject event = old.event();
            old.fire(plugin -> plugin.pageRelease(event));
        }
        HostFormView parent = old.getOpener();
        if (parent == null) {
            open(parameter);
        } else {
            openChild(parent, parameter);
        }
    }

    /** Closes the view: beforeClosed (a plug-in may cancel), then the parent's closedCallBack. */
    public void closeView(HostFormView view) {
        closeView(view, true);
    }

    /**
     * Closes the view; without the check (the client's closeWindow action: the plug-ins already
     * agreed) beforeClosed is not asked.
     */
    public void closeView(HostFormView view, boolean check) {
        if (view.isClosed()) {
            return;
        }
        if (check) {
            BeforeClosedEvent before = new BeforeClosedEvent(view);
            view.fire(plugin -> plugin.beforeClosed(before));
            if (before.isCancel()) {
                return;
            }
        }
        view.markClosed();
        views.remove(view);
        EventObject event = view.event();
        view.fire(plugin -> plugin.pageRelease(event));
        HostFormView parent = view.getOpener();
        see(parent == null ? view : parent, "form closed", view.getMeta().getFormId());
        if (confirmView == view) {
            confirmOpen = false;
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            Object returnData = view.getReturnData();
            later(() -> {
                if (parent.isClosed()) {
                    return;
                }
                request(parent);
                ClosedCallBackEvent closed = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
                parent.fire(plugin -> {
                    if (callBack.getClassName() == null || callBack.getClassName().equals(plugin.getClass().getName())) {
                        plugin.closedCallBack(closed);
                    }
                });
            });
        }
    }

    // ---- lists ----

    /** Queries the list view's rows: setFilter, the query, beforePackageData. */
    public void refreshList(HostFormView view) {
        FormMeta meta = view.getMeta();
        BillList list = view.getControl("billlistap");
        List<QFilter> filters = new ArrayList<>();
        String[] search = listSearch.get(view.getPageId());
        if (search != null) {
            filters.add(new QFilter("1", "ftlike", search[0] + "#" + search[1]));
        }
        if (view instanceof ListView) {
            // a tree list: the focused node's filters (buildTreeListFilter of the tree list plug-ins)
            filters.addAll(((ListView) view).treeNodeFilters());
            // the conditions of the filter panel's last search
            filters.addAll(((ListView) view).getCommonFilters());
        }
        if (view.getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter() != null) {
            // the filters the opener gave the list (e.g. a picker's)
            for (QFilter f : ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters()) {
                if (f != null) {
                    filters.add(f);
                }
            }
        }
        // (later jobs: beforeCreateListColumns belongs here)
        SetFilterEvent setFilter = new SetFilterEvent(list, filters);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(setFilter);
            }
        }
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : setFilter.getQFilters()) {
            if (f != null) {
                all.add(f);
            }
        }
        for (QFilter f : setFilter.getCustomQFilters()) {
            if (f != null) {
                all.add(f);
            }
        }
        if (meta.getListBasedataController() != null && view.getFormShowParameter() instanceof ListShowParameter) {
            // the base-data controller of the list's entity: its core filters (not among the setFilter ones)
            try {
                kd.bos.base.IBasedataController controller = (kd.bos.base.IBasedataController)
                    Class.forName(meta.getListBasedataController()).getDeclaredConstructor().newInstance();
                kd.bos.form.field.events.BaseDataCustomControllerEvent core = new kd.bos.form.field.events
                    .BaseDataCustomControllerEvent(view, (ListShowParameter) view.getFormShowParameter());
                controller.buildBaseDataCoreFilter(core);
                all.addAll(core.getQfilters());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create base-data controller " + meta.getListBasedataController(), e);
            }
        }
        List<String> columns = new ArrayList<>();
        columns.add("id");
        for (String c : meta.getListColumns()) {
            if (!columns.contains(c)) {
                columns.add(c);
            }
        }
        String select = String.join(",", columns);
        QFilter[] array = all.toArray(new QFilter[0]);
        if (Boolean.getBoolean("host.debug")) {
            System.err.println("[host] list query " + meta.getEntity() + " select " + select + " where " + all
                + (setFilter.getOrderBy() == null ? "" : " order by " + setFilter.getOrderBy()));
        }
        // a list plug-in may give its own data provider (beforeCreateListDataProvider)
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs
            = new kd.bos.form.events.BeforeCreateListDataProviderArgs(list);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        DynamicObjectCollection rows;
        if (providerArgs.getListDataProvider() != null) {
            kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider();
            kd.bos.entity.list.QueryBuilder qb = new kd.bos.entity.list.QueryBuilder();
            qb.setEntityName(meta.getEntity());
            qb.setSelectFields(select);
            qb.setFilters(array);
            qb.setOrderBys(setFilter.getOrderBy());
            provider.setQueryBuilder(qb);
            rows = provider.getData(0, Integer.MAX_VALUE);
            if (rows == null) {
                rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(meta.getEntity()), null);
            }
        } else if (!meta.hasTable()) {
            // a list over a form-only model: its rows come from the list's own data provider (a
            // plug-in not among the files), so without one it shows no rows
            rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(meta.getEntity()), null);
        } else {
            rows = setFilter.getOrderBy() == null
                ? QueryServiceHelper.query(meta.getEntity(), select, array)
                : QueryServiceHelper.query(meta.getEntity(), select, array, setFilter.getOrderBy());
        }
        // the plug-ins get rows shaped like the entity (base-data fields as objects, with their _id)
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type
            = EntityMetadataCache.getDataEntityType(meta.getEntity());
        DynamicObjectCollection shaped = rows;
        if (providerArgs.getListDataProvider() == null && meta.hasTable()) {
            Map<Object, DynamicObject> records = new LinkedHashMap<>();
            Object[] pks = rows.stream().map(r -> r.get("id")).toArray();
            for (DynamicObject record : BusinessDataServiceHelper.load(pks, type)) {
                records.put(record.getPkValue(), record);
            }
            shaped = new DynamicObjectCollection(type, null);
            for (DynamicObject row : rows) {
                shaped.add(records.get(row.get("id")));
            }
        }
        BeforePackageDataEvent packageData = new BeforePackageDataEvent(list, shaped);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforePackageData(packageData);
            }
        }
        for (int i = 0; shaped != rows && i < rows.size(); i++) {
            // the columns of the entity's fields show the plug-ins' values (a dotted one through its object)
            for (String c : columns) {
                Object head = type.getProperties().get(c.split("\\.")[0]);
                if (!"id".equals(c) && shaped.get(i) != null && head instanceof kd.bos.host.data.EntityField
                        && !((kd.bos.host.data.EntityField) head).isEntry()
                        && (c.contains(".") || !((kd.bos.host.data.EntityField) head).isBasedata())) {
                    rows.get(i).set(c, shaped.get(i).get(c));
                }
            }
        }
        list.setRows(rows, columns);
    }

    // ---- operations ----

    private static String operationType(FormMeta meta, String opKey) {
        String type = meta.getOperationType(opKey);
        if (type != null) {
            return type;
        }
        return KNOWN_TYPES.contains(opKey) ? opKey : "donothing";
    }

    private static String entryOf(FormMeta meta, String opKey) {
        String entry = meta.getOperationEntry(opKey);
        if (entry == null && !meta.getEntryNames().isEmpty()) {
            entry = meta.getEntryNames().get(0);
        }
        if (entry == null) {
            throw new IllegalStateException("operation " + opKey + " needs an entry; " + meta.getEntity() + " has none");
        }
        return entry;
    }

    /** beforeDoOperation, the operation, afterDoOperation; false when a plug-in cancelled it. */
    public boolean doOperation(HostFormView view, String opKey) {
        return doOperation(view, opKey, null) != null;
    }

    /**
     * beforeDoOperation, the operation (with the caller's option, if any), afterDoOperation; the
     * operation's result, or null when a plug-in cancelled it.
     */
    public kd.bos.entity.operate.result.OperationResult doOperation(HostFormView view, String opKey,
            kd.bos.dataentity.OperateOption option) {
        FormMeta meta = view.getMeta();
        String type = operationType(meta, opKey);
        FormOperate operate = "delete".equals(type) ? new kd.bos.entity.operate.Delete(opKey, type)
            : "save".equals(type) ? new kd.bos.entity.operate.Save(opKey, type)
            : "deleteentry".equals(type) ? new kd.bos.form.operate.formop.DeleteEntry(opKey, type)
            : new FormOperate(opKey, type);
        if (option != null) {
            operate.setOption(option);
        }
        ListSelectedRowCollection selected = view instanceof ListView
            ? ((BillList) view.getControl("billlistap")).getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        view.fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
                see(view, "message", before.getCancelMessage());
            }
            return null;
        }
        kd.bos.entity.operate.result.OperationResult entityResult = entityOperation(view, meta, opKey, selected,
            operate.getOption());
        if (entityResult == null) {
            execute(view, meta, opKey, type, selected);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey);
        if (entityResult != null) {
            after.setOperationResult(entityResult);
        } else if ("save".equals(type) && !(view instanceof ListView) && meta.hasTable()) {
            // the result of a form's save lists the saved record
            after.getOperationResult().getSuccessPkIds().add(view.getHostModel().getDataEntity().getPkValue());
        } else if (view instanceof ListView && ("donothing".equals(type) || "delete".equals(type))) {
            // a list operation works on the selected rows: its result lists them
            after.getOperationResult().getSuccessPkIds().addAll(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
        }
        view.fire(plugin -> plugin.afterDoOperation(after));
        return after.getOperationResult();
    }

    private void execute(HostFormView view, FormMeta meta, String opKey, String type,
            ListSelectedRowCollection selected) {
        HostDataModel model = view.getHostModel();
        boolean isList = view instanceof ListView;
        switch (type) {
            case "save":
                if (!isList && meta.hasTable()) {
                    BusinessDataServiceHelper.save(model.getDataEntityType(), new DynamicObject[]{model.getDataEntity()});
                    model.setDataChanged(false);
                    view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                    see(view, "success", "保存成功");
                }
                break;
            case "delete":
                if (isList) {
                    if (selected.isEmpty()) {
                        see(view, "tip", "请选择要执行的数据。");
                        break;
                    }
                    DeleteServiceHelper.delete(model.getDataEntityType(), selected.getPrimaryKeyValues());
                    see(view, "success", "删除成功");
                    ((BillList) view.getControl("billlistap")).clearSelection();
                    refreshList(view);
                } else if (meta.hasTable() && model.getDataEntity().getPkValue() != null) {
                    DeleteServiceHelper.delete(model.getDataEntityType(), new Object[]{model.getDataEntity().getPkValue()});
                    see(view, "success", "删除成功");
                }
                break;
            case "deleteentry": {
                String entry = entryOf(meta, opKey);
                EntryGrid grid = view.getControl(entry);
                int[] rows = grid.getSelectRows();
                if (rows.length == 0) {
                    see(view, "tip", "请选择要删除的行。");
                    break;
                }
                grid.selectRows(new int[0]);
                model.deleteEntryRows(entry, rows);
                break;
            }
            case "newentry": {
                String newEntry = entryOf(meta, opKey);
                int newRow = model.createNewEntryRow(newEntry);
                // the grid selects and focuses the new row
                if (newRow >= 0 && view.getControl(newEntry) instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) view.getControl(newEntry)).selectRows(newRow);
                    model.setEntryCurrentRowIndex(newEntry, newRow);
                }
                break;
            }
            case "refresh":
                if (isList) {
                    refreshList(view);
                } else if (view.getFormShowParameter() instanceof BillShowParameter
                        && ((BillShowParameter) view.getFormShowParameter()).getPkId() != null) {
                    model.load(((BillShowParameter) view.getFormShowParameter()).getPkId());
                }
                break;
            case "close":
                closeView(view);
                break;
            case "copy":
                if (isList) {
                    // the selected record opens in the bill form as a new record with its values
                    ListSelectedRowCollection rows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                    if (rows.isEmpty()) {
                        see(view, "tip", "请选择要执行的数据。");
                        break;
                    }
                    BillShowParameter show = new BillShowParameter();
                    show.setFormId(meta.getBillFormId());
                    show.setStatus(OperationStatus.ADDNEW);
                    show.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
                    show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    show.setCustomParam("iscopy", Boolean.TRUE);
                    copySources.put(show, rows.get(0).getPrimaryKeyValue());
                    if (!beforeShowBill(view, show)) {
                        copySources.remove(show);
                        break;
                    }
                    later(() -> openChild(view, show));
                }
                break;
            case "new":
                if (isList) {
                    BillShowParameter show = new BillShowParameter();
                    show.setFormId(meta.getBillFormId());
                    show.setStatus(OperationStatus.ADDNEW);
                    show.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
                    show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    if (!beforeShowBill(view, show)) {
                        break;
                    }
                    later(() -> openChild(view, show));
                }
                break;
            default:
                // donothing and other operation types: the plug-ins do the work
                break;
        }
    }

    /**
     * An operation that the entity's metadata lists under "operations" (with its operation plug-ins
     * and validators) runs through the operation service on the selected list rows or the form's
     * record; its result is shown. Null when the entity does not list the operation.
     */
    private kd.bos.entity.operate.result.OperationResult entityOperation(HostFormView view, FormMeta meta,
            String opKey, ListSelectedRowCollection selected, kd.bos.dataentity.OperateOption option) {
        if (!meta.hasTable()) {
            return null;
        }
        boolean listed = false;
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(meta.getEntity())) {
            listed |= opKey.equals(op.get("key"));
        }
        if (!listed) {
            return null;
        }
        boolean isList = view instanceof ListView;
        List<DynamicObject> rows = new ArrayList<>();
        if (isList) {
            if (selected.isEmpty()) {
                see(view, "tip", "请选择要执行的数据。");
                kd.bos.entity.operate.result.OperationResult none = new kd.bos.entity.operate.result.OperationResult();
                none.setSuccess(false);
                return none;
            }
            for (Object pk : selected.getPrimaryKeyValues()) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, meta.getEntity());
                if (row != null) {
                    rows.add(row);
                }
            }
        } else {
            rows.add(view.getHostModel().getDataEntity());
        }
        kd.bos.entity.operate.result.OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper
            .executeOperate(opKey, meta.getEntity(), rows.toArray(new DynamicObject[0]), option);
        if (result.isSuccess()) {
            see(view, "success", "执行成功（" + opKey + "）");
        } else {
            view.showOperationResult(result, opKey);
        }
        if (isList) {
            ((BillList) view.getControl("billlistap")).clearSelection();
            refreshList(view);
        } else if ("save".equals(opKey) && result.isSuccess()) {
            view.getHostModel().setDataChanged(false);
            view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
        return result;
    }

    // ---- the script's user actions ----

    /** beforeClick, the bound operation if any, click. */
    public void click(String key) {
        HostFormView view = current();
        Control control = view.getControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        String opKey = view.getMeta().getBoundOperation(key);
        if (listeners.isEmpty() && opKey == null) {
            System.err.println("[host] click " + key + ": no listener and no operation");
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (opKey != null) {
            doOperation(view, opKey);
        }
        EventObject click = new EventObject(control);
        for (ClickListener listener : listeners) {
            listener.click(click);
        }
    }

    /** beforeItemClick, the bound operation if any, itemClick. */
    public void item(String itemKey, String toolbarKey) {
        HostFormView view = current();
        Control toolbar = view.getControl(toolbarKey == null ? "toolbarap" : toolbarKey);
        List<ItemClickListener> listeners = new ArrayList<>();
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (view instanceof ListView || toolbar.getItemClickListeners().contains(plugin)) {
                listeners.add(plugin);
            }
        }
        for (ItemClickListener listener : toolbar.getItemClickListeners()) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        String opKey = view.getMeta().getBoundOperation(itemKey);
        if (opKey == null && view instanceof ListView) {
            opKey = LIST_ITEMS.get(itemKey);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, opKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (opKey != null) {
            doOperation(view, opKey);
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, opKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(click);
        }
    }

    public void operation(String opKey) {
        doOperation(current(), opKey);
    }

    /** The user types a value into a field (an entry field of the given or current row); basedata takes the id. */
    public void set(String field, Object value, Integer row) {
        HostFormView view = current();
        FormMeta meta = view.getMeta();
        if (value != null && meta.isBasedata(field) && meta.getFieldRef(field) != null) {
            // the picked record is loaded by its id, as the host's picker does
            value = BusinessDataServiceHelper.loadSingle(value, meta.getFieldRef(field));
            if (value == null) {
                throw new IllegalArgumentException(meta.getFieldRef(field) + " has no record with that id");
            }
        }
        if (value instanceof String && "date".equals(meta.getFieldType(field))) {
            // a date is typed as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"
            String text = ((String) value).trim();
            try {
                value = new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd")
                    .parse(text);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("not a date: " + text);
            }
        }
        if (row == null) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
    }

    /** Selects list rows (indexes, or pk:VALUE) or entry rows ([entry] indexes). */
    public void select(List<String> tokens) {
        HostFormView view = current();
        if (view instanceof ListView) {
            BillList list = view.getControl("billlistap");
            DynamicObjectCollection rows = list.getRows();
            List<Integer> chosen = new ArrayList<>();
            for (String token : tokens) {
                int index = -1;
                if (token.startsWith("pk:")) {
                    String pk = token.substring(3);
                    for (int i = 0; rows != null && i < rows.size(); i++) {
                        if (pk.equals(String.valueOf(rows.get(i).get("id")))) {
                            index = i;
                        }
                    }
                    if (index < 0) {
                        throw new IllegalArgumentException("no list row with pk " + pk);
                    }
                } else {
                    index = Integer.parseInt(token);
                    if (rows == null || index < 0 || index >= rows.size()) {
                        throw new IllegalArgumentException("no list row " + index);
                    }
                }
                chosen.add(index);
            }
            list.getSelectedIndexes().clear();
            list.getSelectedIndexes().addAll(chosen);
            return;
        }
        FormMeta meta = view.getMeta();
        List<String> rest = new ArrayList<>(tokens);
        String entry;
        if (!rest.isEmpty() && meta.isEntry(rest.get(0))) {
            entry = rest.remove(0);
        } else if (!meta.getEntryNames().isEmpty()) {
            entry = meta.getEntryNames().get(0);
        } else {
            throw new IllegalStateException(meta.getFormId() + " has no list and no entry to select in");
        }
        int count = view.getModel().getEntryRowCount(entry);
        int[] rows = new int[rest.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Integer.parseInt(rest.get(i));
            if (rows[i] < 0 || rows[i] >= count) {
                throw new IllegalArgumentException("entry " + entry + " has no row " + rows[i]);
            }
        }
        EntryGrid grid = view.getControl(entry);
        grid.selectRows(rows);
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(entry, rows[0]);
        }
    }

    /** Answers the last confirm box. */
    public void confirm(String answer) {
        if (!confirmOpen) {
            throw new IllegalStateException("no confirm box is open");
        }
        MessageBoxResult result = null;
        for (MessageBoxResult r : MessageBoxResult.values()) {
            if (r.name().equalsIgnoreCase(answer)) {
                result = r;
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("answer Yes, No, OK or Cancel");
        }
        if (result == MessageBoxResult.OK && confirmOptions != MessageBoxOptions.YesNo) {
            // the OK button of an OK/Cancel box answers Yes, as the plug-ins' callbacks expect
            result = MessageBoxResult.Yes;
        }
        confirmOpen = false;
        HostFormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        if (listener == null || view.isClosed()) {
            return;
        }
        MessageBoxClosedEvent closed = new MessageBoxClosedEvent(view, listener.getCallBackId(), result,
            listener.getCustomValue());
        // the answer is a request of its own: the new instance of the asking plug-in's class hears it
        request(view);
        Class<?> asker = listener.getPlugin() instanceof AbstractFormPlugin ? listener.getPlugin().getClass() : null;
        view.fire(plugin -> {
            if (asker == null || asker == plugin.getClass()) {
                plugin.confirmCallBack(closed);
            }
        });
    }

    /** The current child form closes with the data. */
    public void returnData(Object data) {
        HostFormView view = current();
        if (view.getOpener() == null) {
            throw new IllegalStateException(view.getMeta().getFormId() + " has no parent form to return data to");
        }
        if (data == null && view instanceof ListView && view.getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            // a lookup list returns the rows the user selected
            data = ((BillList) view.getControl("billlistap")).getSelectedRows();
        } else if (data instanceof List && !(data instanceof kd.bos.entity.datamodel.ListSelectedRowCollection)
                && view instanceof ListView && view.getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            // a lookup list given a list of primary keys returns those rows (a list whose rows the host cannot show)
            kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            for (Object pk : (List<?>) data) {
                picked.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
            }
            data = picked;
        }
        view.returnDataToParent(data);
        closeView(view);
    }

    /** Enter in a search box: a list searches its rows; a form's Search control tells its listeners. */
    /** Enter in this Search box of the current form. */
    public void search(String box, String text, List<String> fields) {
        searchBox(current(), current().getMeta(), box, text, fields);
    }

    public void search(String text, List<String> fields) {
        HostFormView view = current();
        FormMeta meta = view.getMeta();
        // a filter panel (FilterContainer) with search listeners hears the fast search
        for (Map.Entry<String, Object> c : meta.getControls().entrySet()) {
            if ("FilterContainer".equals(String.valueOf(c.getValue()))) {
                Control made = view.getCreatedControls().get(c.getKey());
                if (made instanceof kd.bos.filter.FilterContainer
                        && ((kd.bos.filter.FilterContainer) made).hasSearchListeners()) {
                    List<String> names = fields.isEmpty() ? meta.getSearchFields(c.getKey()) : fields;
                    if (view instanceof ListView) {
                        // the list searches its rows first, then the panel's listeners hear it
                        searchList(view, meta, text, fields);
                    }
                    ((kd.bos.filter.FilterContainer) made).search(text, names);
                    return;
                }
            }
        }
        if (view instanceof ListView) {
            // a list whose Search box has listeners (e.g. the search of its tree) searches there
            for (Map.Entry<String, Object> c : meta.getControls().entrySet()) {
                Control made = view.getCreatedControls().get(c.getKey());
                if ("Search".equals(String.valueOf(c.getValue())) && made instanceof Search
                        && !((Search) made).getEnterListeners().isEmpty()) {
                    searchBox(view, meta, null, text, fields);
                    return;
                }
            }
            searchList(view, meta, text, fields);
            return;
        }
        searchBox(view, meta, null, text, fields);
    }

    private void searchList(HostFormView view, FormMeta meta, String text, List<String> fields) {
        {
            List<String> searchFields = fields.isEmpty() ? meta.getListSearch() : fields;
            if (searchFields.isEmpty()) {
                for (String c : meta.getListColumns()) {
                    if (!"id".equals(c)) {
                        searchFields.add(c);
                    }
                }
            }
            if (text.isEmpty()) {
                listSearch.remove(view.getPageId());
            } else {
                listSearch.put(view.getPageId(), new String[]{String.join(",", searchFields), text});
            }
            refreshList(view);
        }
    }

    /** Enter in a form's Search control: its enter listeners hear it. */
    private void searchBox(HostFormView view, FormMeta meta, String box, String text, List<String> fields) {
        String key = box;
        for (Map.Entry<String, Object> c : meta.getControls().entrySet()) {
            if (box == null && "Search".equals(String.valueOf(c.getValue()))) {
                key = c.getKey();
                Control made = view.getCreatedControls().get(key);
                if (made instanceof Search && !((Search) made).getEnterListeners().isEmpty()) {
                    break;
                }
            }
        }
        if (key == null) {
            key = "searchap";
        }
        Search search = view.getControl(key);
        search.setSearchKey(text);
        List<String> names = fields.isEmpty() ? meta.getSearchFields(key) : fields;
        SearchEnterEvent enter = new SearchEnterEvent(search, text, names);
        for (SearchEnterListener listener : new ArrayList<>(search.getEnterListeners())) {
            listener.search(enter);
        }
    }

    public void deleteRow(String entry, int row) {
        current().getModel().deleteEntryRows(entry, new int[]{row});
    }

    public void close() {
        closeView(current());
    }

    // ---- print ----

    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            Object pk = d.getPkValue();
            String label = null;
            if (d.getDataEntityType().getProperties().containsKey("name")) {
                label = d.getString("name");
            } else if (d.getDataEntityType().getProperties().containsKey("number")) {
                label = d.getString("number");
            }
            return pk + (label == null || label.isEmpty() ? "" : " " + label);
        }
        if (value instanceof DynamicObjectCollection) {
            return "(" + ((Collection<?>) value).size() + " rows)";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        return value.toString().replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String row(DynamicObject row, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(field).append('=').append(format(row.get(field)));
        }
        return sb.toString();
    }

    /** Prints what the user sees: the current form, its model, entries, list, controls; and what was shown since the last print. */
    public void print(PrintStream out) {
        if (!seen.isEmpty()) {
            out.println("seen:");
            for (String line : seen) {
                out.println("  " + line.replace("\r", "\\r").replace("\n", "\\n"));
            }
            seen.clear();
        }
        if (views.isEmpty()) {
            out.println("== no form open");
            return;
        }
        HostFormView view = current();
        FormMeta meta = view.getMeta();
        FormShowParameter p = view.getFormShowParameter();
        StringBuilder chain = new StringBuilder();
        for (HostFormView v : views) {
            chain.append(chain.length() == 0 ? "" : ", ").append(v.getMeta().getFormId());
        }
        boolean isList = view instanceof ListView;
        out.println("== " + (isList ? "list " : "") + meta.getFormId()
            + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"")
            + " [" + p.getStatus() + "]  open: " + chain);
        if (!isList && view.getHostModel().getDataEntity() != null) {
            DynamicObject data = view.getHostModel().getDataEntity();
            List<String> fields = new ArrayList<>();
            if (meta.hasTable()) {
                fields.add("id");
            }
            for (String f : meta.getFieldNames()) {
                if (!fields.contains(f)) {
                    fields.add(f);
                }
            }
            out.println("model:");
            for (String f : fields) {
                out.println("  " + f + " = " + format(data.get(f)));
            }
            for (String entry : meta.getEntryNames()) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
                Control grid = view.getCreatedControls().get(entry);
                int[] selected = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
                out.println("entry " + entry + " (" + rows.size() + " rows):");
                List<String> entryFields = meta.getEntryFieldNames(entry);
                for (int i = 0; i < rows.size(); i++) {
                    boolean sel = false;
                    for (int s : selected) {
                        sel |= s == i;
                    }
                    out.println("  " + (sel ? "*" : "") + i + ": " + row(rows.get(i), entryFields));
                }
            }
        }
        if (isList) {
            BillList list = view.getControl("billlistap");
            DynamicObjectCollection rows = list.getRows();
            out.println("list billlistap of " + meta.getEntity() + " (" + (rows == null ? 0 : rows.size()) + " rows):");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                out.println("  " + (list.getSelectedIndexes().contains(i) ? "*" : "") + i + ": "
                    + row(rows.get(i), list.getColumns()));
            }
        }
        Map<String, List<String>> states = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> e : view.getVisibleStates().entrySet()) {
            states.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(Boolean.FALSE.equals(e.getValue()) ? "hidden" : "visible");
        }
        for (Map.Entry<String, Boolean> e : view.getEnableStates().entrySet()) {
            states.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(Boolean.FALSE.equals(e.getValue()) ? "disabled" : "enabled");
        }
        for (Map.Entry<String, Map<Integer, Boolean>> e : view.getRowEnableStates().entrySet()) {
            for (Map.Entry<Integer, Boolean> r : e.getValue().entrySet()) {
                states.computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                    .add((Boolean.FALSE.equals(r.getValue()) ? "disabled" : "enabled") + " in row " + r.getKey());
            }
        }
        for (Map.Entry<String, Control> e : view.getCreatedControls().entrySet()) {
            if (e.getValue() instanceof EntryGrid || e.getValue() instanceof BillList) {
                continue;
            }
            String state = e.getValue().describeState();
            if (state != null && !state.isEmpty()) {
                states.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(state);
            }
        }
        if (!states.isEmpty()) {
            out.println("controls:");
            for (Map.Entry<String, List<String>> e : states.entrySet()) {
                out.println("  " + e.getKey() + ": " + String.join("; ", e.getValue()));
            }
        }
        if (confirmOpen && Objects.equals(confirmView, view)) {
            out.println("waiting for: confirm");
        }
    }
}
