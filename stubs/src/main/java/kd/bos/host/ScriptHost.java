// Stand-in for the host platform's client: runs a script of user actions against the form host and prints what the user sees.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.form.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The scripted start. Arguments: script files ("-" or nothing: standard input). One command a
 * line, "#" starts a comment line; words are split at blanks, "double quotes" keep blanks
 * (backslash escapes a quote). Each command is echoed as "&gt; command"; a failed command prints
 * "! error: ..." and the script goes on.
 * <pre>
 * sql STATEMENT...            run SQL on the database (rest of the line, as written); a SELECT prints its rows
 * sqlfile FILE                run a SQL file (relative to the script, the working folder or the classpath)
 * login USERID [ACCOUNT]      who is working (and in which account)
 * open FORMID [PK] [N=V ...]  open a form, new or with the record PK; N=V: custom parameters (pageId=, status=,
 *                             showType= set those; showType=Modal: shown from the current form)
 * list ENTITY [N=V ...]       open the list of an entity (N=V: custom parameters, text)
 * set FIELD VALUE [ROW]       type a value (basedata: the id; null: empty); ROW for entry fields
 * click KEY                   click a button or other control
 * item ITEMKEY [TOOLBAR]      click a toolbar item (toolbar default toolbarap)
 * do OPKEY                    run a form operation
 * select [ENTRY] N... | pk:PK...   select list rows or entry rows (0-based)
 * confirm Yes|No|OK|Cancel    answer the open confirm box
 * return [DATA]               the current child form returns DATA (number, JSON, null, text; "quoted" is text) and closes
 *                             (a picker list: no DATA returns its selected rows; a JSON list of keys returns those rows)
 *                             (OperationResult success|fail [MESSAGE]: the result of an operation the dialog ran)
 * search [BOX] TEXT [FIELD...]  Enter in the search box ("" for empty text; fields comma or blank separated);
 *                             BOX: the key of one of the form's Search boxes
 *                             (a filter panel with listeners hears it first; a list's tree Search box, if listened to)
 * node [TREE] NODEID          click a tree node (tree default treeview); a tree list then reloads its rows
 * pagecache [big] KEY VALUE  put VALUE (the rest of the line) into the current form's page cache
 * check TREE [NODEID...]      tick these tree nodes (the others unticked)
 * expand TREE NODEID          expand a tree node (lazy loading adds its children)
 * tab [TAB] PAGEKEY           select a tab page (tab default: the form's first Tab control)
 * rowclick [ENTRY] ROW [FIELD]  click an entry row (FIELD: its hyperlink); in a list: ROW [FIELD] is a row's hyperlink;
 *                             ROW,ROW...: several entry rows ticked
 * delrow ENTRY ROW            delete an entry row
 * close                       close the current form
 * condition KEY JSON          type a condition (JSON of a FilterCondition) into a filter grid
 * tabto FORMID|PAGEID [list|bill]  switch to an open form (the most recent of that form id; list, bill: of that kind): it becomes the current form
 * importform FORMID FILE      import the rows of a JSON file (a list of field-value maps) into a form
 * upload CONTROL FILE|download  the user uploads a file (or the last file offered as a download) into an attachment control
 * print                       show what the user sees
 * report FORMID [F=V ...]    open a report, set its filters, query (also: query, link, export, scheme, f7;
 *                             see kd.bos.host.report.ReportHost)
 * import PLUGINCLASS [FILE]   a batch import plug-in imports the bills of a JSON file; a template plug-in fills the template (see kd.bos.host.form.BatchImportRunner)
 * f7 FIELD [PK...]            open a picker: a list's filter panel condition, or a form's base-data field;
 *                             PK...: on a form, pick those rows (the field takes them, then afterF7Select)
 * filter [FIELD=V[,V...] ...]  search with a list's filter panel conditions (none: no condition)
 * export [COLUMN...]          export a list's shown rows (with extra export columns)
 * task CLASS [NAME=VALUE...]  run a task class in-process with these parameters; its progress and end are shown
 * background                  the next realtime job goes to the background (its progress form closes); when it
 *                             ends, the user clicks its notice (the job's click class)
 * </pre>
 * A custom parameter of open written long:N is a Long.
 */
public final class ScriptHost {

    /** The commands that are user actions on the current form (confirm and closed callbacks: see FormHost). */
    private static final List<String> REQUESTS = Arrays.asList("set", "click", "item", "do", "select", "return",
        "search", "delrow", "close", "upload", "condition", "report", "node", "tab", "rowclick", "check", "expand",
        "f7", "filter", "export");
    /** The report commands on the current report (a report FORMID of another form opens it). */
    private static final List<String> REPORT_REQUESTS = Arrays.asList("query", "link", "export", "scheme", "f7");

    private final PrintStream out;
    private final FormHost host = FormHost.get();
    private Path scriptDir = Paths.get(".");

    private ScriptHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        ScriptHost script = new ScriptHost(out);
        // each start is a new session: no forms open, nobody logged in
        script.host.reset();
        RequestContext.set(new RequestContext());
        List<String> files = args.length == 0 ? Arrays.asList("-") : Arrays.asList(args);
        for (String file : files) {
            for (String arg : file.trim().split("\\s+")) {
                if (arg.isEmpty()) {
                    continue;
                }
                if ("-".equals(arg)) {
                    script.scriptDir = Paths.get(".");
                    script.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                } else {
                    Path path = Paths.get(arg);
                    if (!Files.isRegularFile(path)) {
                        out.println("! error: no script file " + arg);
                        continue;
                    }
                    script.scriptDir = path.toAbsolutePath().getParent();
                    script.run(Files.newBufferedReader(path, StandardCharsets.UTF_8));
                }
            }
        }
        out.flush();
    }

    /** Runs every line of the script. */
    public void run(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            out.println("> " + trimmed);
            try {
                command(trimmed);
                host.runPending();
            } catch (RuntimeException e) {
                host.clearPending();
                KDBizException shown = businessError(e);
                if (shown != null) {
                    // the host shows a plug-in's business exception to the user as an error box
                    host.see(host.hasOpenForm() ? host.current() : null, "error box", shown.getMessage());
                    continue;
                }
                out.println("! error: " + message(e));
                if (!isScriptMistake(e)) {
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    private static KDBizException businessError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof KDBizException) {
                return (KDBizException) t;
            }
        }
        return null;
    }

    /** A wrong command or state (no form open, no such row ...) rather than a failure in the code run. */
    private static boolean isScriptMistake(RuntimeException e) {
        StackTraceElement[] trace = e.getStackTrace();
        return (e instanceof IllegalStateException || e instanceof IllegalArgumentException
                || e instanceof UnsupportedOperationException)
            && trace.length > 0 && trace[0].getClassName().startsWith("kd.bos.host.");
    }

    private static String message(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root
                && (root.getMessage() == null || root instanceof java.lang.reflect.UndeclaredThrowableException)) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + (root.getMessage() == null ? "" : ": " + root.getMessage());
    }

    /** Splits at blanks; "double quotes" keep blanks and \" is a quote. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    word.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    word.append(c);
                }
            } else if (c == '"') {
                if (word == null) {
                    word = new StringBuilder();
                }
                quoted = true;
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /** A typed value: null, a whole number (Long), JSON ([...] or {...}), or text. */
    static Object value(String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            return JSON.parse(text);
        }
        return text;
    }

    private static void need(List<String> w, int count, String usage) {
        if (w.size() < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private void command(String line) throws IOException {
        List<String> w = words(line);
        String cmd = w.get(0);
        String rest = line.substring(cmd.length()).trim();
        if (REQUESTS.contains(cmd) && host.hasOpenForm() && !("report".equals(cmd) && w.size() > 1
                && !REPORT_REQUESTS.contains(w.get(1)) && !w.get(1).equals(host.current().getMeta().getFormId()))) {
            // a user action on the current form is a request to it: its plug-ins are made anew
            host.request(host.current());
        }
        switch (cmd) {
            case "sql":
                need(w, 2, "sql STATEMENT");
                if (rest.regionMatches(true, 0, "select", 0, 6)) {
                    printQuery(rest);
                } else {
                    Database.runScript(rest);
                }
                break;
            case "sqlfile":
                need(w, 2, "sqlfile FILE");
                Database.runScript(readFile(w.get(1)));
                break;
            case "login": {
                need(w, 2, "login USERID [ACCOUNT]");
                RequestContext context = new RequestContext();
                context.setUserId(w.get(1));
                if (w.size() > 2) {
                    context.setAccountId(w.get(2));
                }
                if (w.get(1).matches("\\d{1,18}")) {
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,usertype",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(w.get(1)))});
                    if (user != null) {
                        context.setUserType(user.getString("usertype"));
                    }
                }
                RequestContext.set(context);
                break;
            }
            case "open": {
                need(w, 2, "open FORMID [PK] [NAME=VALUE ...]");
                // NAME=VALUE words are the form's custom parameters (text); pageId=... and status=... set those
                List<String> params = new ArrayList<>();
                while (w.size() > 2 && w.get(w.size() - 1).contains("=")) {
                    params.add(0, w.remove(w.size() - 1));
                }
                FormShowParameter show;
                if (w.size() > 2) {
                    BillShowParameter bill = new BillShowParameter();
                    bill.setPkId(value(w.get(2)));
                    bill.setStatus(OperationStatus.EDIT);
                    show = bill;
                } else {
                    show = new FormShowParameter();
                    show.setStatus(OperationStatus.ADDNEW);
                }
                show.setFormId(w.get(1));
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                for (String param : params) {
                    String name = param.substring(0, param.indexOf('='));
                    String text = param.substring(param.indexOf('=') + 1);
                    if ("pageId".equals(name)) {
                        show.setPageId(text);
                    } else if ("status".equals(name)) {
                        show.setStatus(OperationStatus.valueOf(text));
                    } else if ("showType".equals(name)) {
                        show.getOpenStyle().setShowType(ShowType.valueOf(text));
                    } else if (text.matches("long:-?\\d+")) {
                        // long:N gives a Long parameter (as a list passes an id)
                        show.setCustomParam(name, Long.valueOf(text.substring(5)));
                    } else {
                        show.setCustomParam(name, text);
                    }
                }
                if (show.getOpenStyle().getShowType() == ShowType.Modal && host.hasOpenForm()) {
                    // shown from the current form, as its modal child
                    host.openChild(host.current(), show);
                } else {
                    host.open(show);
                }
                break;
            }
            case "list": {
                need(w, 2, "list ENTITY [NAME=VALUE ...]");
                ListShowParameter show = new ListShowParameter();
                show.setBillFormId(w.get(1));
                show.setStatus(OperationStatus.VIEW);
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // NAME=VALUE words are the list's custom parameters (text), as a menu passes them
                for (String param : w.subList(2, w.size())) {
                    if (param.contains("=")) {
                        show.setCustomParam(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
                    }
                }
                host.open(show);
                break;
            }
            case "set": {
                need(w, 3, "set FIELD VALUE [ROW]");
                Integer row = w.size() > 3 ? Integer.valueOf(w.get(3)) : null;
                host.set(w.get(1), "null".equals(w.get(2)) ? null : w.get(2), row);
                break;
            }
            case "click":
                need(w, 2, "click KEY");
                host.click(w.get(1));
                break;
            case "item":
                need(w, 2, "item ITEMKEY [TOOLBAR]");
                host.item(w.get(1), w.size() > 2 ? w.get(2) : null);
                break;
            case "do":
                need(w, 2, "do OPKEY");
                host.operation(w.get(1));
                break;
            case "select":
                host.select(w.subList(1, w.size()));
                break;
            case "confirm":
                need(w, 2, "confirm Yes|No|OK|Cancel");
                host.confirm(w.get(1));
                break;
            case "return":
                if (rest.matches("OperationResult (success|fail)( .*)?")) {
                    // a platform dialog that ran an operation hands back its result
                    kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
                    result.setSuccess(rest.startsWith("OperationResult success"));
                    result.setMessage(w.size() > 3 ? rest.substring(rest.indexOf(w.get(2)) + w.get(2).length()).trim() : null);
                    host.returnData(result);
                    break;
                }
                // "quoted" data stays text; otherwise the rest of the line is a number, JSON, null or text
                host.returnData(w.size() < 2 ? null : rest.startsWith("\"") ? w.get(1) : value(rest));
                break;
            case "search": {
                need(w, 2, "search TEXT [FIELD...]");
                List<String> fields = new ArrayList<>();
                for (String f : w.subList(2, w.size())) {
                    for (String name : f.split(",")) {
                        if (!name.trim().isEmpty()) {
                            fields.add(name.trim());
                        }
                    }
                }
                if (w.size() > 2 && "Search".equals(String.valueOf(host.current().getMeta().getControls().get(w.get(1))))) {
                    // search BOX TEXT: Enter in that Search box
                    host.search(w.get(1), w.get(2), fields.subList(w.get(2).isEmpty() ? 0 : 1, fields.size()));
                } else {
                    host.search(w.get(1), fields);
                }
                break;
            }
            case "delrow":
                need(w, 3, "delrow ENTRY ROW");
                host.deleteRow(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "close":
                host.close();
                break;
            case "upload": {
                need(w, 3, "upload CONTROL FILE|download");
                String url;
                if ("download".equals(w.get(2))) {
                    url = host.getLastDownload();
                    if (url == null) {
                        throw new IllegalStateException("no file was offered as a download");
                    }
                } else {
                    Path file = scriptDir.resolve(w.get(2));
                    url = (Files.exists(file) ? file : Paths.get(w.get(2))).toAbsolutePath().toUri().toString();
                }
                java.util.Map<String, Object> upload = new java.util.LinkedHashMap<>();
                upload.put("url", url);
                upload.put("name", url.substring(url.lastIndexOf('/') + 1));
                kd.bos.form.control.AttachmentPanel panel = host.current().getControl(w.get(1));
                panel.upload(upload);
                break;
            }
            case "importform": {
                need(w, 3, "importform FORMID FILE");
                List<java.util.Map<String, Object>> rows = new ArrayList<>();
                for (Object row : JSON.parseArray(readFile(w.get(2)))) {
                    rows.add(new java.util.LinkedHashMap<>(JSON.parseObject(JSON.toJSONString(row))));
                }
                kd.bos.host.form.ListPanelActions.importData(host, w.get(1), rows);
                break;
            }
            case "condition": {     // the user types a condition into a filter grid: condition KEY JSON
                need(w, 3, "condition KEY JSON");
                kd.bos.form.control.Control grid = host.current().getControl(w.get(1));
                if (!(grid instanceof kd.bos.form.control.FilterGrid)) {
                    throw new IllegalArgumentException(w.get(1) + " is not a filter grid");
                }
                ((kd.bos.form.control.FilterGrid) grid).typeCondition(rest.substring(rest.indexOf(w.get(1)) + w.get(1).length()).trim());
                break;
            }
            case "tabto": {     // the user switches to another open tab: tabto FORMID|PAGEID [list|bill]
                need(w, 2, "tabto FORMID|PAGEID [list|bill]");
                kd.bos.host.form.HostFormView view = w.size() > 2 ? host.findOpenForm(w.get(1), "list".equals(w.get(2)))
                    : host.findOpenForm(w.get(1));
                if (view == null) {
                    throw new IllegalArgumentException(w.get(1) + " is not open");
                }
                host.activate(view);
                break;
            }
            case "print":
                host.print(out);
                break;
            case "background": // the next realtime job runs in the background; its finished notice is clicked
                kd.bos.schedule.form.JobProgressPlugin.sendNextToBackground();
                break;
            case "report":     // report form: filters, the report's data plug-in, its rows (kd.bos.host.report.ReportHost)
                kd.bos.host.report.ReportHost.command(host, w.subList(1, w.size()), out);
                break;
            case "node":       // tree node click: treeNodeClick (a tree list then reloads its rows)
                need(w, 2, "node [TREE] NODEID");
                nodeClick(w.size() > 2 ? w.get(1) : "treeview", w.get(w.size() > 2 ? 2 : 1));
                break;
            case "tab":        // tab select: tabSelected
                need(w, 2, "tab [TAB] PAGEKEY");
                tabSelect(w.size() > 2 ? w.get(1) : null, w.get(w.size() > 2 ? 2 : 1));
                break;
            case "rowclick":   // entry row click: entryRowClick; with a FIELD: its hyperlink (lists: billListHyperLinkClick)
                need(w, 2, "rowclick [ENTRY] ROW [FIELD]");
                rowClick(w.subList(1, w.size()));
                break;
            // Commands of later jobs: each gets its case here when its job is joined to the start.
            case "pagecache":  // the current form's page cache: pagecache [big] KEY VALUE (rest of the line, as written)
                pageCachePut(rest);
                break;
            case "check":      // tick tree nodes: check TREE NODEID... (the others are unticked; no ids: none ticked)
                need(w, 2, "check TREE [NODEID...]");
                treeOf(w.get(1)).checkNodes(new ArrayList<>(w.subList(2, w.size())));
                break;
            case "expand":     // expand a tree node: its lazy-loading listeners add the children
                need(w, 3, "expand TREE NODEID");
                treeOf(w.get(1)).expandNode(w.get(2));
                break;
            case "import":     // a batch import plug-in fed the bills of a JSON file (kd.bos.host.form.BatchImportRunner)
                need(w, 2, "import PLUGINCLASS [FILE]");
                kd.bos.host.form.BatchImportRunner.run(host, w.get(1), w.size() > 2 ? readFile(w.get(2)) : "{}");
                break;
            case "f7":         // base-data picker: beforeF7Select, then the picked rows
                need(w, 2, "f7 FIELD [PK...]");
                f7(w.get(1));
                if (w.size() > 2) {
                    pickF7(w.get(1), w.subList(2, w.size()));
                }
                break;
            case "filter":     // a list's filter panel search: filter FIELD=VALUE[,VALUE...] ... (none: no condition)
                filterSearch(w.subList(1, w.size()));
                break;
            case "export":     // export a list's shown rows with extra export columns: export [COLUMN...]
                kd.bos.host.form.ListPanelActions.export(host, new ArrayList<>(w.subList(1, w.size())));
                break;
            case "task":       // a task class run with its parameters
                need(w, 2, "task CLASS [NAME=VALUE...]");
                runTask(w.get(1), w.subList(2, w.size()));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /**
     * The user opens a base-data picker: on a list, the picker of a filter panel condition (the
     * plug-ins' filters are shown); on a form, the picker of that base-data field (its
     * before-picker listeners run, then the picker list opens).
     */
    private void f7(String field) {
        kd.bos.host.form.HostFormView view = host.current();
        if (view instanceof kd.bos.mvc.list.ListView) {
            kd.bos.host.form.ListPanelActions.filterF7(host, field);
            return;
        }
        kd.bos.form.control.Control control = view.getControl(field);
        if (!(control instanceof kd.bos.form.field.BasedataEdit)) {
            throw new IllegalArgumentException(field + " is not a base-data field");
        }
        ((kd.bos.form.field.BasedataEdit) control).click();
    }

    /** The user picks the rows with these primary keys in the open picker of a form's base-data field (afterF7Select). */
    private void pickF7(String field, List<String> pks) {
        kd.bos.form.control.Control control = host.current().getControl(field);
        if (!(control instanceof kd.bos.form.field.BasedataEdit)
                || ((kd.bos.form.field.BasedataEdit) control).getOpenPicker() == null) {
            return;
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (String pk : pks) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(value(pk)));
        }
        ((kd.bos.form.field.BasedataEdit) control).picked(rows);
    }

    /** The filter panel's search with conditions FIELD=VALUE[,VALUE...] (values: numbers or text). */
    private void filterSearch(List<String> conditions) {
        java.util.Map<String, List<Object>> map = new java.util.LinkedHashMap<>();
        for (String condition : conditions) {
            int eq = condition.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("filter FIELD=VALUE[,VALUE...]: " + condition);
            }
            List<Object> values = new ArrayList<>();
            for (String v : condition.substring(eq + 1).split(",")) {
                values.add(value(v));
            }
            map.put(condition.substring(0, eq), values);
        }
        kd.bos.host.form.ListPanelActions.filterSearch(host, map);
    }

    /**
     * A task class runs in-process with the parameters NAME=VALUE (values: numbers or text), as a
     * scheduled job would run it; its progress and its end (status, custom data) are shown.
     */
    private void runTask(String className, List<String> words) {
        java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
        for (String word : words) {
            int eq = word.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("task CLASS NAME=VALUE...: " + word);
            }
            params.put(word.substring(0, eq), value(word.substring(eq + 1)));
        }
        String[] shown = {null};
        kd.bos.schedule.api.TaskInfo info = kd.bos.schedule.executor.TaskExecutor.run(className,
            java.util.UUID.randomUUID().toString(), params, progress -> {
                String step = progress.getProgress() + "% " + progress.getDesc();
                // custom data is reported with the last step again: each step is shown once
                if (!progress.isTaskEnd() && progress.getDesc() != null && !step.equals(shown[0])) {
                    out.println("  [task] " + step);
                    shown[0] = step;
                }
            });
        out.println("  [task] " + info.getStatus() + ("FAILED".equals(info.getStatus()) ? " " + info.getDesc() : "")
            + (info.getData() == null ? "" : ", data " + info.getData()));
    }

    /**
     * Puts a value into the current form's page cache (with "big": as a big object), as the form's
     * client state: what a plug-in that is not among the files would have cached there.
     */
    private void pageCachePut(String rest) {
        boolean big = rest.startsWith("big ");
        String text = big ? rest.substring(4).trim() : rest;
        int blank = text.indexOf(' ');
        if (blank <= 0) {
            throw new IllegalArgumentException("usage: pagecache [big] KEY VALUE");
        }
        String key = text.substring(0, blank);
        String value = text.substring(blank + 1).trim();
        kd.bos.form.IPageCache cache = host.current().getPageCache();
        if (big) {
            cache.putBigObject(key, value);
        } else {
            cache.put(key, value);
        }
    }

    /** The tree control of that key on the current form. */
    private kd.bos.form.control.TreeView treeOf(String treeKey) {
        kd.bos.form.control.Control control = host.current().getControl(treeKey);
        if (!(control instanceof kd.bos.form.control.TreeView)) {
            throw new IllegalArgumentException(treeKey + " is not a tree");
        }
        return (kd.bos.form.control.TreeView) control;
    }

    /** The user clicks a node of the tree control (its click listeners, then a tree list reloads its rows). */
    private void nodeClick(String treeKey, String nodeId) {
        kd.bos.form.control.Control control = host.current().getControl(treeKey);
        if (!(control instanceof kd.bos.form.control.TreeView)) {
            throw new IllegalArgumentException(treeKey + " is not a tree");
        }
        kd.bos.form.control.TreeView tree = (kd.bos.form.control.TreeView) control;
        if (tree.find(nodeId) == null) {
            System.err.println("[host] node " + nodeId + ": the tree " + treeKey + " does not show it; the click goes on");
        }
        tree.clickNode(nodeId);
    }

    /** The user selects a tab page (tab control: the one named, else the first Tab of the form metadata). */
    private void tabSelect(String tabKey, String pageKey) {
        kd.bos.host.form.HostFormView view = host.current();
        String key = tabKey;
        if (key == null) {
            for (java.util.Map.Entry<String, Object> c : view.getMeta().getControls().entrySet()) {
                if ("Tab".equals(String.valueOf(c.getValue()))) {
                    key = c.getKey();
                    break;
                }
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(view.getMeta().getFormId() + " has no tab control");
        }
        kd.bos.form.control.Control control = view.getControl(key);
        if (!(control instanceof kd.bos.form.container.Tab)) {
            throw new IllegalArgumentException(key + " is not a tab control");
        }
        ((kd.bos.form.container.Tab) control).userSelects(pageKey);
    }

    /**
     * The user clicks a row: of an entry (ENTRY ROW: the row is selected and the row click listeners
     * hear it; ENTRY ROW FIELD: the field's hyperlink), or of a list (ROW FIELD: the row is selected
     * and the list plug-ins hear the hyperlink click).
     */
    private void rowClick(List<String> args) {
        kd.bos.host.form.HostFormView view = host.current();
        if (view instanceof kd.bos.mvc.list.ListView && !view.getMeta().isEntry(args.get(0))) {
            int row = Integer.parseInt(args.get(0));
            String field = args.size() > 1 ? args.get(1) : "number";
            host.select(java.util.Collections.singletonList(String.valueOf(row)));
            kd.bos.list.BillList billList = view.getControl("billlistap");
            kd.bos.form.events.HyperLinkClickArgs click = new kd.bos.form.events.HyperLinkClickArgs(billList, field, row);
            kd.bos.dataentity.entity.DynamicObject rowData = billList.getRows() != null && row < billList.getRows().size()
                ? billList.getRows().get(row) : null;
            click.setHyperLinkClickEvent(new kd.bos.form.events.BillListHyperLinkClickEvent(billList, field, row, rowData,
                billList.getSelectedRows().isEmpty() ? null : billList.getSelectedRows().get(0)));
            view.fire(plugin -> {
                if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) plugin).billListHyperLinkClick(click);
                }
            });
            if (!click.isCancel() && rowData != null && rowData.get("id") != null) {
                // the host's own action: the row's record opens in the list's bill form, as the list's child
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(view.getMeta().getBillFormId());
                bill.setPkId(rowData.get("id"));
                bill.setStatus(OperationStatus.EDIT);
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                host.openBill(view, bill);
            }
            return;
        }
        String entry;
        List<String> rest = new ArrayList<>(args);
        if (view.getMeta().isEntry(rest.get(0))) {
            entry = rest.remove(0);
        } else if (!view.getMeta().getEntryNames().isEmpty()) {
            entry = view.getMeta().getEntryNames().get(0);
        } else {
            throw new IllegalStateException(view.getMeta().getFormId() + " has no entry");
        }
        need(rest, 1, "rowclick [ENTRY] ROW [FIELD]");
        if (rest.get(0).contains(",")) {
            // ROW,ROW...: the user ticks several rows (the click event comes for the first one)
            String[] parts = rest.get(0).split(",");
            int[] rows = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                rows[i] = Integer.parseInt(parts[i].trim());
                if (rows[i] < 0 || rows[i] >= view.getModel().getEntryRowCount(entry)) {
                    throw new IllegalArgumentException("entry " + entry + " has no row " + rows[i]);
                }
            }
            kd.bos.form.control.EntryGrid multi = view.getControl(entry);
            multi.selectRows(rows);
            multi.entryRowClick(rows[0]);
            return;
        }
        int row = Integer.parseInt(rest.get(0));
        if (row < 0 || row >= view.getModel().getEntryRowCount(entry)) {
            throw new IllegalArgumentException("entry " + entry + " has no row " + row);
        }
        kd.bos.form.control.EntryGrid grid = view.getControl(entry);
        if (rest.size() > 1) {
            grid.clickHyperLink(rest.get(1), row);
            return;
        }
        grid.selectRows(row);
        grid.entryRowClick(row);
    }

    /** A SELECT of the sql command: prints its rows, one a line, as column=value pairs. */
    private void printQuery(String sql) {
        try (java.sql.Statement st = Database.connection().createStatement();
                java.sql.ResultSet rs = st.executeQuery(sql)) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            int n = 0;
            while (rs.next()) {
                StringBuilder sb = new StringBuilder("  ").append(n++).append(": ");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    sb.append(i > 1 ? " | " : "").append(md.getColumnLabel(i).toLowerCase()).append('=')
                        .append(v == null ? "" : v.toString().replace("\r", "\\r").replace("\n", "\\n"));
                }
                out.println(sb);
            }
            out.println("  (" + n + " rows)");
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
    }

    private String readFile(String name) throws IOException {
        Path path = scriptDir.resolve(name);
        if (!Files.exists(path)) {
            path = Paths.get(name);
        }
        if (Files.exists(path)) {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        }
        InputStream in = ScriptHost.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no file " + name);
        }
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
