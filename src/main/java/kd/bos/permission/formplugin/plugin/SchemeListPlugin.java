/*
 * Drives the encryption scheme list page, which opens only for admin users and reroutes the
 * import, export and repair operations through a confirmation dialog before doing any work. After
 * confirmation, import and repair open modal forms whose close callbacks refresh the list. Export
 * reads the selected schemes from the database and recovers each work key with the public key. It
 * then wraps the schemes with tenant and account into a headed JSON text, Base64-encodes it,
 * writes it to a locked temporary file and hands it to the browser through the temp file cache.
 * Every export outcome is written to the operation log.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.ExportSchemeInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @Description 功能描述 ： 加密方案列表界面
 */
public class SchemeListPlugin extends AbstractListPlugin implements UploadListener {
  /**
   * Operation keys matched against FormOperate.getOperateKey in beforeDoOperation; refresh is
   * invoked, not intercepted, after a modal form reports success.
   */
  private static final String OP_REFRESH = "refresh";
  private static final String OP_EXPORT = "export";
  private static final String OP_REPAIR = "repair";
  private static final String OP_IMPORT = "import";
  /**
   * Each confirm callback id ties a dialog to its branch in confirmCallBack, while
   * CLOSE_CALLBACK_ID_IMPORT and ACTION_REPAIR_KEY route closedCallBack.
   */
  private static final String CONFIRM_CALLBACK_ID_EXPORT = "confirmCallbackIdExport";
  private static final String CONFIRM_CALLBACK_ID_REPAIR = "confirmCallbackIdRepair";
  private static final String CONFIRM_CALLBACK_ID_IMPORT = "confirmCallbackIdImport";
  private static final String CLOSE_CALLBACK_ID_IMPORT = "closeCallbackIdImport";
  /**
   * HEADER is put in front of the JSON text before Base64 encoding; TENANT, ACCOUNT and CONTENT
   * are the JSON keys of the exported payload.
   */
  private static final String HEADER = "KmsScheme:";
  private static final String TENANT = "tenantId";
  private static final String ACCOUNT = "accountId";
  private static final String CONTENT = "content";
  private static final String ACTION_REPAIR_KEY = "RepairKeyAction";
  private static final Log LOG = LogFactory.getLog(SchemeListPlugin.class);

  /**
   * Cancels opening of the list with a message for any user who is not an admin, so the handlers
   * below run only for admins.
   */
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    if (!isAdminUser) {
      e.setCancelMessage(ResManager.loadKDString("该功能只有管理员才能操作。",
          "SchemeListPlugin_0", "bos-permission-formplugin", new Object[0]));
      e.setCancel(true);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    boolean isAdminUser =
        PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    // Visibility of the repair button is recomputed on every data bind from the same admin check.
    getView().setVisible(isAdminUser, new String[] {OP_REPAIR});
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    FormOperate op = (FormOperate) e.getSource();
    final String opKey = op.getOperateKey();
    // The three guarded keys go to handlers that cancel the operation and defer work to a confirm
    // callback; other keys, such as refresh, pass unchanged.
    switch (opKey) {
      case OP_IMPORT:
        beforeImport(e);
        break;
      case OP_EXPORT:
        beforeExport(e);
        break;
      case OP_REPAIR:
        beforeRepair(e);
        break;
      default:
        break;
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    super.confirmCallBack(e);
    MessageBoxResult result = e.getResult();
    // The operations were already cancelled in beforeDoOperation, so returning here on Cancel
    // means nothing further happens.
    if (result.equals(MessageBoxResult.Cancel)) {
      return;
    }

    final String callBackId = e.getCallBackId();
    switch (callBackId) {
      case CONFIRM_CALLBACK_ID_EXPORT:
        exportScheme();
        break;
      case CONFIRM_CALLBACK_ID_REPAIR:
        repairScheme();
        break;
      case CONFIRM_CALLBACK_ID_IMPORT:
        importScheme();
        break;
      default:
        break;
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    final String actionId = e.getActionId();
    final Object returnData = e.getReturnData();
    // The modal forms return plain string markers: only exactly "success" from repair or "reload"
    // from import refreshes the list and notifies; null or any other value, as when the form is
    // closed without finishing, does nothing.
    switch (actionId) {
      case ACTION_REPAIR_KEY:
        if ((returnData != null)
            && StringUtils.equals(String.valueOf(returnData), "success")) {
          getView().invokeOperation(OP_REFRESH);
          getView().showSuccessNotification(ResManager.loadKDString("修复成功。",
              "SchemeListPlugin_3", "bos-permission-formplugin", new Object[0]));
        }
        break;
      case CLOSE_CALLBACK_ID_IMPORT:
        if ((returnData != null)
            && StringUtils.equals(String.valueOf(returnData), "reload")) {
          getView().invokeOperation(OP_REFRESH);
          getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
              "SchemeListPlugin_16", "bos-permission-formplugin", new Object[0]));
        }
        break;
      default:
        break;
    }
  }

  private void beforeImport(BeforeDoOperationEventArgs e) {
    // Cancelling stops the default import operation, so the real work runs only from
    // confirmCallBack after OK.
    e.setCancel(true);
    getView().showConfirm(
        ResManager.loadKDString("密钥迁移过程存在一定的风险性，请确认是否继续导入？",
            "SchemeListPlugin_32", "bos-permission-formplugin", new Object[0]),
        MessageBoxOptions.OKCancel,
        new ConfirmCallBackListener(CONFIRM_CALLBACK_ID_IMPORT, this));
  }

  private void beforeExport(BeforeDoOperationEventArgs e) {
    e.setCancel(true);
    getView().showConfirm(
        ResManager.loadKDString("密钥迁移过程存在一定的风险性，请确认是否继续导出？",
            "SchemeListPlugin_31", "bos-permission-formplugin", new Object[0]),
        MessageBoxOptions.OKCancel,
        new ConfirmCallBackListener(CONFIRM_CALLBACK_ID_EXPORT, this));
  }

  private void beforeRepair(BeforeDoOperationEventArgs e) {
    // Runs on every repair click, before the selection checks, so it happens even when the
    // operation is then cancelled.
    SchemeUtil.resetPublicKeyIntoDb();
    IListView view = (IListView) getView();
    ListSelectedRowCollection rows = view.getSelectedRows();
    if (rows == null || rows.isEmpty()) {
      getView().showTipNotification(
          ResManager.loadKDString("请先选择一个加密方案。",
              "SchemeListPlugin_1", "bos-permission-formplugin", new Object[0]));
      e.setCancel(true);
      return;
    }
    // For example, two selected rows give the single-selection tip and cancel; only exactly one
    // row reaches the confirm dialog.
    if (rows.size() > 1) {
      getView().showTipNotification(
          ResManager.loadKDString("只能选择一个加密方案。",
              "SchemeListPlugin_2", "bos-permission-formplugin", new Object[0]));
      e.setCancel(true);
      return;
    }
    e.setCancel(true);
    getView().showConfirm(
        ResManager.loadKDString("密钥迁移过程存在一定的风险性，请确认是否继续执行？",
            "SchemeListPlugin_30", "bos-permission-formplugin", new Object[0]),
        MessageBoxOptions.OKCancel,
        new ConfirmCallBackListener(CONFIRM_CALLBACK_ID_REPAIR, this));
  }

  private void repairScheme() {
    // Relies on beforeRepair having ensured exactly one selected row; its primary key is passed to
    // the repair form as the "id" parameter.
    ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("perm_scheme_repair");
    parameter.setStatus(OperationStatus.ADDNEW);
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam("id", row.getPrimaryKeyValue());
    parameter.setCloseCallBack(new CloseCallBack(this, ACTION_REPAIR_KEY));
    getView().showForm(parameter);
  }

  private void importScheme() {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("perm_scheme_import");
    parameter.setStatus(OperationStatus.ADDNEW);
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ID_IMPORT));
    getView().showForm(parameter);
  }

  private void exportScheme() {
    String publicKey;
    List<ExportSchemeInfo> schemeList;
    Object[] schemeIds;
    IListView view = (IListView) getView();
    ListSelectedRowCollection rows = view.getSelectedRows();
    // The loading mask is hidden in finally on every path, including the early returns and any
    // exception from a later step, which is logged and reported with an error log entry.
    try {
      getView().showLoading(new LocaleString(
          ResManager.loadKDString("正常导出加密方案信息，请稍候。", "SchemeListPlugin_4",
              "bos-permission-formplugin", new Object[0])));

      if (rows == null || rows.isEmpty()) {
        return;
      }

      schemeIds = rows.getPrimaryKeyValues();
      publicKey = SchemeUtil.getPublicKey();
      schemeList = getEncryptionSchemes(schemeIds, publicKey);
      // getEncryptionSchemes has already shown its own message and written the error log when it
      // returns an empty list, so this only stops.
      if (schemeList.isEmpty()) {
        return;
      }
      exportScheme(schemeList);
    } catch (Exception ex) {
      LOG.error("export encryptionScheme failed", ex);
      getView().showErrorNotification(
          ResManager.loadKDString("加密方案信息导出失败，详情请查看日志。",
              "SchemeListPlugin_5", "bos-permission-formplugin", new Object[0]));
      addExportErrorLog();
    } finally {
      getView().hideLoading();
    }
  }

  private void exportScheme(List<ExportSchemeInfo> info) throws Exception {
    RequestContext context = RequestContext.get();
    final String tenantId = context.getTenantId();
    // Tenant and account come from the current request and go into both the payload and the file
    // name.
    final String accountId = context.getAccountId();
    // 获取导出的json字符串
    String data = getExportSchemeData(info, tenantId, accountId);
    String exportDate = DateFormatUtils.format(TimeServiceHelper.now(), "yyyyMMddHHmmssSSS");
    // The name has the form tenant_account_stamp_scheme.txt, where the stamp is the 17-digit
    // yyyyMMddHHmmssSSS time, so two exports differ only when they fall in different milliseconds.
    String fileName = String.format("%s_%s_%s_scheme.txt", tenantId, accountId, exportDate);

    // The distributed lock is keyed by the file name, so concurrent exports producing the same
    // name write the file one at a time.
    try (DLock lock = DLock.create(fileName)) {
      lock.lock();
      // 创建临时目录
      String filePath = "EncryptionScheme" + File.separator + tenantId + File.separator
          + accountId + File.separator;
      // The directory is relative to the process working directory; FilenameUtils.getName drops
      // any path part so the file lands directly inside it.
      File file = new File(filePath, FilenameUtils.getName(fileName));
      File dir = file.getParentFile();
      // Directories are created only when missing; if creation fails, the failure is reported and
      // logged and nothing is written.
      if (!dir.exists() && !dir.mkdirs()) {
        getView().showErrorNotification(
            ResManager.loadKDString("导出文件临时目录生成失败。",
                "SchemeListPlugin_6", "bos-permission-formplugin", new Object[0]));
        addExportErrorLog();
        return;
      }

      // 加密；将加密后的明文数据，放到上面创建的目录中，作为下载的中转点
      String encryptData = encryptData(data);
      List<String> numbers = getSchemeNumbers(info);
      exportScheme(file, fileName, encryptData, numbers);
    }
  }

  /**
   * 导出加密方案。
   */
  private void exportScheme(File file, String fileName, String data, List<String> numbers)
      throws Exception {
    // Writes the payload, reads the same file back into the temp file cache with a 7200-second
    // lifetime and starts the download. FileOutputStream is unbuffered, so the bytes are readable
    // while the stream is still open. A success log entry is then written per scheme number.
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(file);
      stream.write(data.getBytes(StandardCharsets.UTF_8));
      try (FileInputStream in = new FileInputStream(file)) {
        // 下载
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl(fileName, in, 7200);
        getView().download(url);
        getView().showSuccessNotification(
            ResManager.loadKDString("导出成功。",
                "SchemeListPlugin_7", "bos-permission-formplugin", new Object[0]));
        addExportSuccessLog(numbers);
      }
    } finally {
      // Whatever happens above, the stream is closed and the file deleted; cleanup errors are only
      // logged, so an exception from the write or upload still propagates to the caller.
      try {
        if (stream != null) {
          stream.close();
        }
        Files.deleteIfExists(file.toPath());
      } catch (Exception ex) {
        LOG.error("end exportScheme failed", ex);
      }
    }
  }

  /**
   * 导出加密方案失败，则保存失败操作日志。
   */
  private void addExportErrorLog() {
    // Writes one failure entry with no scheme number and status "0", whereas success writes status
    // "1" once per exported number.
    MultiLangEnumBridge opNameLangEnumBridge =
        new MultiLangEnumBridge("导出", "SchemeListPlugin_19",
            "bos-permission-formplugin");
    MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("导出失败",
        "SchemeListPlugin_20", "bos-permission-formplugin");
    String oldOpDescription = ResManager.loadKDString("导出失败",
        "SchemeListPlugin_20", "bos-permission-formplugin", new Object[0]);
    PermCommonUtil.addLog("export", "perm_encryptionscheme", null, "0",
        "export", opNameLangEnumBridge, opDescLangEnumBridge, null,
        oldOpDescription, null, null, "secm");
  }

  /**
   * 导出加密方案成功，则保存成功操作日志。
   */
  private void addExportSuccessLog(List<String> numbers) {
    // A null or empty list writes no log entry.
    if (null == numbers || numbers.isEmpty()) {
      return;
    }
    for (String number : numbers) {
      MultiLangEnumBridge opNameLangEnumBridge =
          new MultiLangEnumBridge("导出", "SchemeListPlugin_19",
              "bos-permission-formplugin");
      MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("加密方案：%s，导出成功",
          "SchemeListPlugin_29", "bos-permission-formplugin");
      // The same number fills the %s placeholder both as the multilingual description parameter
      // and in the preformatted old description.
      String[] opDescParam = {number};
      String oldOpDescription =
          String.format(
              ResManager.loadKDString("加密方案：%s，导出成功",
                  "SchemeListPlugin_29", "bos-permission-formplugin", new Object[0]),
              number);
      PermCommonUtil.addLog("export", "perm_encryptionscheme", number,
          "1", "export", opNameLangEnumBridge, opDescLangEnumBridge,
          opDescParam, oldOpDescription, null, null, "secm");
    }
  }

  /**
   * 获取选择的加密方案的编码。
   */
  private List<String> getSchemeNumbers(List<ExportSchemeInfo> rows) {
    // 因为本行为导出的加密方案信息，其中就包括编码，所以直接提取即可，不用再查询
    List<String> numbers = new ArrayList<>(rows.size());
    // Numbers keep the order of the exported list.
    rows.forEach(row -> numbers.add(row.getNumber()));
    return numbers;
  }

  private List<ExportSchemeInfo> getEncryptionSchemes(Object[] schemeIds, String publicKey) {
    // The localized table is joined for the current request language, bound to the ? placeholder,
    // and appendIn restricts rows to the selected ids.
    SqlBuilder sql = new SqlBuilder();
    // 给加密方案名称赋值时，取多语言字段和普通字段的方式修改为（先取多语言，如果为空，再取普通字段）
    sql.append(
        "select t1.fid, t1.fnumber, case when (t2.fname = '' or t2.fname is null) then t1.fname else t2.fname end as fname, ");
    sql.append("t1.falgorithm, t1.flength, t1.fschemekey from t_perm_encryptionscheme t1 ");
    sql.append(
        "left join t_perm_encryptionscheme_l t2 on t2.fid = t1.fid and t2.flocaleid = ? ",
        RequestContext.get().getLang().name());
    sql.appendIn("where t1.fid ", schemeIds);
    List<ExportSchemeInfo> schemes;
    try (DataSet data = DB.queryDataSet("getEncryptionSchemesById", DBRoute.base,
        sql)) {
      // No matching rows reports the failure, writes the error log and yields an empty list, which
      // the caller treats as stop.
      if (data == null || data.isEmpty()) {
        getView().showErrorNotification(
            ResManager.loadKDString("获取加密方案信息异常，导出失败。",
                "SchemeListPlugin_26", "bos-permission-formplugin", new Object[0]));
        addExportErrorLog();
        return new ArrayList<>(0);
      }
      schemes = new ArrayList<>();
      Map<Long, String> errorScheme = new HashMap<>();
      for (Row datum : data) {
        // 解码工作密钥，重新设置为实际密钥
        long schemeId = datum.getLong("fid");
        String number = datum.getString("fnumber");
        String schemeKey = datum.getString("fschemekey");
        String dataKey = "";
        // A blank stored key leaves dataKey as an empty string and the scheme is still exported;
        // only a non-blank key goes through getWorkKey.
        if (StringUtils.isNotBlank(schemeKey)) {
          dataKey = SchemeUtil.getWorkKey(schemeId, publicKey, schemeKey);
          // A blank result from getWorkKey records the scheme id and number for the error report
          // and skips the scheme.
          if (StringUtils.isBlank(dataKey)) {
            // 如果获取工作密钥失败，排除此方案
            errorScheme.put(schemeId, number);
            continue;
          }
        }
        ExportSchemeInfo scheme = new ExportSchemeInfo();
        scheme.setNumber(number);
        String name = datum.getString("fname");
        // A blank name from the query falls back to the scheme number.
        if (StringUtils.isBlank(name)) {
          name = number;
        }
        scheme.setName(name);
        scheme.setAlgorithm(datum.getString("falgorithm"));
        // The length is read as text and parsed; a non-numeric value throws NumberFormatException,
        // which reaches the catch in the no-argument exportScheme.
        scheme.setLength(Integer.parseInt(datum.getString("flength")));
        scheme.setDataKey(dataKey);
        schemes.add(scheme);
      }
      // When no scheme failed, the full list is returned for export.
      if (errorScheme.isEmpty()) {
        return schemes;
      }
      // 循环提示
      List<OperateErrorInfo> errorInfo = new ArrayList<>(errorScheme.size());
      for (Map.Entry<Long, String> entry : errorScheme.entrySet()) {
        OperateErrorInfo errorItem = new OperateErrorInfo("ErrorCode_001", ErrorLevel.Error,
            entry.getKey());
        String message = String.format(
            ResManager.loadKDString("加密方案“%s”获取MC的工作密钥失败，导出失败。",
                "SchemeListPlugin_27", "bos-permission-formplugin", new Object[0]),
            entry.getValue());
        errorItem.setMessage(message);
        errorInfo.add(errorItem);
      }

      // A single failure is shown as a notification; several are shown together in an operation
      // result dialog with no successful ids.
      if (errorInfo.size() == 1) {
        getView().showErrorNotification(errorInfo.get(0).getMessage());
      } else {
        OperationResult result = new OperationResult();
        result.setAllErrorInfo(errorInfo);
        result.setSuccessPkIds(new ArrayList<>());
        result.setSuccess(false);
        getView().showOperationResult(result);
      }
      addExportErrorLog();
      // Any failure discards the whole list, so export is all or nothing: with three selected
      // schemes and one failed key, nothing is exported.
      schemes = new ArrayList<>(0);
    }
    return schemes;
  }

  private String getExportSchemeData(List<ExportSchemeInfo> info, String tenantId,
      String accountId) {
    // The result has the form HEADER followed by a JSON object holding tenantId, accountId and
    // content, where content is the encoded JSON array of schemes.
    JSONObject data = new JSONObject();
    data.put(TENANT, tenantId);
    data.put(ACCOUNT, accountId);
    // 对加密方案进行加密
    data.put(CONTENT, Encrypters.encode(JSON.toJSONString(info)));
    return HEADER + JSON.toJSONString(data);
  }

  private String encryptData(String data) {
    // The text is taken as UTF-8 bytes and returned as a standard Base64 string without line
    // breaks.
    byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
    return Base64.encodeBase64String(bytes);
  }
}
