package kd.bos.permission.cache.util;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Common permission utilities: the permission operation log, the permission system parameters
 * and the guard of the super-user pages.
 */
public class PermCommonUtil {

    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /** 权限管理应用 */
    private static final String PERM_APP_ID = "0XWTKVOQW+ML";

    /** 全功能用户列表界面标识 */
    private static final String FORM_SUPERUSERCARD = "perm_superusercard";

    /** 权限项：新增、删除 */
    private static final String PERMITEM_ADD = "47156aff000000ac";
    private static final String PERMITEM_DELETE = "4715e1f1000000ac";

    /** 超级管理员的管理员标签 */
    private static final String ADMIN_TAG_SUPER = "10";

    /** The permission system parameters are saved by this parameter form of this app. */
    private static final String SYS_PARAM_FORM = "bos_base_parameter";
    private static final String SYS_PARAM_APP_ID = "83bfebc8000037ac";

    /** 权限变更通知 */
    private static final String SYS_PARAM_AUTHORITY_CHANGE_NOTICE = "authoritychangenotice";

    /** 操作结果：成功 */
    private static final String OP_RESULT_SUCCESS = "1";

    private PermCommonUtil() {
    }

    /**
     * 记录权限操作日志
     *
     * @param opName           操作名称；为空时取 opNameBridge
     * @param bizObjId         业务对象（实体编码）
     * @param bizObjNumber     被操作数据的编码
     * @param opResult         操作结果："1" 成功，"0" 失败
     * @param opKey            操作标识
     * @param opNameBridge     多语言操作名称
     * @param opDescBridge     多语言操作描述，以 opDescParams 格式化
     * @param opDescParams     操作描述参数
     * @param opDescription    已格式化的操作描述；不为空时优先使用
     * @param operationTime    操作时间；为空时取当前时间
     * @param clientIp         客户端地址
     * @param appId            应用
     */
    public static void addLog(String opName, String bizObjId, String bizObjNumber, String opResult, String opKey,
            MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescParams,
            String opDescription, Date operationTime, String clientIp, String appId) {
        String name = opName;
        if (StringUtils.isEmpty(name) && opNameBridge != null) {
            name = opNameBridge.loadKDString();
        }
        String desc = opDescription;
        if (StringUtils.isEmpty(desc) && opDescBridge != null) {
            String pattern = opDescBridge.loadKDString();
            desc = opDescParams == null || opDescParams.length == 0 ? pattern
                    : String.format(pattern, (Object[]) opDescParams);
        }
        writeLog(name, desc, bizObjId, bizObjNumber, opResult, opKey, operationTime, clientIp, appId);
    }

    /**
     * 记录权限操作日志（成功）
     *
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @param bizObjId      业务对象（实体编码）
     * @param operationTime 操作时间；为空时取当前时间
     */
    public static void addLog(String opName, String opDescription, String bizObjId, Date operationTime) {
        writeLog(opName, opDescription, bizObjId, null, OP_RESULT_SUCCESS, null, operationTime, null, null);
    }

    /**
     * 记录权限操作日志（成功）
     *
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @param bizObjId      业务对象（实体编码）
     * @param operationTime 操作时间；为空时取当前时间
     * @param clientIp      客户端地址
     * @param appId         应用
     */
    public static void addLog(String opName, String opDescription, String bizObjId, Date operationTime,
            String clientIp, String appId) {
        writeLog(opName, opDescription, bizObjId, null, OP_RESULT_SUCCESS, null, operationTime, clientIp, appId);
    }

    /**
     * Writes one row of the permission operation log for the current user.
     */
    private static void writeLog(String opName, String opDescription, String bizObjId, String bizObjNumber,
            String opResult, String opKey, Date operationTime, String clientIp, String appId) {
        RequestContext rc = RequestContext.get();
        long userId = rc == null ? 0L : rc.getCurrUserId();
        long logId = DB.genLongIds("t_perm_log", 1)[0];
        Timestamp opTime = new Timestamp((operationTime == null ? new Date() : operationTime).getTime());
        String sql = "INSERT INTO t_perm_log (fid, fop_time, fop_user_id, fop_name, fop_desc, fop_key, fop_result,"
                + " fbizobj_id, fbizobj_number, fbizapp_id, fclient_ip, fop_item_id)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        DB.execute(DBRoute.log, sql, new Object[]{logId, opTime, userId, nvl(opName), nvl(opDescription),
                nvl(opKey), StringUtils.isEmpty(opResult) ? OP_RESULT_SUCCESS : opResult, nvl(bizObjId),
                nvl(bizObjNumber), nvl(appId), nvl(clientIp), 0L});
    }

    private static String nvl(String s) {
        return s == null ? " " : s;
    }

    /**
     * 校验当前用户能否打开全功能用户界面
     *
     * @return 不能打开时的提示；能打开时为空
     */
    public static String validateOpenSuperUserPage() {
        long curUserId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isAdminUser(curUserId, ADMIN_TAG_SUPER)
                || PermissionServiceHelper.checkPermission(curUserId, PERM_APP_ID, FORM_SUPERUSERCARD, PERMITEM_ADD)
                || PermissionServiceHelper.checkPermission(curUserId, PERM_APP_ID, FORM_SUPERUSERCARD,
                PERMITEM_DELETE)) {
            return null;
        }
        return ResManager.loadKDString("只有超级管理员或有“全功能用户”新增、删除权限的用户才能使用此功能。",
                "PermCommonUtil_0", SYSTEM_TYPE);
    }

    /**
     * 是否启用权限变更通知（权限系统参数）
     */
    public static boolean isEnableAuthorityChangeNotice() {
        return Boolean.parseBoolean(getPermSysParams().get(SYS_PARAM_AUTHORITY_CHANGE_NOTICE));
    }

    /**
     * The saved values of the permission system parameters, kept in the permission caches until
     * they are cleared. Without a saved row every parameter is off.
     */
    private static Map<String, String> getPermSysParams() {
        Map<String, String> params = CacheMrg.getCache(CacheMrg.TYPE_SYS_PARAM);
        if (params != null) {
            return params;
        }
        // The row of the root parameter org comes first.
        String sql = "SELECT fdata FROM t_bas_sysparameter WHERE fparamid IN (SELECT fid FROM t_bas_sysparaconsole"
                + " WHERE fformid = ? AND fappid = ?) ORDER BY forgid";
        String data = DB.query(DBRoute.base, sql, new Object[]{SYS_PARAM_FORM, SYS_PARAM_APP_ID},
                rs -> rs.next() ? rs.getString("fdata") : null);
        params = new HashMap<>(8);
        if (StringUtils.isNotEmpty(data)) {
            try {
                JSONObject json = JSON.parseObject(data);
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    params.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
            } catch (RuntimeException e) {
                logger.warn("PermCommonUtil.getPermSysParams: bad parameter data " + data, e);
            }
        }
        CacheMrg.putCache(CacheMrg.TYPE_SYS_PARAM, params);
        return params;
    }
}
