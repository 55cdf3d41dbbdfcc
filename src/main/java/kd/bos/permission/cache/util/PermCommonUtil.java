package kd.bos.permission.cache.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.util.StringUtils;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Collection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;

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

    /** 管理员分组层级上限（权限系统参数），默认 5 级 */
    private static final String SYS_PARAM_ADMIN_LEVEL_LIMIT = "adminlevellimit";
    private static final int DEFAULT_ADMIN_LEVEL_LIMIT = 5;

    /**
     * 管理员分组允许的最大层级
     *
     * The permission system parameter "adminlevellimit"; 5 when it is not saved or not a positive
     * number.
     */
    public static int getAdminLevelLimit() {
        String value = getPermSysParams().get(SYS_PARAM_ADMIN_LEVEL_LIMIT);
        if (StringUtils.isNotBlank(value)) {
            try {
                int limit = Integer.parseInt(value.trim());
                if (limit > 0) {
                    return limit;
                }
            } catch (NumberFormatException e) {
                logger.warn("PermCommonUtil.getAdminLevelLimit: bad value " + value);
            }
        }
        return DEFAULT_ADMIN_LEVEL_LIMIT;
    }

    /**
     * Cancels the opening of an admin-only form, with the reason, when the current user is not an
     * admin.
     */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        if (!new PermissionServiceImpl().isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
        }
    }

    /**
     * 是否启用了旧版管理员
     *
     * The preset row of t_perm_oldadminenable says it (fenable '1'); the answer is kept in the
     * permission caches until {@link CacheMrg#clearHasEnableOldAdmin()}.
     */
    public static boolean hasEnableOldAdmin() {
        String type = CacheMrg.getType4HasEnableOldAdmin();
        Map<String, String> cache = CacheMrg.getCache(type);
        if (cache != null && cache.containsKey("enable")) {
            return Boolean.parseBoolean(cache.get("enable"));
        }
        String enable = DB.query(DBRoute.permission, "SELECT fenable FROM t_perm_oldadminenable ORDER BY fid",
                rs -> rs.next() ? rs.getString("fenable") : null);
        boolean result = "1".equals(enable == null ? null : enable.trim());
        Map<String, String> value = new HashMap<>(2);
        value.put("enable", String.valueOf(result));
        CacheMrg.putCache(type, value);
        return result;
    }

    /**
     * Brings the already open page forward instead of opening the form a second time.
     *
     * @param pageId 已打开页面的 pageId
     * @param view   当前页面
     */
    public static void redirectToExistedPage(String pageId, IFormView view) {
        IFormView existed = view.getView(pageId);
        if (existed == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(existed.getFormShowParameter().getFormId());
        parameter.setPageId(pageId);
        parameter.getOpenStyle().setShowType(existed.getFormShowParameter().getOpenStyle().getShowType());
        view.showForm(parameter);
    }

    /** 是否全功能用户 */
    public static boolean isSuperUser(long userId) {
        return PermissionServiceHelper.isSuperUser(userId);
    }

    /**
     * 是否超级管理员：持有管理员标签 "10" 的用户；无人持有时为内置账号 10
     */
    public static boolean isCosmicUser(long userId) {
        Long holder = DB.query(DBRoute.permission, "SELECT fuserid FROM t_perm_useradmintag WHERE TRIM(fadmintag) = ?"
                + " ORDER BY fid", new Object[]{ADMIN_TAG_SUPER}, rs -> rs.next() ? Long.valueOf(rs.getLong(1)) : null);
        return holder == null ? userId == 10L : holder == userId;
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

    /** 权限记录日志 */
    private static final String SYS_PARAM_ENABLE_PERMLOG = "enablepermlog";

    /** 允许对“系统服务云”和“基础服务云”授权 */
    private static final String SYS_PARAM_SYS_AUTHORITY = "sysauthority";

    /** 全体用户应用严格校验权限 */
    private static final String SYS_PARAM_ALLUSERAPP_CHECKPERMTIGHT = "alluserappcheckpermtight";

    /**
     * 是否启用权限日志（权限系统参数）
     */
    public static boolean isEnablePermLog() {
        return Boolean.parseBoolean(getPermSysParams().get(SYS_PARAM_ENABLE_PERMLOG));
    }

    /**
     * 是否允许对“系统服务云”和“基础服务云”授权（权限系统参数）. Never saved, it is on for tenants set
     * up before version 6 and off for the others.
     */
    public static boolean isEnableSysAuthority() {
        String value = getPermSysParams().get(SYS_PARAM_SYS_AUTHORITY);
        if (value == null) {
            return !InitailVersionServiceHelper.isInitailVersion(6);
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * 全体用户应用是否严格校验权限（权限系统参数）
     */
    public static boolean isEnableAllUserAppCheckPermTight() {
        return Boolean.parseBoolean(getPermSysParams().get(SYS_PARAM_ALLUSERAPP_CHECKPERMTIGHT));
    }

    /**
     * Drops the form rights the host keeps for these users, so that their open forms and menus
     * check the changed permissions again.
     *
     * @param userIds       the users whose permissions changed
     * @param appEntityList the changed entities (maps of app id and entity number); null or empty
     *                      when only whole forms are concerned
     * @param clearAll      whether the whole form rights of the users are to be dropped
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntityList,
            boolean clearAll) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // The host keeps the form rights per user, not per entity: the users' rights are dropped
        // whether whole forms or only the listed entities changed.
        FormConfigFactory.cancelShowFormRights(new ArrayList<>(userIds));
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
        // The row of the root parameter org, as the parameter form saves it.
        String sql = "SELECT fdata FROM t_bas_sysparameter WHERE fparamid IN (SELECT fid FROM t_bas_sysparaconsole"
                + " WHERE fformid = ? AND fappid = ?) AND forgid = ?";
        String data = DB.query(DBRoute.base, sql,
                new Object[]{SYS_PARAM_FORM, SYS_PARAM_APP_ID, ParameterOrgUtils.getParamRootOrgId()},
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

    // ---- data rules and operation rules ----

    /**
     * 是否单组织租户: the tenant has at most one organization.
     */
    public static boolean isSingleOrg() {
        Integer count = DB.query(DBRoute.basedata, "SELECT COUNT(fid) FROM t_org_org", new Object[0],
                rs -> rs.next() ? rs.getInt(1) : 0);
        return count == null || count <= 1;
    }

    /**
     * 标准版黑名单中的云: the clouds the host's product setting leaves out.
     */
    public static List<String> getCloudIdsFromStdBlackList() {
        return ServiceFactory.getService(ProductSettingService.class).getCloudIdBlackList();
    }

    /**
     * 标准版黑名单中的应用: the apps the host's product setting leaves out.
     */
    public static List<String> getAppIdsFromStdBlackList() {
        return ServiceFactory.getService(ProductSettingService.class).getAppIdBlackList();
    }

    /**
     * 标准版黑名单中表单的字段: the fields of the form that the host's product setting leaves out.
     */
    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        return ServiceFactory.getService(ProductSettingService.class).getFieldBlackListByFormId(formNum);
    }

    /**
     * A rule text stored with doubled backslashes (escaped once more than JSON needs) is given back
     * with single ones, so that it parses as the filter JSON it holds.
     */
    public static String replaceBackSlach(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\\\", "\\");
    }

    /**
     * 通用角色数据规则是否启用新模型: the "new model" switch of perm_olddataruleenable (record 1);
     * off while the old data rule is on.
     */
    public static boolean hasEnableRoleDataRuleNewModel() {
        String sql = "SELECT fenable_olddatarule, fenable_roledr_newmodel FROM t_perm_olddataruleenable WHERE fid = 1";
        return Boolean.TRUE.equals(DB.query(DBRoute.permission, sql, new Object[0],
                rs -> rs.next() && !"1".equals(rs.getString(1)) && "1".equals(rs.getString(2))));
    }

    /**
     * The users who hold the roles (t_perm_userrole).
     */
    public static List<Long> getInfluencedUserByRole(List<String> roleIds) {
        List<Long> userIds = new ArrayList<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return userIds;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < roleIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        String sql = "SELECT DISTINCT fuserid FROM t_perm_userrole WHERE froleid IN (" + in + ") ORDER BY fuserid";
        DB.query(DBRoute.permission, sql, roleIds.toArray(), rs -> {
            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }
            return null;
        });
        return userIds;
    }

    /**
     * Drops the filter columns that are not fields of the entity (the grid offers only the
     * entity's own fields and their sub-properties).
     */
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
        if (filterColumns == null || entityType == null) {
            return;
        }
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        filterColumns.removeIf(column -> {
            Object fieldName = column.get("fieldName");
            if (fieldName == null) {
                return true;
            }
            String name = fieldName.toString();
            int dot = name.indexOf('.');
            return !fields.containsKey(dot > 0 ? name.substring(0, dot) : name);
        });
    }

    /**
     * Checks a data rule's condition against the entity: every row needs a field of the entity and
     * a compare type. Throws the message to show otherwise.
     */
    public static void validateFilterCondition(MainEntityType entityType, FilterCondition fc) {
        if (fc == null || fc.getFilterRow() == null) {
            return;
        }
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        for (SimpleFilterRow row : fc.getFilterRow()) {
            String name = row.getFieldName();
            String top = name == null ? "" : (name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name);
            if (!fields.containsKey(top)) {
                throw new KDBizException(String.format(ResManager.loadKDString("规则中的字段“%s”不是当前业务对象的字段。",
                        "PermCommonUtil_validateFilterCondition_0", SYSTEM_TYPE), name));
            }
            if (StringUtils.isEmpty(row.getCompareType())) {
                throw new KDBizException(String.format(ResManager.loadKDString("规则中的字段“%s”没有比较方式。",
                        "PermCommonUtil_validateFilterCondition_1", SYSTEM_TYPE), name));
            }
        }
    }

    /**
     * As {@link #validateFilterCondition(MainEntityType, FilterCondition)}, for the entity with that number.
     */
    public static void validateFilterCondition(String entityNumber, FilterCondition fc) {
        validateFilterCondition(EntityMetadataCache.getDataEntityType(entityNumber), fc);
    }

    /**
     * The apps with their extension apps (apps whose master is one of them), the given ones first.
     */
    public static List<String> getExtAppByAppId(List<String> appIds) {
        List<String> result = new ArrayList<>();
        if (appIds == null || appIds.isEmpty()) {
            return result;
        }
        result.addAll(appIds);
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < appIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        String sql = "SELECT fid FROM t_meta_bizapp WHERE fmasterid IN (" + in + ") AND fid <> fmasterid ORDER BY fid";
        DB.query(DBRoute.meta, sql, appIds.toArray(), rs -> {
            while (rs.next()) {
                String id = rs.getString(1).trim();
                if (!result.contains(id)) {
                    result.add(id);
                }
            }
            return null;
        });
        return result;
    }

    /**
     * Closes the data sets (nulls are skipped).
     */
    public static void closeDataSet(DataSet... dataSets) {
        if (dataSets == null) {
            return;
        }
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 用户类型（id → 名称）
     *
     * @return every user type (bos_usertype), preset ones first, named in the current language
     */
    public static Map<Long, String> getBosUserTypeMap() {
        String sql = "SELECT t.fid, t.fname, l.fname lname FROM t_sec_usertype t"
                + " LEFT JOIN t_sec_usertype_l l ON l.fid = t.fid AND l.flocaleid = ?"
                + " ORDER BY t.fispreset DESC, t.fnumber";
        return DB.query(DBRoute.base, sql, new Object[]{RequestContext.get().getLang().name()}, rs -> {
            Map<Long, String> map = new LinkedHashMap<>(8);
            while (rs.next()) {
                String name = rs.getString("lname");
                map.put(rs.getLong("fid"), StringUtils.isBlank(name) ? rs.getString("fname") : name);
            }
            return map;
        });
    }

    /**
     * 用户类型名称
     *
     * @param userTypeIds user type ids joined with commas, such as "1,5"
     * @return their names joined with commas, in the order given; unknown ids are kept as they are
     */
    public static String getUserTypeNameStrByIdStr(String userTypeIds) {
        if (StringUtils.isBlank(userTypeIds)) {
            return "";
        }
        Map<Long, String> names = getBosUserTypeMap();
        StringBuilder sb = new StringBuilder();
        for (String id : userTypeIds.split(",")) {
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String name = null;
            try {
                name = names.get(Long.valueOf(trimmed));
            } catch (NumberFormatException e) {
                name = null;
            }
            sb.append(sb.length() == 0 ? "" : ",").append(name == null ? trimmed : name);
        }
        return sb.toString();
    }

    /**
     * 维度类型名称
     *
     * @param dimType the entity of the dimension's control objects, such as bos_org
     * @return the name (current language) of the permission control type of that entity, or ""
     */
    public static String getDimTypeName(String dimType) {
        if (StringUtils.isBlank(dimType)) {
            return "";
        }
        String sql = "SELECT c.fname, l.fname lname FROM t_perm_ctrltype c"
                + " LEFT JOIN t_perm_ctrltype_l l ON l.fid = c.fid AND l.flocaleid = ?"
                + " WHERE c.fbizobjectid = ? ORDER BY c.fseq";
        return DB.query(DBRoute.permission, sql, new Object[]{RequestContext.get().getLang().name(), dimType}, rs -> {
            if (!rs.next()) {
                return "";
            }
            String name = rs.getString("lname");
            return StringUtils.isBlank(name) ? rs.getString("fname") : name;
        });
    }

    /**
     * 全体用户应用: the apps every user may use.
     */
    public static List<String> getAllUserAppIds() {
        List<String> appIds = new ArrayList<>();
        DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp WHERE falluserapp = '1' ORDER BY fseq, fid", new Object[0],
                rs -> {
                    while (rs.next()) {
                        appIds.add(rs.getString(1).trim());
                    }
                    return null;
                });
        return appIds;
    }

    /**
     * The permission control settings of every designed entity, by entity number.
     */
    public static Map<String, PermissionControlType> getPermControlType() {
        return getPermControlType(null);
    }

    /**
     * The permission control settings of the entities (all designed entities when null), by number.
     * The control type is read as {@link kd.bos.permission.cache.helper.IsoDimHelper#getEntityDimEntitiesMap}
     * reads it: the dimension is the one control-object entity (none when there are several), and
     * an entity controlled by no dimension is an empty object.
     */
    public static Map<String, PermissionControlType> getPermControlType(java.util.Set<String> entityNums) {
        Map<String, PermissionControlType> result = new HashMap<>(16);
        if (entityNums != null && entityNums.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("SELECT fnumber, fforbiddataperm, fpermctrltype FROM t_meta_entitydesign");
        List<Object> params = new ArrayList<>();
        if (entityNums != null) {
            sql.append(" WHERE fnumber IN (");
            for (String num : entityNums) {
                sql.append(params.isEmpty() ? "?" : ",?");
                params.add(num);
            }
            sql.append(')');
        }
        Map<String, Set<String>> dims = kd.bos.permission.cache.helper.IsoDimHelper.getEntityDimEntitiesMap(entityNums);
        DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                PermissionControlType type = new PermissionControlType("1".equals(rs.getString(2)));
                Set<String> dim = dims.get(rs.getString(1).trim());
                type.setEmptyObject(dim != null && dim.contains(kd.bos.permission.cache.helper.IsoDimHelper.ANY_DIM));
                type.setDimension(dim == null || dim.size() != 1 ? null : dim.iterator().next());
                result.put(rs.getString(1).trim(), type);
            }
            return null;
        });
        return result;
    }

    /**
     * Entity number -> name (current language, the number when it has none) of every designed entity.
     */
    public static Map<String, String> getAllEntNumAndNameMap() {
        RequestContext rc = RequestContext.get();
        String lang = rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
        Map<String, String> result = new HashMap<>(64);
        String sql = "SELECT e.fnumber, l.fname FROM t_meta_entitydesign e LEFT JOIN t_meta_entitydesign_l l"
                + " ON l.fid = e.fid AND l.flocaleid = ?";
        DB.query(DBRoute.meta, sql, new Object[]{lang}, rs -> {
            while (rs.next()) {
                String name = rs.getString(2);
                result.put(rs.getString(1).trim(), name == null || name.trim().isEmpty() ? rs.getString(1).trim() : name.trim());
            }
            return null;
        });
        return result;
    }

    /**
     * The run-mode black list of entities, by app id.
     */
    public static Map<String, java.util.Set<String>> getRunModeBlackList_AppEntMap() {
        Map<String, java.util.Set<String>> result = new HashMap<>(16);
        DB.query(DBRoute.base, "SELECT fappid, fentitynum FROM t_bas_runmodeblacklist WHERE fappid <> ' ' AND fentitynum <> ' '",
                new Object[0], rs -> {
                    while (rs.next()) {
                        result.computeIfAbsent(rs.getString(1).trim(), k -> new java.util.HashSet<>())
                                .add(rs.getString(2).trim());
                    }
                    return null;
                });
        return result;
    }

    // ---- report and dimension helpers ----

    /** 启用授权有效期（权限系统参数） */
    private static final String SYS_PARAM_VALIDATE_TIME = "enablevalidatetime";

    /** 用户只能分配一个业务角色（权限系统参数） */
    private static final String SYS_PARAM_SINGLE_BIZROLE = "enablesinglebizrole";

    /**
     * 是否启用授权有效期（权限系统参数）: role and business-role assignments carry a start and an end
     * time.
     */
    public static boolean isEnableValidateTime() {
        return Boolean.parseBoolean(getPermSysParams().get(SYS_PARAM_VALIDATE_TIME));
    }

    /**
     * 是否启用单一业务角色（权限系统参数）: a user's permissions come from business roles only.
     */
    public static boolean isEnableSingleBizRole() {
        return Boolean.parseBoolean(getPermSysParams().get(SYS_PARAM_SINGLE_BIZROLE));
    }

    /**
     * 是否启用旧数据权限（数据规则设置 perm_olddataruleenable, record 1）
     */
    public static boolean hasEnableOldDataRule() {
        String sql = "SELECT fenable_olddatarule FROM t_perm_olddataruleenable WHERE fid = 1";
        return Boolean.TRUE.equals(DB.query(DBRoute.permission, sql, new Object[0],
                rs -> rs.next() && "1".equals(rs.getString(1))));
    }

    /**
     * 适配的权限控制类型: the control type named either by its number (DIM_ORG) or by the entity of
     * its objects (bos_org).
     *
     * @return [0] the number (upper case, such as DIM_ORG), [1] the entity (such as bos_org), [2] the
     *         control type id, [3] its name in the current language; for a type that is not set up
     *         the given text is both number and entity ("" id and name), except the organization,
     *         which is always known
     */
    public static String[] getSuitableDimType(String dimType) {
        if (StringUtils.isBlank(dimType)) {
            dimType = "bos_org";
        }
        String sql = "SELECT c.fid, c.fnumber, c.fbizobjectid, c.fname, l.fname lname FROM t_perm_ctrltype c"
                + " LEFT JOIN t_perm_ctrltype_l l ON l.fid = c.fid AND l.flocaleid = ?"
                + " WHERE c.fnumber = ? OR c.fbizobjectid = ? ORDER BY c.fseq";
        String[] found = DB.query(DBRoute.permission, sql,
                new Object[]{RequestContext.get().getLang().name(), dimType.toUpperCase(), dimType}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    String name = rs.getString("lname");
                    return new String[]{rs.getString("fnumber"), rs.getString("fbizobjectid"), rs.getString("fid"),
                        StringUtils.isBlank(name) ? rs.getString("fname") : name};
                });
        if (found != null) {
            return found;
        }
        if ("bos_org".equals(dimType) || "DIM_ORG".equalsIgnoreCase(dimType)) {
            return new String[]{"DIM_ORG", "bos_org", "",
                ResManager.loadKDString("组织", "PermCommonUtil_dimorg", SYSTEM_TYPE)};
        }
        return new String[]{dimType, dimType, "", ""};
    }

    /**
     * 构建权限控制类型下拉: the enabled control types, valued by the entity of their objects.
     */
    public static void buildDimTypeItemClassType(kd.bos.form.field.ItemClassTypeEdit itemClassTypeEdit) {
        if (itemClassTypeEdit == null) {
            return;
        }
        kd.bos.permission.model.perm.req.PermCtrlTypeReq req = new kd.bos.permission.model.perm.req.PermCtrlTypeReq();
        req.setEnableSet(java.util.Collections.singleton("1"));
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        for (kd.bos.permission.model.perm.PermCtrlType type : kd.bos.permission.cache.helper.IsoDimHelper.getPermCtrlTypeList(req)) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(type.getName()),
                type.getBizobjectid()));
        }
        itemClassTypeEdit.setComboItems(items);
    }

    /**
     * A copy of a form's entity type whose entry fields named in the map (entry key → field key)
     * are item-class type fields over the enabled permission control types; the given type is not
     * changed.
     */
    public static MainEntityType getNewEntityType(MainEntityType originalEntityType, Map<String, String> entryFieldMap) {
        if (originalEntityType == null) {
            return null;
        }
        try {
            MainEntityType copy = (MainEntityType) originalEntityType.clone();
            if (entryFieldMap != null) {
                for (Map.Entry<String, String> entryField : entryFieldMap.entrySet()) {
                    kd.bos.permission.cache.helper.IsoDimHelper.rewriteMainEntityType(entryField.getValue(), null, copy);
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The compare type of a data rule row "the objects I have rights on" of a control type. */
    private static final String MY_HAS_RIGHT_PREFIX = "perm_myhasright_";

    /**
     * Rewrites the "objects I have rights on" rows (compare type perm_myhasright_DIMTYPE) of a data
     * rule into plain "in list" rows that the filter builder understands. With fillValues the values
     * become the ids of the objects of that control type that the user was granted directly
     * (t_perm_userpermdetail); otherwise they stay as they are. The given condition is not changed.
     *
     * @param userId      the user whose objects fill the values ("" for the current user)
     * @param entityType  the rule's entity
     * @param condition   the rule
     * @param fillValues  whether to fill in the user's objects
     */
    public static FilterCondition replaceMyHasRight(String userId, MainEntityType entityType, FilterCondition condition,
            boolean fillValues) {
        if (condition == null) {
            return null;
        }
        FilterCondition copy = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            SimpleFilterRow r = row.clone();
            String compareType = r.getCompareType();
            if (compareType != null && compareType.startsWith(MY_HAS_RIGHT_PREFIX)) {
                r.setCompareType("45");
                if (fillValues) {
                    String dimNumber = compareType.substring(MY_HAS_RIGHT_PREFIX.length());
                    String uid = StringUtils.isBlank(userId) ? String.valueOf(RequestContext.get().getCurrUserId()) : userId;
                    String dimEntity = getSuitableDimType(dimNumber)[1];
                    List<kd.bos.entity.filter.FilterValue> values = DB.query(DBRoute.permission,
                            "SELECT DISTINCT fdimid FROM t_perm_userpermdetail WHERE fuserid = ? AND fdimtype = ?",
                            new Object[]{Long.valueOf(uid), dimEntity}, rs -> {
                                List<kd.bos.entity.filter.FilterValue> list = new ArrayList<>();
                                while (rs.next()) {
                                    list.add(new kd.bos.entity.filter.FilterValue(rs.getLong(1)));
                                }
                                return list;
                            });
                    r.setValue(values);
                }
            }
            rows.add(r);
        }
        copy.setFilterRow(rows);
        return copy;
    }

    /**
     * The readable text of a built filter: each row as "[( ]field compare [values][ )]", the rows
     * joined by the names of their logic ("并且" / "或者"). Null for an empty filter.
     */
    public static String filterObjectToString(kd.bos.entity.filter.FilterObject filterObject) {
        if (filterObject == null || filterObject.getFilterRows().isEmpty()) {
            return null;
        }
        List<kd.bos.entity.filter.LogicOperate> logics = filterObject.getFilterMetaData().getLogics();
        StringBuilder sb = new StringBuilder();
        List<kd.bos.entity.filter.FilterObject.FilterRow> rows = filterObject.getFilterRows();
        for (int i = 0; i < rows.size(); i++) {
            kd.bos.entity.filter.FilterObject.FilterRow row = rows.get(i);
            if (i > 0) {
                String logic = rows.get(i - 1).getLogic();
                sb.append(' ').append("1".equals(logic) ? logics.get(1).getName() : logics.get(0).getName()).append(' ');
            }
            if (!row.getLeftBracket().isEmpty()) {
                sb.append(row.getLeftBracket()).append(' ');
            }
            sb.append(row.getFieldCaption()).append(' ').append(row.getCompareName());
            if (!row.getValues().isEmpty()) {
                sb.append(' ').append(String.join(",", row.getValues()));
            }
            if (!row.getRightBracket().isEmpty()) {
                sb.append(' ').append(row.getRightBracket());
            }
        }
        return sb.toString();
    }

    /** 只显示管理员负责的用户（权限系统参数） */
    private static final String SYS_PARAM_JUST_SHOW_ADMIN_CHARGED = "enablejustshowadmincharged";

    /**
     * 是否只显示管理员负责的用户（权限系统参数）: pickers and grids show an administrator only the
     * users in charge.
     */
    public static boolean isEnableJustShowAdminCharged() {
        return Boolean.parseBoolean(getPermSysParams().get(SYS_PARAM_JUST_SHOW_ADMIN_CHARGED));
    }

    /** 权限系统参数“重置密码为初始密码” key. */
    private static final String SYS_PARAM_RESET_INIT_PWD = "resetinitpwd";

    /** 权限系统参数“初始密码” key. */
    private static final String SYS_PARAM_INIT_PWD = "initpassword";

    /**
     * 重置密码时是否直接重置为初始密码（权限系统参数）. When off, the admin types a new password for
     * one user at a time instead.
     */
    public static boolean permResetInitPwd() {
        return Boolean.parseBoolean(getPermSysParams().get(SYS_PARAM_RESET_INIT_PWD));
    }

    /** 初始密码（权限系统参数）, or null when the parameter is not set. */
    public static String getInitPassword() {
        String value = getPermSysParams().get(SYS_PARAM_INIT_PWD);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * 机器人用户
     *
     * @return the ids of the users of user type 6 (robots), alone or among other types
     */
    public static List<Long> getRobotIds() {
        String sql = "SELECT fid FROM t_sec_user WHERE fusertype = '6' OR fusertype LIKE '6,%'"
                + " OR fusertype LIKE '%,6' OR fusertype LIKE '%,6,%' ORDER BY fid";
        return DB.query(DBRoute.base, sql, new Object[0], rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /**
     * 校验用户已启用
     *
     * @param userId  the user
     * @param message the error shown when the user is disabled
     * @throws KDBizException with the message when the user is disabled (or does not exist)
     */
    public static void checkUserEnable(Long userId, String message) {
        Boolean enabled = DB.query(DBRoute.base, "SELECT fenable FROM t_sec_user WHERE fid = ?",
                new Object[]{userId}, rs -> rs.next() && "1".equals(rs.getString(1)));
        if (!Boolean.TRUE.equals(enabled)) {
            throw new KDBizException(message);
        }
    }

    /**
     * 校验非机器人用户
     *
     * @param userId  the user
     * @param message the error shown when the user is a robot
     * @throws KDBizException with the message when the user is a robot (user type 6)
     */
    public static void checkRobots(Long userId, String message) {
        if (userId != null && getRobotIds().contains(userId)) {
            throw new KDBizException(message);
        }
    }

    /**
     * 业务角色涉及的应用及业务对象
     *
     * @param bizRoleId the business role
     * @return app id → the entities its function permissions and its common roles' permissions
     *         cover, each once, in query order
     */
    public static Map<String, List<String>> getAppEntityByBizRole(Long bizRoleId) {
        Map<String, List<String>> appEntity = new LinkedHashMap<>(8);
        if (bizRoleId == null) {
            return appEntity;
        }
        String sql = "SELECT p.fbizappid, p.fentitytypeid FROM t_perm_bizroleperm p WHERE p.fid = ?"
                + " UNION SELECT d.fbizappid, d.fentitytypeid FROM t_perm_rolepermdetial d"
                + " INNER JOIN t_perm_bizrolecomrole c ON c.froleid = d.froleid WHERE c.fid = ?"
                + " ORDER BY 1, 2";
        DB.query(DBRoute.permission, sql, new Object[]{bizRoleId, bizRoleId}, rs -> {
            while (rs.next()) {
                List<String> entities = appEntity.computeIfAbsent(rs.getString(1), k -> new ArrayList<>(8));
                if (!entities.contains(rs.getString(2))) {
                    entities.add(rs.getString(2));
                }
            }
            return null;
        });
        return appEntity;
    }

    /** 实施配置黑名单: the permission system parameter "implconfigblack" ({"cloudBlack":[...], ...}). */
    private static final String SYS_PARAM_IMPL_CONFIG_BLACK = "implconfigblack";

    /**
     * 实施配置黑名单
     *
     * @return "cloudBlack", "appBlack" → the ids put on the implementation black list (sets);
     *         "entityBlack" → app id → entity numbers (sets); "permissionBlack" → app id → entity
     *         number → perm item ids (lists); empty when none is configured
     */
    public static Map<String, Object> getImpleConfigBlack() {
        Map<String, Object> result = new HashMap<>(4);
        String data = getPermSysParams().get(SYS_PARAM_IMPL_CONFIG_BLACK);
        if (StringUtils.isEmpty(data)) {
            return result;
        }
        try {
            JSONObject json = JSON.parseObject(data);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                if (entry.getValue() instanceof Map) {
                    Map<String, Object> byApp = new HashMap<>(8);
                    for (Map.Entry<?, ?> app : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        Object appValue = app.getValue();
                        byApp.put(String.valueOf(app.getKey()), appValue instanceof Map ? appValue : toStringSet(appValue));
                    }
                    result.put(entry.getKey(), byApp);
                } else {
                    result.put(entry.getKey(), toStringSet(entry.getValue()));
                }
            }
        } catch (RuntimeException e) {
            logger.warn("PermCommonUtil.getImpleConfigBlack: bad parameter data " + data, e);
        }
        return result;
    }

    private static Set<String> toStringSet(Object value) {
        Set<String> values = new HashSet<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                values.add(String.valueOf(v));
            }
        }
        return values;
    }

    /**
     * 表单是否在权限树上显示
     *
     * With "dimDiffHide" = "1" in the parameters, an entity controlled only by other dimensions than
     * "dimension" ({@link kd.bos.permission.cache.helper.IsoDimHelper#getEntityDimEntitiesMap}) is
     * hidden: the map gets entity number → "false"; the entities with control types that include
     * the dimension (or no dimension) get "true". Entities without control-type rows are the org's.
     *
     * @param paraMap   dimension (such as bos_org or DIM_ORG) and dimDiffHide
     * @param statusMap filled: entity number → "true" / "false"
     */
    public static void getFormShowOnTreeStatusMap(Map<String, Object> paraMap, Map<String, String> statusMap) {
        if (statusMap == null) {
            return;
        }
        String dimension = paraMap == null || paraMap.get("dimension") == null ? "bos_org"
                : String.valueOf(paraMap.get("dimension"));
        String dimEntity = getSuitableDimType(dimension)[1];
        boolean hideOthers = paraMap != null && "1".equals(String.valueOf(paraMap.get("dimDiffHide")));
        Map<String, Set<String>> entityDims = kd.bos.permission.cache.helper.IsoDimHelper.getEntityDimEntitiesMap(null);
        DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_entitydesign", new Object[0], rs -> {
            while (rs.next()) {
                String entityNum = rs.getString("fnumber");
                Set<String> dims = entityDims.get(entityNum);
                boolean same = dims == null ? "bos_org".equals(dimEntity)
                        : dims.contains(dimEntity) || dims.contains(kd.bos.permission.cache.helper.IsoDimHelper.ANY_DIM);
                statusMap.put(entityNum, String.valueOf(same || !hideOthers));
            }
            return null;
        });
    }

    /**
     * {@link #getFormShowOnTreeStatusMap(Map, Map)}, also filling (when given) entity number -> whether
     * the entity takes no data permissions, so that trees of data settings can leave it out.
     */
    public static void getFormShowOnTreeStatusMap(Map<String, Object> paraMap, Map<String, String> statusMap,
            Map<String, Boolean> entForbidDataPermMap) {
        getFormShowOnTreeStatusMap(paraMap, statusMap);
        if (entForbidDataPermMap == null) {
            return;
        }
        for (Map.Entry<String, PermissionControlType> e : getPermControlType().entrySet()) {
            entForbidDataPermMap.put(e.getKey(), e.getValue().isForbidDataPerm());
        }
    }

    /**
     * The parts of a permission tree node id: "entity#ENTITYNUM@APPID" gives [app id, entity number];
     * "permitem#PERMITEMID@ENTITYNUM|APPID" gives [app id, entity number, permission item id].
     *
     * @param prefix the node kind with its "#" ("entity#" or "permitem#")
     * @param nodeId the node id
     * @return the parts, or null when the id is not of that kind
     */
    public static String[] getPermInfoFromNodeId(String prefix, String nodeId) {
        if (nodeId == null || prefix == null || !nodeId.startsWith(prefix)) {
            return null;
        }
        String body = nodeId.substring(prefix.length());
        if ("permitem#".equals(prefix)) {
            int at = body.indexOf('@');
            int bar = body.lastIndexOf('|');
            if (at < 0 || bar < at) {
                return null;
            }
            return new String[]{body.substring(bar + 1), body.substring(at + 1, bar), body.substring(0, at)};
        }
        int at = body.lastIndexOf('@');
        if (at < 0) {
            return null;
        }
        return new String[]{body.substring(at + 1), body.substring(0, at)};
    }

    /**
     * 校验权限的全体用户应用: the all-user apps whose listed entities still check permissions
     * (t_perm_alluserappent), app id -> entity numbers.
     */
    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        Map<String, List<String>> map = new LinkedHashMap<>(8);
        DB.query(DBRoute.permission, "SELECT fappid, fentitynum FROM t_perm_alluserappent ORDER BY fappid, fentitynum",
                new Object[0], rs -> {
                    while (rs.next()) {
                        map.computeIfAbsent(rs.getString(1).trim(), k -> new ArrayList<>()).add(rs.getString(2).trim());
                    }
                    return null;
                });
        return map;
    }

    /** The ids of the all-user apps that still check permissions on some entity. */
    public static List<String> getCheckPermAllUserAppIdList() {
        return new ArrayList<>(getCheckPermAllUserAppEntMap().keySet());
    }

    /** The entities of all-user apps that still check permissions. */
    public static Set<String> getCheckPermAllUserEntNumSet() {
        Set<String> set = new HashSet<>(8);
        for (List<String> ents : getCheckPermAllUserAppEntMap().values()) {
            set.addAll(ents);
        }
        return set;
    }

    /** 是否启用产品版本设置: the edition's form black lists apply when the product setting service is there. */
    public static boolean isEnableProductSetting() {
        return kd.bos.service.ServiceFactory.getService(kd.bos.product.ProductSettingService.class) != null;
    }

    /**
     * 表单编码 → 实体编码
     *
     * @param formNums form numbers
     * @return form number → the number of the entity it shows (t_meta_formdesign); a form without a
     *         design row shows the entity of its own number
     */
    public static Map<String, String> getEntityNumsByFormNums(List<String> formNums) {
        Map<String, String> result = new HashMap<>(16);
        if (formNums == null || formNums.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (String formNum : formNums) {
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(formNum);
            result.put(formNum, formNum);
        }
        if (!tableExists("t_meta_formdesign")) {
            return result;
        }
        String sql = "SELECT fd.fnumber formnum, ed.fnumber entnum FROM t_meta_formdesign fd"
                + " INNER JOIN t_meta_entitydesign ed ON ed.fid = fd.fentityid WHERE fd.fnumber IN (" + in + ")";
        DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
            while (rs.next()) {
                result.put(rs.getString("formnum"), rs.getString("entnum"));
            }
            return null;
        });
        return result;
    }

    private static boolean tableExists(String table) {
        return DB.query(DBRoute.meta, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
                new Object[]{table.toUpperCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /**
     * Quoted, comma-joined values for an IN list of a filter expression, such as 'a','b'; quotes in
     * a value are doubled. An empty list gives '' (matches nothing).
     */
    public static String getInSqlExprByStrParam(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "''";
        }
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() == 0 ? "" : ",").append('\'')
                    .append(value == null ? "" : value.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    /** 管理员授权排除的表单: the permission system parameter "adminpermexcludedentities" (comma-separated form numbers). */
    public static List<String> getAdminPermExcludedEntities() {
        List<String> list = new ArrayList<>();
        String value = getPermSysParams().get("adminpermexcludedentities");
        if (StringUtils.isNotBlank(value)) {
            for (String formNum : value.split(",")) {
                if (StringUtils.isNotBlank(formNum)) {
                    list.add(formNum.trim());
                }
            }
        }
        return list;
    }

    /** Offers the user types (bos_usertype) in the drop-down of the applicable user types. */
    public static void buildUserTypeMulCombo(ComboEdit comboEdit) {
        if (comboEdit == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        for (Map.Entry<Long, String> type : getBosUserTypeMap().entrySet()) {
            items.add(new ComboItem(new LocaleString(type.getValue()), String.valueOf(type.getKey())));
        }
        comboEdit.setComboItems(items);
    }
}
