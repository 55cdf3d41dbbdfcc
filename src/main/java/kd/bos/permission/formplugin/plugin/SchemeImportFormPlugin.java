/*
 * Imports encryption schemes from a file uploaded on the form's attachment panel. upload hands the
 * file URL to importScheme(String), which holds a distributed lock for the current tenant and
 * account and opens the file from the temp file cache. importScheme(InputStream) Base64-decodes
 * the text, checks the header and parses a JSON envelope whose decoded content is a list of
 * ExportSchemeInfo. It rejects files exported from this same tenant and account, and it rejects
 * scheme numbers that already exist. importScheme(List) then builds a key for each scheme through
 * EncryptSchemeService and inserts the main and locale rows in one new transaction. The failure
 * paths shown here show a notification and write a failed operation log through addImportLog, and
 * a successful save writes a successful log.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.cache.model.ExportSchemeInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.codec.binary.Base64;

/**
 * Registers itself as the attachment panel's upload listener, so each upload to that panel runs
 * the whole import.
 */
public class SchemeImportFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log LOG = LogFactory.getLog(SchemeImportFormPlugin.class);
    /**
     * Maximum wait passed to DLock.tryLock in importScheme(String); a concurrent import in the
     * same tenant and account that cannot get the lock within it is rejected with a tip.
     */
    private static final int LOCK_TIMEOUT = 30_000;

    /**
     * 加密方案内容头
     */
    private static final String HEADER = "KmsScheme:";
    /**
     * 租户ID
     */
    private static final String TENANT = "tenantId";
    /**
     * 账户ID
     */
    private static final String ACCOUNT = "accountId";
    /**
     * 内容
     */
    private static final String CONTENT = "content";


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The control key must match the form's attachment panel, otherwise no listener is
        // attached and upload is never called.
        final AttachmentPanel panel = this.getControl("attachmentpanelap");
        panel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent event) {
        // Only the first uploaded entry is imported; any further entries in getUrls() are ignored.
        final Map<String, Object> attachment = (Map<String, Object>) event.getUrls()[0];
        attachment.put("visible", "0001");
        // 上传的文件路径
        final String url = (String) attachment.get("url");
        // 解析并入库
        boolean result = importScheme(url);

        // Pairs with the showLoading at the start of importScheme(String), which catches its own
        // exceptions, so this line is reached on success and failure alike.
        this.getView().hideLoading();
        if (result) {
            // Sends "reload" to the parent view before closing, so the parent knows to refresh
            // after a successful import.
            this.getView().returnDataToParent("reload");
            this.getView().close();
        } else {
            // 导入失败，提示上传失败
            attachment.put("status", "error");
        }
    }

    /**
     * Returns true only when the stream-based overload returns true; any exception from locking,
     * reading or saving is logged here, shown as an error and recorded as a failed import.
     */
    private boolean importScheme(String url) {
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正常导入加密方案信息，请稍候。", "SchemeImportFormPlugin_0", "bos-permission-formplugin", new Object[0])));
            if (StringUtils.isBlank(url)) {
                this.getView().showErrorNotification(ResManager.loadKDString("文件路径为空，导入失败。", "SchemeImportFormPlugin_1", "bos-permission-formplugin", new Object[0]));
                addImportLog(false);
                return false;
            }

            // 基于租户、账户构建全局锁
            RequestContext context = RequestContext.get();
            // The key joins tenant and account, e.g. tenant "t1" and account "a1" give
            // "importScheme_t1_a1", so imports in different accounts do not block each other.
            DLock lock = DLock.create(String.format("importScheme_%s_%s", context.getTenantId(), context.getAccountId()));
            try {
                if (!lock.tryLock(LOCK_TIMEOUT)) {
                    // 加锁失败，禁止当前加密方案
                    this.getView().showTipNotification(ResManager.loadKDString("当前环境有人正在导入加密方案，请等30s后再尝试。", "SchemeImportFormPlugin_2", "bos-permission-formplugin", new Object[0]));
                    addImportLog(false);
                    return false;
                }
                TempFileCache service = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // try-with-resources closes the stream before the enclosing finally releases the
                // lock.
                try (InputStream stream = service.getInputStream(url)) {
                    return importScheme(stream);
                }
            } finally {
                if (lock != null) {
                    // Runs on every path out of the try, including a failed tryLock and thrown
                    // exceptions.
                    lock.close();
                }
            }
        } catch (Exception ex) {
            LOG.error("import encryptionScheme failed", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("加密方案信息导入失败，详情请查看日志。", "SchemeImportFormPlugin_3", "bos-permission-formplugin", new Object[0]));
            addImportLog(false);
        }
        return false;
    }

    private boolean importScheme(InputStream stream) throws IOException {
        // Reads the whole file into memory as UTF-8 text.
        String data = CharStreams.toString(new InputStreamReader(stream, StandardCharsets.UTF_8));
        if (StringUtils.isBlank(data)) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件内容为空，导入失败。", "SchemeImportFormPlugin_4", "bos-permission-formplugin", new Object[0]));
            addImportLog(false);
            return false;
        }
        // 解密文件内容
        String decryptData = decryptData(data);
        // decryptData returns an empty string when decoding fails, so this blank check also covers
        // undecodable input.
        if (StringUtils.isBlank(decryptData) || !decryptData.startsWith(HEADER)) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入文件的内容格式不正确。", "SchemeImportFormPlugin_5", "bos-permission-formplugin", new Object[0]));
            addImportLog(false);
            return false;
        }
        // 内容
        JSONObject info = JSON.parseObject(decryptData.replace(HEADER, ""));
        String tenantId = info.getString(TENANT);
        String accountId = info.getString(ACCOUNT);
        String content = info.getString(CONTENT);

        if (StringUtils.isBlank(tenantId) || StringUtils.isBlank(accountId) || StringUtils.isBlank(content)) {
            showContentError();
            return false;
        }

        // 解密方案内容
        String detail = Encrypters.decode(content);
        List<ExportSchemeInfo> schemes = JSON.parseArray(detail, ExportSchemeInfo.class);
        // Covers both a null parse result and an empty array, so at least one scheme reaches the
        // checks below.
        if (null == schemes || schemes.isEmpty()) {
            showContentError();
            return false;
        }

        // 租户和账户ID相同不能向当前环境导入。
        RequestContext context = RequestContext.get();
        String curTenantId = context.getTenantId();
        String curAccountId = context.getAccountId();
        // Both IDs must match to reject, so a file from the same tenant but another account is
        // still imported.
        if (StringUtils.equals(curTenantId, tenantId) && StringUtils.equals(curAccountId, accountId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入的文件没有内容变更。", "SchemeImportFormPlugin_6", "bos-permission-formplugin", new Object[0]));
            addImportLog(false);
            return false;
        }

        // 校验方案编码是否已存在
        List<String> numbers = schemes.stream().map(ExportSchemeInfo::getNumber).collect(Collectors.toList());
        List<String> message = checkSchemeNumber(numbers);
        if (!message.isEmpty()) {
            // One conflict is shown as a plain notification; several are wrapped in an
            // OperationResult, e.g. three schemes with two existing numbers give billCount 3, two
            // error entries and no success IDs.
            if (message.size() == 1) {
                this.getView().showErrorNotification(message.get(0));
            } else {
                OperationResult result = new OperationResult();
                List<OperateErrorInfo> errorInfo = new ArrayList<>(message.size());
                message.forEach(s -> {
                    OperateErrorInfo errorItem = new OperateErrorInfo("ErrorCode_002", ErrorLevel.Error, null);
                    errorItem.setMessage(s);
                    errorInfo.add(errorItem);
                });

                result.setBillCount(schemes.size());
                result.setAllErrorInfo(errorInfo);
                result.setSuccessPkIds(new ArrayList<>());
                result.setSuccess(false);

                this.getView().showOperationResult(result);
            }
            addImportLog(false);
            return false;
        }

        return importScheme(schemes);
    }

    /**
     * Works in two phases: the loop builds every row and scheme key without writing to the
     * database, and both batches run only when every scheme succeeded.
     */
    private boolean importScheme(List<ExportSchemeInfo> schemes) {
        RequestContext context = RequestContext.get();
        String sql = "insert into t_perm_encryptionscheme (fid, falgorithm, flength, fnumber, fname, fenable, fcreatorid, fcreatetime, fissystem, fsource, fschemekey) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String langSql = "insert into t_perm_encryptionscheme_l (fpkid,fid,flocaleid,fname) values (?, ?, ?, ?)";
        int size = schemes.size();
        // Each ID call returns size values, and both arrays are indexed by i in step with the
        // schemes list.
        long[] schemeIds = DB.genLongIds("T_PERM_ENCRYPTIONSCHEME", size);
        String[] schemePkIds = DB.genStringIds("T_PERM_ENCRYPTIONSCHEME_L", size);

        int i = 0;
        List<Object[]> params = new ArrayList<>(size);
        List<Object[]> langParams = new ArrayList<>(size);
        long userId = context.getCurrUserId();
        String lang = context.getLang().name();
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        boolean isSuccess = true;
        for (ExportSchemeInfo scheme : schemes) {
            // 加密秘钥，如果数据为空，schemekey为空串。
            Object[] param = new Object[11];
            long schemeId = schemeIds[i];
            // Indexes 0 to 10 follow the column order of the insert statement, from fid to
            // fschemekey.
            param[0] = schemeId;
            param[1] = scheme.getAlgorithm();
            param[2] = scheme.getLength();
            param[3] = scheme.getNumber();
            param[4] = scheme.getName();
            param[5] = "1";
            param[6] = userId;
            param[7] = TimeServiceHelper.now();
            param[8] = "0";
            param[9] = "2";
            try {
                // Any exception from key migration ends the loop; the rows collected so far are
                // dropped because the batches below never run.
                EncryptionScheme encryptionScheme = getEncryptionScheme(service, schemeId, scheme);
                String schemeKey = encryptionScheme.getSchemeKey();
                param[10] = schemeKey;
            } catch (Exception ex) {
                this.getView().showErrorNotification(ResManager.loadKDString("迁移密钥失败，详情请查看日志。", "SchemeImportFormPlugin_7", "bos-permission-formplugin", new Object[0]));
                addImportLog(false);
                isSuccess = false;
                break;
            }
            params.add(param);

            // Writes one locale row per scheme, only in the current request language, linked to
            // the main row by schemeId.
            Object langParam[] = new Object[4];
            langParam[0] = schemePkIds[i];
            langParam[1] = schemeId;
            langParam[2] = lang;
            langParam[3] = scheme.getName();
            langParams.add(langParam);

            i++;
        }

        if (!isSuccess) {
            return false;
        }

        // requiresNew gives the inserts their own transaction; on an exception markRollback marks
        // it for rollback, so main and locale rows are kept or dropped together.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.base, sql, params);
                DB.executeBatch(DBRoute.base, langSql, langParams);

                addImportLog(true);
                return true;
            } catch (Exception ex) {
                handle.markRollback();
                LOG.error("save Import Scheme error", ex);
                this.getView().showErrorNotification(ResManager.loadKDString("加密方案信息保存失败，详情请查看日志。", "SchemeImportFormPlugin_8", "bos-permission-formplugin", new Object[0]));
                addImportLog(false);
                return false;
            }
        }
    }

    private void showContentError() {
        this.getView().showErrorNotification(ResManager.loadKDString("导入文件的内容不正确。", "SchemeImportFormPlugin_9", "bos-permission-formplugin", new Object[0]));
        addImportLog(false);
    }

    /**
     * Builds a localized result word and a status of "1" or "0", then records an "import"
     * operation on perm_encryptionscheme through PermCommonUtil.addLog.
     */
    private void addImportLog(boolean isSuccess) {
        String result = isSuccess ? ResManager.loadKDString("成功", "SchemeImportFormPlugin_10", "bos-permission-formplugin", new Object[0])
                : ResManager.loadKDString("失败", "SchemeImportFormPlugin_11", "bos-permission-formplugin", new Object[0]);
        String status = isSuccess ? "1" : "0";
        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge(
                "导入",
                "SchemeImportFormPlugin_15",
                "bos-permission-formplugin"
        );
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge(
                "导入%s",
                "SchemeImportFormPlugin_12",
                "bos-permission-formplugin"
        );
        String opDescParam[] = {result};
        // Pre-formatted description, e.g. a result of "成功" gives "导入成功"; it matches the template
        // passed through opDescLangEnumBridge with opDescParam.
        String oldOpDescription = String.format(ResManager.loadKDString("导入%s", "SchemeImportFormPlugin_12", "bos-permission-formplugin", new Object[0]), result);
        PermCommonUtil.addLog(null, "perm_encryptionscheme", null, status, "import", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");
    }


    /**
     * 根据编码校验是否在数据中已经存在。
     */
    private List<String> checkSchemeNumber(List<String> numbers) {
        // Queries every given number in one IN clause; each matching row yields one formatted
        // message, so an empty list means no conflicts.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from t_perm_encryptionscheme where ");
        sql.appendIn("fnumber ", numbers.toArray());
        try (DataSet data = DB.queryDataSet("checkSchemeNumber", DBRoute.base, sql)) {
            // A null or empty DataSet means none of the numbers exist yet.
            if (null == data || data.isEmpty()) {
                return new ArrayList<>(0);
            }
            List<String> exits = new ArrayList<>();
            for (Row datum : data) {
                String message = String.format(ResManager.loadKDString( "“%s”方案编码在系统中已存在, 导入失败。", "SchemeImportFormPlugin_13", "bos-permission-formplugin", new Object[0]),
                        datum.getString("fnumber"));
                exits.add(message);
            }

            return exits;
        }
    }

    /**
     * With a data key, encrypts it with the service's RSA public key, sets the source and asks the
     * service for a scheme key; a blank key raises a KDException. Exceptions are logged and
     * rethrown so the caller stops the whole import.
     */
    private EncryptionScheme getEncryptionScheme(EncryptSchemeService service, long schemeId, ExportSchemeInfo info) throws Exception {
        EncryptionScheme scheme = new EncryptionScheme();
        scheme.setPkId(schemeId);
        scheme.setNumber(info.getNumber());
        scheme.setName(info.getName());
        scheme.setAlgorithm(info.getAlgorithm());
        scheme.setLength(info.getLength());
        String dataKey = info.getDataKey();
        if (StringUtils.isNotBlank(dataKey)) {
            try {
                String publicKey = service.getPublicKey();
                // The service returns the public key as a string, which
                // RSAEncrypterUtil.getPublicKey turns into a key object before encryption.
                scheme.setTrustDataKey(RSAEncrypterUtil.encrypt(dataKey, RSAEncrypterUtil.getPublicKey(publicKey)));
                scheme.setSource("2");
                String schemeKey = service.getSchemeKey(scheme);
                if (StringUtils.isBlank(schemeKey)) {
                    ErrorCode errorCode = new ErrorCode("params_error", ResManager.loadKDString("密钥迁移失败, schemeKey为空。", "SchemeImportFormPlugin_14", "bos-permission-formplugin", new Object[0]));
                    throw new KDException(errorCode);
                }
                scheme.setSchemeKey(schemeKey);
            } catch (Exception ex) {
                LOG.error("trust DataKey error", ex);
                throw ex;
            }
        } else {
            // 加密秘钥，如果数据为空，schemekey为空串。
            scheme.setSchemeKey("");
        }
        return scheme;
    }

    /**
     * Reverses only the Base64 encoding of the file text into a UTF-8 string; any exception is
     * logged and turned into an empty string, which the caller reports as a format error.
     */
    private String decryptData(String data) {
        try {
            byte[] bytes = Base64.decodeBase64(data);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOG.error("decrypt ImportSchemeData Failed", ex);
            return "";
        }
    }
}
