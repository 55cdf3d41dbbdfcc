/*
 * Backs the edit form for a business-partner user: it filters the partner and org selectors,
 * copies phone, email, name and full name from a linked user, and, when no user is linked, looks
 * up an enabled user by the phone or email just typed. Each lookup stores a pass or fail flag in
 * the page cache, and beforeDoOperation reads it to cancel the next operation once. A save that
 * would give a partner a second admin is cancelled and replaced by a confirm dialog. If the user
 * answers Yes, confirmCallBack reruns the save with a marker option and then clears the admin flag
 * on the partner's other users. During import, type numbers are turned into type ids through a map
 * that initImportData builds.
 */
package kd.bos.permission.formplugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.HZPinyin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BizPartnerUserEditPagePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BizPartnerUserEditPagePlugin.class);
    public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    public static final String PROP_BIZPARTNER = "bizpartner";
    public static final String PROP_ID = "id";
    public static final String PROP_ISADMIN = "isadmin";

    //商务伙伴用户手机号
    public static final String PROP_PHONE ="phone";

    //商务伙伴用户邮箱
    public static final String PROP_EMAIL = "email";

    //商务伙伴用户名称
    public static final String PROP_USER_NAME = "username";

    //商务伙伴用户全称
    public static final String  PROP_USER_FULL_NAME= "userfullname";

    private static final String NUMBER = "number";
    private static final String ID = "id";

    private static final String NAME = "name";
    /**
     * Maps a user-type number to its id as text. initImportData builds it once per plugin instance
     * from enabled bos_usertype rows, and afterImportData reads it, so it stays null until an
     * import starts.
     */
    private Map<String,String> userTypeNumberToId;

    public static final String OP_SAVE = "save";
    // 保存操作类名
    public static final String OPERATE_SAVE = "kd.bos.entity.operate.Save";
    //商务伙伴id和是否为管理员组合字段的缓存key
    public static final String PGCACHE_BIZ_PARTNER_ISADMIN = "bizPartnerId_isAdmin";

    //用户
    public static final String USER = "user";

    //用户类型
    public static final String USER_TYPE = "usertype";

    //类型
    public static final String TYPE = "type";

    //用户类型实体
    private static final String ENTRY_USER_TYPE = "bos_usertype";
    //用户类型id管理员
    private static final String  USER_TYPE_ID_ADMIN = "7";

    /**
     * Page-cache key holding "true" or "false" for whether the last phone or email lookup ended
     * with an acceptable user or none at all. beforeDoOperation cancels once on "false" and then
     * resets the key to empty.
     */
    private static final String USER_TYPE_VALIDATE_PASS ="user_type_validate_pass";
    /**
     * Serves both as a page-cache key, set to "1" by afterBindData for an admin record, and as the
     * operate-option variable name that sends "1" or "0" to the save.
     */
    private static final String KEY_OPERATE_OPTION_OR_CACHE = "isAdmin";


    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnsave"});

        //商务伙伴F7过滤
        BasedataEdit bizPartnerEdit = this.getControl(PROP_BIZPARTNER);
        if (bizPartnerEdit != null) {
            // The user is read each time the selector opens, not at registration, so the filter
            // follows the user field's current value.
            bizPartnerEdit.addBeforeF7SelectListener(evt -> {
                DynamicObject userObj = (DynamicObject) getModel().getValue(USER);
                //用户类型分类为1时，只加载internal_company不为0的商务伙伴
                if (UserUtils.checkUserTypeCategory(userObj, "1")) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                    QFilter internalFilter = new QFilter("internal_company", "!=", 0L);
                    filters.add(internalFilter);
                }
            });
        }
        BasedataEdit orgEdit = this.getControl("org");
        if (orgEdit != null) {
            // The current user id is captured once here and reused by every later opening of the
            // org selector.
            Long userId = RequestContext.get().getCurrUserId();
            orgEdit.addBeforeF7SelectListener(evt -> {
                // Admin-charged orgs are fetched anew on each opening. When the result grants all
                // orgs, no filter is added and the full list shows.
                HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
                if (!result.hasAllOrgPerm()) {
                    List<Long> orgIds = result.getHasPermOrgs();
                    // An empty permitted-org list leaves nothing to choose, so the selector is not opened.
                    if (CollectionUtils.isEmpty(orgIds)) {
                        evt.setCancel(true);
                        return;
                    }
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
                }
            });
        }
    }
    /**
     * Builds the type combo from visible category-2 user types ordered by number. If the query
     * returns nothing, both the combo items and the field value stay as they were.
     */
    private void initUserTypeMulCombo() {
        QFilter categoryFilter = new QFilter("category", "=", "2");
        QFilter visibleFilter = new QFilter("isvisible", "=", true);
        DynamicObjectCollection typeList = QueryServiceHelper.query(ENTRY_USER_TYPE,
                "id,name,enable", new QFilter[] {categoryFilter, visibleFilter}, "number");
        if (typeList == null || typeList.isEmpty()) {
            return;
        }
        ComboEdit userTypeField = this.getControl(TYPE);
        List<ComboItem> propertyItems =  new ArrayList<>(typeList.size());
        for (DynamicObject obj : typeList) {
            // Each item's value is the type id as text. A disabled type still gets an item but is
            // hidden, so a record already holding that id can show its caption.
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(obj.getString(ID));
            comboItem.setCaption(new LocaleString(obj.getString(NAME)));
            comboItem.setItemVisible(obj.getBoolean("enable"));
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
        // Defaults the type field to 3 once the items are set. afterBindData then overwrites it
        // with the bound userType when a user is linked.
        this.getModel().setValue(TYPE, 3);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // 来源于商务伙伴新增用户时，自动带入商务伙伴到界面
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            return;
        }
        // The parent form's page cache is the source. With no parent, or with an empty entry, the
        // partner field stays blank.
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String bizPartner = pageCache.get("bizPartner");
        // 获取不到商务伙伴信息时，直接返回
        if(StringUtils.isEmpty(bizPartner)){
            return;
        }
        // The cached value must be a numeric id, because Long.valueOf throws NumberFormatException
        // otherwise.
        Long bizPartnerId = Long.valueOf(bizPartner);
        this.getModel().setValue(PROP_BIZPARTNER,bizPartnerId);

        // After the partner is set, usertype is reset to 3 and the user is cleared, so a new
        // record starts with no linked user.
        this.setBizPartnerBySupplier();
    }

    @Override
    public void afterBindData(EventObject e) {
        // The "first" cache entry makes the combo build and field copy run once per page, so a
        // later rebind does not overwrite phone, email or names the user has edited.
        if (this.getPageCache().get("first") == null) {
            this.setTypeComboEdit();
            DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
            if(user != null){
                // Copies fields from the linked user: its name goes into username, and its
                // username goes into userfullname.
                this.getModel().setValue(PROP_PHONE, user.get(PROP_PHONE));
                this.getModel().setValue(PROP_USER_NAME,user.get(NAME));
                this.getModel().setValue(PROP_EMAIL,user.get(PROP_EMAIL));
                this.getModel().setValue(PROP_USER_FULL_NAME,user.get("username"));
                this.getModel().setValue(TYPE, getModel().getValue("userType"));
            }
            this.getPageCache().put("first","isFirst");;
        }
        // Runs after the copies so that values set by the plugin do not count as user changes.
        this.getModel().setDataChanged(false);
        // 如果是管理员，缓存
        boolean isAdmin = (Boolean) this.getModel().getValue(PROP_ISADMIN);
        if (isAdmin) {
            this.getPageCache().put(KEY_OPERATE_OPTION_OR_CACHE, "1");
        }
    }

    /**
     * Fires for every field change, so each branch filters by property name. With a linked user,
     * only phone or email edits are checked. Without one, a username edit fills the full name, and
     * phone or email edits look up a user to link.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //存在user，判断是修改还是新增
        DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
        // With a user already linked, the lookup result is ignored. The call matters only for its
        // side effects: the pass flag in the page cache and, for an admin user, clearing the user
        // and the edited field.
        if (null != user) {
            // 新增时，用户名和用户全称不可编辑
            if (!getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                // getFromDatabase is false for a record not yet loaded from storage, which is how
                // a new record is told apart from an edit.
                getView().setEnable(Boolean.FALSE, new String[] {PROP_USER_FULL_NAME,PROP_USER_NAME});
            }
            //校验修改后的手机号或邮箱
            this.getUserByPhoneOrEmail(e,user);
        } else {//不存在user，通过邮箱或手机找到对应用户
            String name = getModel().getValue(PROP_USER_NAME).toString();
            if (StringUtils.isNotEmpty(name) && PROP_USER_NAME.equals(e.getProperty().getName())) {
                try {
                    // The full name is built from the name's full pinyin with no separator.
                    // UserOperationUtils.getUserNameByFullPinyin turns that pinyin into the value
                    // placed in userfullname.
                    String fullPinyin = HZPinyin.getFullSpell(name, "");
                    String userFullName = UserOperationUtils.getUserNameByFullPinyin(0L, fullPinyin, null);
                    this.getModel().setValue(PROP_USER_FULL_NAME, userFullName);
                } catch (UnsupportedEncodingException ex) {
                    logger.error("生成用户名失败。",ex);
                }
            } else {
                this.setValue(e);
            }
        }
    }

    /**
     * Links the user found by phone or email and copies its email, phone, name and username into
     * the form. When no acceptable user is found, the form is left unchanged.
     */
    private void setValue(PropertyChangedArgs e) {
        DynamicObject newUser = this.getUserByPhoneOrEmail(e,null);
        if(newUser == null){
            return;
        }
        getModel().setValue(USER, newUser.getPkValue());
        getModel().setValue(PROP_EMAIL, newUser.get(PROP_EMAIL));
        getModel().setValue(PROP_PHONE, newUser.get(PROP_PHONE));
        getModel().setValue(PROP_USER_NAME, newUser.get(NAME));
        getModel().setValue(PROP_USER_FULL_NAME, newUser.get("username"));
    }

    /**
     * @Param e
     * @return DynamicObject
     * <p>
     * 根据邮箱或手机号获取用户
     */
    private DynamicObject getUserByPhoneOrEmail(PropertyChangedArgs e,DynamicObject user) {
        String propertyName = e.getProperty().getName();
        //只处理手机或邮箱的变更
        if (!PROP_PHONE.equals(propertyName) && !PROP_EMAIL.equals(propertyName)) {
            return null;
        }
        // Both values are read whichever field changed, because the blank check below needs both.
        // The query itself uses only the changed one.
        Object phone = this.getModel().getValue(PROP_PHONE);
        Object email = this.getModel().getValue(PROP_EMAIL);

        //如果phone和email都为空，直接返回
        if (StringUtils.isBlank(phone.toString()) && StringUtils.isBlank(email.toString())) {
            return null;
        }

        if(user != null) {
            //如果phone或email没变直接返回
            boolean samePhoneValue = PROP_PHONE.equals(propertyName) && phone.toString().equals(user.getString(PROP_PHONE));
            boolean sameEmailValue = PROP_EMAIL.equals(propertyName) && email.toString().equals(user.getString(PROP_EMAIL));
            if (samePhoneValue || sameEmailValue) {
                return null;
            }
        }
        // 手机或邮箱不能为空
        boolean isClearPhoneOrEmail = (StringUtils.isEmpty(phone.toString()) && PROP_PHONE.equals(propertyName))
                || (StringUtils.isEmpty(email.toString()) && PROP_EMAIL.equals(propertyName));
        if (isClearPhoneOrEmail) {
            return null;
        }

        // Only the changed field becomes the filter. The checks above ensure it is phone or email
        // and non-empty, so the filter is always set here. It is combined with enable = "1" to
        // load matching bos_user rows.
        QFilter filter = null;
        if (StringUtils.isNotEmpty(phone.toString()) && PROP_PHONE.equals(propertyName)) {
            filter = new QFilter(PROP_PHONE, "=", phone);
        } else if(StringUtils.isNotEmpty(email.toString()) && PROP_EMAIL.equals(propertyName)) {
            filter = new QFilter(PROP_EMAIL, "=", email);
        }
        // 只查询启用的用户
        QFilter enableQfilter = new QFilter("enable", "=", "1");
        // 获取对应的用户，优化获取用户
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user",
                "usertype,usertypes,email,phone,username,enable", new QFilter[]{filter, enableQfilter});
        DynamicObject userObj = null;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
                // validateUserType结合userTpyes,bosuser.usertype校验用户类型是否符合
            List<Long> userTypes = UserUtils.getUserTypeByCategory("2");
            // The accepted type ids are the category-2 types plus id 1.
            userTypes.add(Long.valueOf("1"));
            // A user qualifies with a blank usertype, or with any comma-separated type id that is
            // in the accepted list. For example, "3,5" qualifies when 5 is accepted. Blank pieces
            // are skipped, and each piece is trimmed before parsing.
            for(DynamicObject obj : dynamicObjects) {
                String userType = obj.getString("usertype");
                if(StringUtils.isBlank(userType)){
                    userObj = obj;
                    break;
                }
                String[] userTypeIds = userType.split(",");
                for(String userTypeId : userTypeIds){
                    if(StringUtils.isBlank(userTypeId) || !userTypes.contains(Long.parseLong(userTypeId.trim()))){
                        continue;
                    }
                    userObj = obj;
                    break;
                }
            }
        }
        // Finding no qualifying user counts as a pass, so saving stays allowed with the typed
        // value and no linked user. A user that is found still goes through verifyUserInfo, which
        // may return null.
        if (userObj == null) {
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS,Boolean.TRUE.toString());
            return null;
        }
        //校验该用户是否符合要求
        userObj = verifyUserInfo(userObj, phone.toString(), email.toString(),propertyName);
        return userObj;
    }
    /**
     * Rejects a user whose usertype list holds the admin type id: it clears the user and the
     * edited field, shows a tip and stores false in the pass flag. Otherwise it stores true and
     * returns the user unchanged.
     */
    private DynamicObject verifyUserInfo(DynamicObject user, String phone, String email,String propertyName) {
        // Commas are added at both ends and spaces removed so that "7" matches only as a whole id.
        // " 7,3" matches, "17" does not, and a null usertype becomes "null" and passes.
        String userType = user.getString("usertype");
        // A usertype list containing "7", such as "3,7", is rejected.
        if(("," + String.valueOf(userType).replace(" ", "") + ",").contains("," + USER_TYPE_ID_ADMIN + ",")){
            clearUserValue(propertyName);
            // The tip wording depends on the values passed in. A non-empty phone gives the admin
            // message even when the email was the field edited.
            if(StringUtils.isNotEmpty(phone)){
                this.getView().showTipNotification(ResManager.loadKDString("管理员不可添加为商务伙伴用户。",
                        "BizPartnerUserEditPagePlugin_0",SYSTEM_TYPE),2000);
            }else if(StringUtils.isNotEmpty(email)){
                this.getView().showTipNotification(ResManager.loadKDString("该邮箱属于管理员邮箱。",
                        "BizPartnerUserEditPagePlugin_1",SYSTEM_TYPE),2000);
            }
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS,Boolean.FALSE.toString());
            user = null;
        }else{
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS,Boolean.TRUE.toString());
        }
        return user;
    }

    /**
     * Any property other than phone is treated as email. That holds because the only caller
     * reaches here only after a phone or email change.
     */
    private void clearUserValue(String propertyName) {
        this.getModel().setValue(USER,null);
        if(PROP_PHONE.equals(propertyName)){
            this.getModel().setValue(PROP_PHONE,null);
        }else{
            this.getModel().setValue(PROP_EMAIL,null);
        }
    }

    /**
     * 初始化类型下拉框。
     *
     */
    private void setTypeComboEdit() {
        initUserTypeMulCombo();
    }
    /**
     * <p>
     * 设置用户类型并清空用户
     */
    private void setBizPartnerBySupplier() {
        // usertype here is a separate field from type, which initUserTypeMulCombo also defaults to
        // 3.
        this.getModel().setValue("usertype",3);
        this.getModel().setValue("user",null);
    }


    /***
     * <p> 保存结束后操作 </p>
     * @param afterOperationArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterOperationArgs) {
        super.afterDoOperation(afterOperationArgs);
        String operateKey = afterOperationArgs.getOperateKey();
        // 保存刷新商务伙伴用户列表
        if (operateKey.equals(OP_SAVE)) {
            // Only the plain save key refreshes the parent's billlistap list. A missing parent or
            // list is skipped without error.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                BillList billList = parentView.getControl("billlistap");
                if (billList != null) {
                    billList.refresh();
                }
            }
        }
    }

    /***
     * <p> 设置其他商务伙伴用户不为管理员 </p>
     * @param bizPartnerUserId
     */
    private void setNotAdmin(Object bizPartnerUserId) {
        // Reads the "partnerId_isAdmin" string cached by beforeDoOperation; for example,
        // "1001_true" yields partner 1001 and flag true. Nothing happens if the entry is gone or
        // the flag is false.
        String bizPartnerIdIsAdmin = this.getPageCache().get(PGCACHE_BIZ_PARTNER_ISADMIN);
        if (StringUtils.isBlank(bizPartnerIdIsAdmin)) {
            return;
        }
        String[] arrStr = bizPartnerIdIsAdmin.split("_");

        // 使用当前编辑的商务伙伴id
        Long bizPartnerIdId = Long.parseLong(arrStr[0]);
        //未设置为管理员，则返回
        if(!Boolean.parseBoolean(arrStr[1])){
            return;
        }
        // 根据条件，直接查询到需要设置的bos_bizpartneruser列表， 仅是本次设置管理员的商务伙伴用户可能存在需要设置为非管理员的用户
        // id!=当前保存的这个用户， isadmin=1, bizpartner=当前商务伙伴, 排除自己，其他开启管理员状态的都要关掉
        QFilter filter = new QFilter(PROP_BIZPARTNER, "=", bizPartnerIdId);
        // Excluding the saved user's own id leaves it as the partner's only admin after the loop.
        // Each other admin is switched off and updated one row at a time.
        filter.and(ID, "<>",Long.parseLong(bizPartnerUserId.toString()));
        filter.and(PROP_ISADMIN, "=", true);
        ORM orm = ORM.create();
        // 查询出id!=当前保存的这个用户， isadmin=true, bizpartner=当前商务伙伴的商务伙伴用户
        DynamicObjectCollection doc = orm.query(ENTITY_BIZPARTNERUSER, filter.toArray());
        if (CollectionUtils.isEmpty(doc)) {
            return;
        }

        for (DynamicObject dynamicObject : doc) {
            dynamicObject.set(PROP_ISADMIN,false);
            SaveServiceHelper.update(dynamicObject);
        }
        return;
    }

  @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeOperationArgs) {
        // The operation's option carries variables between the confirm dialog's re-save and this
        // check.
        FormOperate operate = (FormOperate) beforeOperationArgs.getSource();
        OperateOption operateOption = operate.getOption();
        // The re-save started by confirmCallBack carries bizPartnerUserSaveConfirmed. Removing it
        // here skips every check below, including the admin prompt that would otherwise cancel
        // that save again.
        if(operateOption != null && operateOption.removeVariable("bizPartnerUserSaveConfirmed")){
            return;
        }
        super.beforeDoOperation(beforeOperationArgs);
        // A false flag from the last lookup cancels this one operation, whatever it is, and resets
        // the flag to empty. A second attempt then goes ahead unless another lookup fails.
        String userTypeValidatePass = this.getView().getPageCache().get(USER_TYPE_VALIDATE_PASS);
        if(!StringUtils.isEmpty(userTypeValidatePass) && !Boolean.parseBoolean(userTypeValidatePass)){
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS,"");
            beforeOperationArgs.setCancel(true);
            return;
        }
        // Save is recognised by the operation's class name, not its key. Without a partner, no
        // admin check or option is applied.
        String source = beforeOperationArgs.getSource().getClass().getName();
        // 保存
        if (OPERATE_SAVE.equals(source)) {
            Boolean isAdmin = (Boolean) this.getModel().getValue(PROP_ISADMIN);
            DynamicObject bizPartner = (DynamicObject) this.getModel().getValue(PROP_BIZPARTNER);
            if(bizPartner == null){
                return;
            }
            Long bizPartnerId = (Long) bizPartner.get(ID);
            if (Boolean.TRUE.equals(isAdmin)) {
                // A pkValue of 0 marks an unsaved record, so any existing admin of the partner
                // counts. For a saved record, its own row is excluded, so re-saving the current
                // admin raises no prompt.
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                boolean setOtherNotAdmin = false;
                // 新建，查询是否存在其他管理员
                if (Long.parseLong(pkValue.toString()) == 0) {
                    setOtherNotAdmin  = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER, new QFilter[] {new QFilter(PROP_BIZPARTNER, "=", bizPartnerId),
                            new QFilter(PROP_ISADMIN, "=", Boolean.TRUE)});
                } else {
                    // 修改，查询是否存在其他管理员
                    setOtherNotAdmin = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER, new QFilter[] {new QFilter(PROP_BIZPARTNER, "=", bizPartnerId),
                            new QFilter(ID, "<>", Long.parseLong(pkValue.toString())), new QFilter(PROP_ISADMIN, "=", Boolean.TRUE)});
                }
                if (setOtherNotAdmin) {
                    // 已存在其他管理员，确认是否替换
                    this.getPageCache().put(PGCACHE_BIZ_PARTNER_ISADMIN, bizPartnerId + "_" + isAdmin);
                    this.getView().showConfirm(ResManager.loadKDString("此商务伙伴已存在管理员，是否要替换。",
                                                                       "BizPartnerUserEditPagePlugin_2",SYSTEM_TYPE),
                                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setNotAdminConfirm", this));
                    beforeOperationArgs.setCancel(true);
                    return;
                }
            }
            // Sends "1" when afterBindData saw the record as an admin, otherwise "0". This
            // reflects the cached state, not the checkbox at save time.
            String isAdminCache = this.getPageCache().get(KEY_OPERATE_OPTION_OR_CACHE);
            if (StringUtils.isNotEmpty(isAdminCache)) {
                operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "1");
            } else {
                operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "0");
            }
        }
    }

    /**
     * A Yes result reruns save with isAdmin "1" and the confirmed marker, so beforeDoOperation
     * lets it through. On success, the first saved id drives setNotAdmin, the change flag is
     * cleared, the parent list is refreshed and the form closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent closeEvent) {
        String callBackId = closeEvent.getCallBackId();
        if (callBackId.equals("setNotAdminConfirm") && closeEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "1");
            option.setVariableValue("bizPartnerUserSaveConfirmed", "1");
            OperationResult executeOperate= this.getView().invokeOperation(OP_SAVE,option);
            List<Object> successPkIds = executeOperate.getSuccessPkIds();
            if(successPkIds != null && !successPkIds.isEmpty()){
                // 保存成功
                setNotAdmin(successPkIds.get(0));
                this.getModel().setDataChanged(false);
                IFormView parentView = this.getView().getParentView();
                BillList billList = parentView == null ? null : parentView.getControl("billlistap");
                if (billList != null) {
                    billList.refresh();
                }
                this.getView().close();
            }else{
                // The error shown is the first one found in this order: the first validation
                // error's message; the result's own message if reading that throws; the first
                // error info; and finally a fixed "save failed" text.
                String errorMessage;
                try{
                    errorMessage = executeOperate.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage();
                }catch(Exception e){
                    logger.error("获取校验结果异常",e);
                    errorMessage = executeOperate.getMessage();
                }
                if(StringUtils.isBlank(errorMessage)){
                    List<OperateErrorInfo> allErrorInfo = executeOperate.getAllErrorInfo();
                    if(!CollectionUtils.isEmpty(allErrorInfo)){
                        errorMessage = allErrorInfo.get(0).getMessage();
                    }
                    if(StringUtils.isBlank(errorMessage)){
                        errorMessage = ResManager.loadKDString("保存失败。",
                                "BizPartnerUserEditPagePlugin_3",SYSTEM_TYPE);
                    }
                }
                this.getView().showErrorNotification(errorMessage);
            }
        }
        // The cached partner and admin pair is dropped for every callback result, so a Cancel or a
        // later prompt never reuses a stale value.
        this.getPageCache().remove(PGCACHE_BIZ_PARTNER_ISADMIN);
    }

    /**
     * Builds the number-to-id map once, from enabled user types loaded through the cache, turning
     * each map key into the id text. With no enabled types, the map stays null and afterImportData
     * leaves types as imported.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        if(userTypeNumberToId == null){
            Map<Object,DynamicObject> userTypes = BusinessDataServiceHelper.loadFromCache(ENTRY_USER_TYPE, NUMBER, new QFilter[]{new QFilter("enable","=","1")});
            if(userTypes.isEmpty()){
                return;
            }
            userTypeNumberToId = new HashMap<>(userTypes.size());
            for (Map.Entry<Object, DynamicObject> entry : userTypes.entrySet()) {
                DynamicObject userType = entry.getValue();
                userTypeNumberToId.put(userType.getString(NUMBER), entry.getKey().toString());
            }
        }

    }

    /**
     * The imported type field holds comma-separated type numbers, such as "01,02". Each number is
     * mapped to its id and the field is rewritten as ids, such as "3,5".
     */
    @Override
    public void afterImportData(ImportDataEventArgs e){
        super.afterImportData(e);
        Object userType = this.getModel().getValue(TYPE);
        if(ObjectUtils.isEmpty(userType) || userTypeNumberToId == null || userTypeNumberToId.isEmpty()){
            return;
        }
        String[] types = userType.toString().split(",");
        StringJoiner validateType = new StringJoiner(",");
        for(String type : types){
            if(StringUtils.isEmpty(type)){
                continue;
            }
            String typeId = userTypeNumberToId.get(type);
            // A single unknown number cancels the row with a message and leaves the field
            // unconverted. Empty pieces, as in "01,,02", are skipped.
            if(typeId == null){
                e.addCancelMessage(0,0, ResManager.loadKDString("“类型” 不正确，请查询人员类型列表，填写正确的编码。",
                        "BizPartnerUserEditPagePlugin_4",SYSTEM_TYPE));
                e.setCancel(true);
                return;
            }
            validateType.add(typeId);
        }
        // Only known ids reach the joiner, so the field receives ids in their imported order with
        // empty pieces dropped.
        this.getModel().setValue(TYPE, validateType.toString());
    }

}
