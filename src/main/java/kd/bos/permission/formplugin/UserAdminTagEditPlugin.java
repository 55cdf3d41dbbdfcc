/*
 * Reassigns one of three virtual administrator tags, chosen by the form's number field, to a
 * picked user, and edits that user's phone and email. afterBindData loads the current holder and
 * stores its phone, email and id in the page cache. The save button runs saveUserAdminTagValidate
 * and then saveUserAdminTag; confirmCallBack is a second route into the save once the user accepts
 * losing business permissions. The save runs in one transaction that rewrites the tag record, the
 * admin record and the admin group membership, and writes phone and email back for ids in
 * virtualAdminIDs. It then removes the previous holder's sessions. The F7 user picker is filtered
 * so that users already holding an admin role are not offered.
 */
package kd.bos.permission.formplugin;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class UserAdminTagEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, preOpenPermFormCheck {

    private static Log logger = LogFactory.getLog(UserAdminTagEditPlugin.class);
    /**
     * Resource project passed with every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Maps the form's number value to the tag code stored in admintag. Every lookup in this class
     * keys on the model's number, so a number that is not one of these three keys yields null.
     */
    private static Map<String, String> adminTags = new HashMap<>(3);
    /**
     * A previous holder whose id is in this set is disabled on transfer and keeps its level-1
     * group membership. Only a new holder whose id is in this set gets phone and email written
     * back.
     */
    private static Set<Long> virtualAdminIDs = new HashSet<>(4);

    private static final String OPERATE_SAVE = "save";

    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
    private static final String PROP_ADMINTAG = "admintag";
    private static final String PROP_USER = "user";
    private static final String PROP_PHONE = "phone";
    private static final String PROP_EMAIL = "email";
    private static final String PROP_TRANSFEROR = "transferor";
    private static final String PROP_TRANSFERTIME = "transfertime";
    private static final String ENTITY_ADMIN = "perm_admin";
    private static final String CONFIRMCALLBACK_ISCONTINUE = "confirmCallBack_isContinue";

    /**
     * True only around the second checkPhoneEmail call in saveUserAdminTag. While it is false,
     * checkPhoneEmail validates without writing anything.
     */
    private boolean writeBackPhoneEmail = false;

    private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";
    private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";

    private static final String PERM_USERADMINGROUP = "perm_useradmingroup";

    private static final String BTN_SAVE = "btnsave";

    static {
        adminTags.put("administrator", "1");
        adminTags.put("auditor", "2");
        adminTags.put("security", "3");

        virtualAdminIDs.add(1L);
        virtualAdminIDs.add(2L);
        virtualAdminIDs.add(3L);
        virtualAdminIDs.add(10L);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The F7 listener lets beforeF7Select narrow the user picker. The save button is handled
        // in click, not by a standard operation.
        BasedataEdit userField = this.getControl(PROP_USER);

        if (userField != null) {
            userField.addBeforeF7SelectListener(this);
        }
        addClickListeners(new String[]{BTN_SAVE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propName = e.getProperty().getName();

        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();

        if (PROP_USER.equals(propName)) {
            if (newValue != oldValue) {
                DynamicObject user = (DynamicObject) dataModel.getValue(PROP_USER);
                // Clearing the user leaves phone, email and their enabled state as they were.
                if (user == null) {
                    return;
                }

                dataModel.setValue(PROP_PHONE, user.getString("phone"));
                dataModel.setValue(PROP_EMAIL, user.getString("email"));
                String number = (String) dataModel.getValue("number");
                String userNumber = user.getString("number");

                // Phone and email stay editable only when the chosen user's number is a map key
                // equal to this form's number, e.g. form 'auditor' with user 'auditor'. Any other
                // user locks both fields to the values copied from that user.
                if (adminTags.containsKey(userNumber) && userNumber.equals(number)) {
                    view.setEnable(true, PROP_PHONE, PROP_EMAIL);
                } else {
                    view.setEnable(false, PROP_PHONE, PROP_EMAIL);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String number = (String) this.getModel().getValue("number");
        // The list holds the tag code and the same code with a trailing space, so records stored
        // either way match. For number 'auditor' it is ['2', '2 '].
        List<Object> adminTagList = new ArrayList<>(6);
        String adminTag = adminTags.get(number);
        adminTagList.add(adminTag);
        adminTagList.add(adminTag + ' ');

        QFilter filter = new QFilter(PROP_ADMINTAG, "in", adminTagList);
        // Loads one matching tag record. If there is no record, or the record has no user, the
        // bound fields are left as they are.
        DynamicObject adminUser = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, PROP_USER, new QFilter[]{filter});
        if (adminUser == null) {
            return;
        }
        DynamicObject user = adminUser.getDynamicObject(PROP_USER);
        if (user == null) {
            return;
        }

        Object pkValue = user.getPkValue();
        // Phone and email are read by primary key from bos_user rather than taken from the tag's
        // user reference. A missing user gives empty strings.
        DynamicObject userNoCache = BusinessDataServiceHelper.loadSingle(pkValue, "bos_user", "phone,email");
        String phone = null == userNoCache ? "" : userNoCache.getString("phone");
        String email = null == userNoCache ? "" : userNoCache.getString("email");

        // The dirty flag is saved and restored so that filling in the current holder does not
        // count as an edit.
        boolean dataChanged = this.getModel().getDataChanged();
        // The user is set before phone and email, so the values read above are the ones left in
        // the fields.
        this.getModel().setValue(PROP_USER, pkValue);
        this.getModel().setValue(PROP_PHONE, phone);
        this.getModel().setValue(PROP_EMAIL, email);
        this.getModel().setDataChanged(dataChanged);
        // checkPhoneEmail compares against these originals before writing back.
        // checkAdminSchemeAndType uses oriuserid to tell whether the holder is changing.
        this.getPageCache().put("oriphone", phone);
        this.getPageCache().put("oriemail", email);
        this.getPageCache().put("oriuserid", String.valueOf(pkValue));

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();

            // A failed check returns without saving. If the enabled scheme forbids business
            // operations, the check also returns false after opening a confirm, and the save then
            // runs from confirmCallBack.
            if (key.equals(BTN_SAVE)) {
                if (this.saveUserAdminTagValidate()) {
                    this.saveUserAdminTag();
                }
            }
        }
    }

    /**
     * Returns true only when every check passes. Each failure is shown on the view and returns
     * false, so nothing is saved.
     */
    private boolean saveUserAdminTagValidate() {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();

        try {
            DynamicObject user = (DynamicObject) dataModel.getValue(PROP_USER);
            if (user == null) {
                view.showTipNotification(ResManager.loadKDString("请选择用户",
                        "UserAdminTagEditPlugin_0", SYSTEM_TYPE));
                return false;
            }

            String propPhone = (String) dataModel.getValue(PROP_PHONE);
            String propEmail = (String) dataModel.getValue(PROP_EMAIL);
            Object pkValue = user.getPkValue();
            // This call only validates phone and email here. For the accounts in virtualAdminIDs,
            // changed values are written back to the user later, inside the save transaction.
            this.checkPhoneEmail(pkValue, propPhone, propEmail);
            String number = (String) dataModel.getValue("number");
            // Same tag list as in afterBindData. Below it finds tag records for this user that
            // belong to a different tag.
            List<Object> adminTagList = new ArrayList<>(6);
            String adminTag = adminTags.get(number);
            adminTagList.add(adminTag);
            adminTagList.add(adminTag + ' ');

            //校验账号是否被其他系统管理员使用
            boolean exists = QueryServiceHelper.exists(ENTITY_USERADMINTAGS, new QFilter[]{
                    new QFilter(PROP_USER, "=", pkValue)
                            .and(PROP_ADMINTAG, "not in", adminTagList)});

            if (exists) {
                view.showErrorNotification(ResManager.loadKDString("该用户已经是虚拟管理员，保存失败",
                        "UserAdminTagEditPlugin_1", SYSTEM_TYPE));

                return false;
            }

            DynamicObject curEnableScheme = null;
            try {
                //校验权限控制策略及所选虚拟管理员类型
                String oriuserid = this.getPageCache().get("oriuserid");
                // A missing enabled scheme, or a missing level-1 group for this admin type, comes
                // back as an exception. Its message is shown unchanged, without the outer message
                // parsing.
                curEnableScheme = checkAdminSchemeAndType(oriuserid, String.valueOf(pkValue));
            } catch (Exception e) {
                view.showErrorNotification(e.getMessage());
                return false;
            }
            // With the old admin model off, a user in any non-level-1 admin group of the enabled
            // scheme counts as a subsystem administrator. With it on, a perm_admin record of type
            // '20' counts. curEnableScheme is non-null here because checkAdminSchemeAndType throws
            // instead of returning null.
            if (!PermCommonUtil.hasEnableOldAdmin()) {
                Long schemeId = curEnableScheme.getLong("id");
                exists = QueryServiceHelper.exists(PERM_USERADMINGROUP, new QFilter[]{
                        new QFilter(PROP_USER, "=", pkValue),
                        new QFilter("usergroup.adminscheme", "=", schemeId),
                        new QFilter("usergroup.level", "!=", 1L)
                });
            } else {
                exists = QueryServiceHelper.exists(ENTITY_ADMIN, new QFilter[]{
                        new QFilter(PROP_USER, "=", pkValue)
                                .and("type", "=", "20")
                });
            }

            if (exists) {
                view.showErrorNotification(ResManager.loadKDString(
                        "该用户已经是子系统管理员，保存失败",
                        "UserAdminTagEditPlugin_2", SYSTEM_TYPE));
                return false;
            }

            // Returning false stops the click path. If the user confirms, confirmCallBack calls
            // saveUserAdminTag directly, without repeating these checks.
            if (!isAllowAdminBizOperate()) {
                view.showConfirm(ResManager.loadKDString("虚拟管理员不允许做业务，该用户会清空所有业务权限，是否继续？",
                        "UserAdminTagEditPlugin_3", SYSTEM_TYPE), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRMCALLBACK_ISCONTINUE, this));

                return false;
            }
        } catch (Exception exc) {
            logger.warn("保存用户管理员映射关系, 校验失败", exc);
            String message = exc.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                // Shows the text after the first 'Exception:' marker, e.g. 'java.lang.Exception:
                // bad input' shows ' bad input'. With no marker, or nothing after it, the whole
                // message is shown.
                if (message.contains("Exception:")) {
                    String[] split = message.split("Exception:");
                    if (split.length > 1) {
                        view.showErrorNotification(split[1]);
                        return false;
                    }
                }
            }
            view.showErrorNotification(message);
            return false;
        }

        return true;
    }

    /**
     * 判断当前管理员类型的链路是否存在
     */
    private DynamicObject checkAdminSchemeAndType(String oriUserId, String curUserId) throws Exception {
        DynamicObject curEnableScheme = AdminSchemeHelper.getCurEnableScheme();
        if (null == curEnableScheme) {
            throw new Exception(ResManager.loadKDString("当前没有启用的“权限控制策略”。",
                    "UserAdminTagEditPlugin_4", SYSTEM_TYPE));
        }

        // The level-1 group is required only in the new admin model and only when the holder
        // changes. For example, oriUserId '5' with curUserId '5' returns the scheme without
        // querying. A null oriUserId, which happens when afterBindData found no holder, never
        // equals the new id, so the lookup runs.
        if (!PermissionServiceHelper.hasEnableOldAdmin() && !Objects.equals(oriUserId, curUserId)) {
            Long schemeId = curEnableScheme.getLong("id");

            String number = (String) this.getModel().getValue("number");
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id",
                    new QFilter[]{
                            new QFilter("adminscheme", "=", schemeId),
                            new QFilter("admintype", "=", Long.parseLong(adminTags.get(number))),
                            new QFilter("level", "=", 1)
                    });

            if (null == adminGroup) {
                throw new Exception(String.format(ResManager.loadKDString("无权转让。权限控制策略：%s，没有包含所选虚拟管理员类型。",
                        "UserAdminTagEditPlugin_5", SYSTEM_TYPE), curEnableScheme.getString("name")));
            }
        }
        return curEnableScheme;
    }

    /**
     * Rolls back the whole transaction and shows the message on any exception. Caches are cleared
     * and the form closed only after the transaction ends without rollback.
     */
    private void saveUserAdminTag() {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();

        String number = (String) dataModel.getValue("number");
        DynamicObject user = (DynamicObject) dataModel.getValue(PROP_USER);
        Object pkValue = user.getPkValue();

        String selectedField = PROP_ADMINTAG + ", " + PROP_USER + ", " + PROP_TRANSFEROR + ", " + PROP_TRANSFERTIME;
        List<Object> adminTagList = new ArrayList<>(6);
        String adminTag = adminTags.get(number);
        adminTagList.add(adminTag);
        adminTagList.add(adminTag + ' ');
        QFilter filter = new QFilter(PROP_ADMINTAG, "in", adminTagList);
        try (TXHandle tx = TX.required()) {
            try {
                // Tag records are loaded ordered by id. With several matches the lowest id is kept
                // and the rest deleted; with none, a new record carrying the tag code is created.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_USERADMINTAGS, selectedField, new QFilter[]{filter}, "id");
                DynamicObject userAdminTag;
                if (dynamicObjects.length == 1) {
                    userAdminTag = dynamicObjects[0];
                } else {
                    if (dynamicObjects.length == 0) {
                        userAdminTag = BusinessDataServiceHelper.newDynamicObject(ENTITY_USERADMINTAGS);
                        userAdminTag.set(PROP_ADMINTAG, adminTags.get(number));
                    } else {
                        userAdminTag = dynamicObjects[0];
                        List<Long> delIds = new ArrayList<>(dynamicObjects.length - 1);

                        for (int i = 1; i < dynamicObjects.length; ++i) {
                            delIds.add(dynamicObjects[i].getLong("id"));
                        }

                        DeleteServiceHelper.delete(ENTITY_USERADMINTAGS, new QFilter[]{
                                new QFilter("id", "in", delIds)
                        });
                    }
                }

                // The previous holder's id, read before the user is overwritten. Each later step
                // compares it with the new user's id to decide whether a transfer is happening.
                String sourceUserID = userAdminTag.getString("user_id");

                //进行逻辑转让操作，原虚拟管理员账号随后被禁用
                userAdminTag.set(PROP_USER, pkValue);
                // Records who made the transfer and when.
                userAdminTag.set(PROP_TRANSFEROR, RequestContext.get().getCurrUserId());
                userAdminTag.set(PROP_TRANSFERTIME, TimeServiceHelper.now());

                SaveServiceHelper.save(new DynamicObject[]{userAdminTag});

                String newUserId = user.getString("id");
                // A previous holder is disabled only when its id is in virtualAdminIDs and the
                // holder actually changes. Other previous holders keep their enabled state.
                if (virtualAdminIDs.contains(Long.valueOf(sourceUserID)) && !sourceUserID.equals(newUserId)) {
                    String sql = "UPDATE T_SEC_USER SET FENABLE = '0' WHERE FID = " + sourceUserID;
                    DB.execute(DBRoute.base, sql);
                }

                //保存虚拟管理员负责人
                DynamicObject adminObj = BusinessDataServiceHelper.loadSingle(ENTITY_ADMIN, PROP_USER,
                        new QFilter[]{
                                new QFilter("admintype", "=", Long.valueOf(adminTags.get(number))),
                                new QFilter("type", "=", "10")});
                // The perm_admin record of type '10' for this admin type must exist. If it is
                // missing, this call throws and the transaction rolls back.
                adminObj.set(PROP_USER, pkValue);
                SaveServiceHelper.save(new DynamicObject[]{adminObj});

                //保存用户组-管理员
                if (!PermissionServiceHelper.hasEnableOldAdmin() && !sourceUserID.equals(newUserId)) {
                    long userId = -1;
                    // Repeats the scheme and group check inside the transaction, so the save
                    // aborts if there is no enabled scheme or no level-1 group at this point.
                    DynamicObject curEnableScheme = checkAdminSchemeAndType(sourceUserID, newUserId);
                    Long schemeId = curEnableScheme.getLong("id");
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle(
                            "perm_admingroup", "id",
                            new QFilter[]{
                                    new QFilter("adminscheme", "=", schemeId),
                                    new QFilter("admintype", "=", Long.parseLong(adminTags.get(number))),
                                    new QFilter("level", "=", 1)
                            });
                    Long adminGroupId = adminGroup.getLong("id");

                    if (StringUtils.isNotEmpty(sourceUserID)) {
                        userId = Long.parseLong(sourceUserID);
                    }
                    // A previous holder in virtualAdminIDs keeps its level-1 group membership; any
                    // other previous holder is removed from that group. An empty source id leaves
                    // userId at -1.
                    if (!virtualAdminIDs.contains(userId)) {
                        DeleteServiceHelper.delete(PERM_USERADMINGROUP, new QFilter[]{
                                new QFilter(PROP_USER, "=", userId),
                                new QFilter("usergroup", "=", adminGroupId)
                        });
                    }

                    // The new holder is added to the level-1 admin group of the enabled scheme.
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(PERM_USERADMINGROUP);
                    DynamicObject userAdminGroup = new DynamicObject(dataEntityType);
                    userAdminGroup.set(PROP_USER, pkValue);
                    userAdminGroup.set("usergroup", adminGroupId);
                    SaveServiceHelper.save(new DynamicObject[]{userAdminGroup});
                }

                if (!sourceUserID.equals(newUserId)) {
                    // 强制下线原虚拟管理账号
                    String date = DateUtils.getDate();
                    // The logout description is built from the current date text that DateUtils
                    // returns.
                    String logOutDesc = ConstantsHelper.getAdminTransferLogOutDesc(date);
                    SessionComService service = new SessionComServiceImpl();
                    service.removeSessionByUserId(Lists.newArrayList(sourceUserID), logOutDesc, false);
                }
                // Saves the form's own entity through the standard perm_admintype save operation,
                // inside the same transaction.
                OperationServiceHelper.executeOperate("save", "perm_admintype", new DynamicObject[]{this.getModel().getDataEntity()}, null);
                // The flag turns this checkPhoneEmail call into a write-back. The finally block
                // resets it, so later validation calls stay read-only even if the write fails.
                this.writeBackPhoneEmail = true;
                try {
                    this.checkPhoneEmail(pkValue, (String) dataModel.getValue(PROP_PHONE), (String) dataModel.getValue(PROP_EMAIL));
                } finally {
                    this.writeBackPhoneEmail = false;
                }
            } catch (Exception exc) {
                tx.markRollback();
                logger.warn("保存用户管理员映射关系失败", exc);
                view.showErrorNotification(exc.getMessage());
                return;
            }
        }

        // Reached only when no exception occurred, because the failure path returns inside the
        // try.
        PermissionServiceHelper.clearAllCache();
        dataModel.setDataChanged(false);
        // The notice goes to the parent view because this form closes right after. The parent's
        // billlistap list is refreshed to show the new holder.
        view.getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserAdminTagEditPlugin_7", SYSTEM_TYPE), 3000);
        BillList billList = view.getParentView().getControl("billlistap");
        billList.refresh();
        view.sendFormAction(view.getParentView());
        view.close();
    }

    /**
     * 校验手机和邮箱，虚拟管理员账号的改动同步写回用户
     */
    private void checkPhoneEmail(Object pkValue, String propPhone, String propEmail) throws Exception {
        if (StringUtils.isEmpty(propPhone) && StringUtils.isEmpty(propEmail)) {
            throw new Exception(ResManager.loadKDString("“手机”和“邮箱”不能同时为空，请至少输入一项。",
                    "UserAdminTagEditPlugin_8", SYSTEM_TYPE));
        }

        // Only the phone format is validated; phone uniqueness is not checked. The email, by
        // contrast, must not belong to another user.
        if (StringUtils.isNotEmpty(propPhone)) {
            PhoneI18nValidator phoneNewValidator = new PhoneI18nValidator(propPhone, true);
            String err = phoneNewValidator.getErrorMsg();
            if (StringUtils.isNotEmpty(err)) {
                throw new Exception(err);
            }
        }

        // Excluding the user's own id lets a user keep its current email.
        QFilter userNotEqualsFilter = new QFilter("id", "!=", pkValue);

        if (StringUtils.isNotEmpty(propEmail)) {
            QFilter emailFilter = new QFilter(PROP_EMAIL, "=", propEmail);
            QFilter[] filters = new QFilter[]{userNotEqualsFilter, emailFilter};

            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id", filters);
            if (null != dyn) {
                throw new Exception(ResManager.loadKDString("“邮箱”已存在，请修改。",
                        "UserAdminTagEditPlugin_10", SYSTEM_TYPE));
            }
        }

        // Phone and email are written back only during the save and only for the ids in the set.
        // The check matches only when pkValue is a Long equal to one of them.
        if (!writeBackPhoneEmail || !virtualAdminIDs.contains(pkValue)) {
            return;
        }

        // The originals come from afterBindData, and only fields that differ from them are
        // written. For example, an unchanged phone with a changed email writes only the email.
        String oriphone = this.getPageCache().get("oriphone");
        String oriemail = this.getPageCache().get("oriemail");
        Map<String, Object> phoneDataMap = new HashMap<>(2);
        Map<String, Object> emailDataMap = new HashMap<>(2);
        if (!propPhone.equals(oriphone)) {
            phoneDataMap.put("phone", propPhone);
        }
        if (!propEmail.equals(oriemail)) {
            emailDataMap.put("email", propEmail);
        }
        if (CollectionUtils.isEmpty(phoneDataMap) && CollectionUtils.isEmpty(emailDataMap)) {
            return;
        }
        try {
            if (!CollectionUtils.isEmpty(phoneDataMap)) {
                // The phone is written straight to t_sec_user through SQL. The email goes through
                // UserServiceHelper.update, and the per-user success flag is checked afterwards.
                DB.execute(DBRoute.basedata, "update t_sec_user set fphone = ? where fid = ?",
                        new Object[]{propPhone, pkValue});
            }
            if (!CollectionUtils.isEmpty(emailDataMap)) {
                UserParam user = new UserParam();
                List<UserParam> paramList = new ArrayList<>();
                user.setId((Long) pkValue);
                user.setDataMap(emailDataMap);
                paramList.add(user);
                UserServiceHelper.update(paramList);
                if (!user.isSuccess()) {
                    String msg = user.getMsg();
                    throw new Exception(msg);
                }
            }
        } catch (Exception e) {
            // Every failure here, including a rejected email update, is wrapped in a new
            // Exception. Its message becomes the cause's toString, e.g. 'java.lang.Exception:
            // <msg>', and saveUserAdminTag shows that text.
            throw new Exception(e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();

        if (PROP_USER.equals(propName)) {
            String sql = "";
            // In the new admin model, the excluded ids are members of any admin group whose scheme
            // is enabled, plus every tag holder. In the old model, they are perm_admin users plus
            // every tag holder. The current holder is therefore excluded too.
            if (!PermissionServiceHelper.hasEnableOldAdmin()) {
                sql = "SELECT DISTINCT a.fuserid FROM t_perm_useradmingroup a INNER JOIN " +
                        "t_perm_admingroup p ON a.fadmingroupid  = p.fid INNER JOIN " +
                        "t_perm_adminscheme pa ON pa.fid = p.fadminscheme WHERE pa.fenable = '1' " +
                        "UNION SELECT FUSERID FROM T_PERM_USERADMINTAG";
            } else {
                sql = "SELECT FUSERID FROM T_PERM_ADMIN UNION SELECT FUSERID FROM T_PERM_USERADMINTAG ";
            }
            List<Long> adminUserIDs = DB.query(DBRoute.permission, sql, new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws SQLException {
                    List<Long> users = new ArrayList<>(rs.getRow());

                    try {
                        while (rs.next()) {
                            Long userID = rs.getLong("FUSERID");
                            users.add(userID);
                        }
                        return users;
                    } catch (SQLException e) {
                        // An SQL error while reading rows is rethrown as a KDException carrying
                        // the SQL error code.
                        throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                    }
                }
            });
            // The picker then shows only users with usertype '1' whose id is not in that list.
            QFilter userFilter = new QFilter("id", "not in", adminUserIDs).and("usertype", "=", "1");
            evt.getCustomQFilters().add(userFilter);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();

        // Any other callback id or answer leaves the form open and unsaved.
        if (CONFIRMCALLBACK_ISCONTINUE.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxResult)) {
            this.saveUserAdminTag();
        }
    }

    /**
     * Reads isallowbizoperate from the enabled admin scheme. With no enabled scheme the result is
     * false, which makes saveUserAdminTagValidate ask for confirmation.
     */
    public boolean isAllowAdminBizOperate() {
        boolean result = false;
        DynamicObject enableScheme = BusinessDataServiceHelper
                .loadSingle(ENTITY_ADMINSCHEME, PROP_ISALLOWBIZOPERATE,
                        new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        if (enableScheme != null) {
            result = enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
        }
        return result;
    }

    @Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// After the shared pre-open check from the implemented interface, the form is cancelled
		// with a message unless PermCommonUtil.isCosmicUser accepts the current user id.
		preOpenPermForm(e);

		Long userId = Long.valueOf(RequestContext.get().getUserId());

		if (!PermCommonUtil.isCosmicUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能",
					"UserAdminTagEditPlugin_11", SYSTEM_TYPE));
			return;
		}
	}
}
