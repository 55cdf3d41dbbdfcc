/*
 * Maintains a card page listing full-function users, one entry row per record of the
 * perm_superuser entity. loadSuperUserCard fills the grid and stores the matching perm_superuser
 * ids in the page cache under "ids", in the same order as the rows. afterDeleteRow depends on that
 * positional match to delete the right records. Adding opens the perm_superuser form modally, and
 * its close callback reloads the grid with the filter that search last stored in the page cache.
 * beforeClick gates deleting and click gates adding, each through permission checks, and
 * preOpenForm can refuse to open the page at all.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 全功能用户列表
 *
 */
public class SuperUserCardPlugin extends AbstractBillPlugIn implements ClickListener, SearchEnterListener {
    /**
     * Page cache key for the last search filter, serialized; it is null when the search text was
     * empty, so closedCallBack reloads the full list.
     */
    public static final String SUPER_CARD_SEARCH_FILTER = "superCardSearchFilter";
    // 分录标识
    private static final String PROP_ENTRYENTITY = "entryentity";

    /**
     * Entity holding one record per full-function user; its "user" field references the user whose
     * name, number and picture fill the grid.
     */
    private static final String PERM_SUPERUSER_ENTITY = "perm_superuser";

    // bos-permission-formplugin
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    // 全功能用户列表界面标识
    private static final String FORM_SUPERUSERCARD = "perm_superusercard";

    private static final Log logger = LogFactory.getLog(SuperUserCardPlugin.class);

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        // del_superuser is handled only in beforeClick, while btn_new and usercard_add are handled
        // in click.
        this.addClickListeners(new String[]{"del_superuser","btn_new","usercard_add"});

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Pressing Enter in the "searchap" box calls search().
        Search s = this.getControl("searchap");
        s.addEnterListener(this);
    }

    /**
     * 后操作事件
     *
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the deleteentry operation gets the success notice and a full CacheMrg clear, so
        // permission changes are not served from stale cache.
        if (afterDoOperationEventArgs.getOperateKey().equals("deleteentry")) {
            this.getView().showSuccessNotification(ResManager.loadKDString("“全功能用户”删除成功。", "SuperUserCardPlugin_0",
                    SYSTEM_TYPE));
            CacheMrg.clearAllCache();
        }
    }

    /**
     * feature:新建后事件，加载全功能用户
     * 加载表单后事件，加载全功能用户
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Null filters load every perm_superuser record.
        loadSuperUserCard(null);
    }

    //加载全功能用户到列表
    private void loadSuperUserCard(QFilter[] filters) {
        IDataModel model = this.getModel();
        // Existing rows are removed first, so a reload after a search or an add replaces the grid
        // instead of appending to it.
        model.deleteEntryData(PROP_ENTRYENTITY);
        // Only the "user" field is requested; a null filter array means no restriction.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(PERM_SUPERUSER_ENTITY, "user", filters);
        List<String> ids = new ArrayList<>(8);
            if (null != dynamicObjects && 0 != dynamicObjects.length) {
                // Sorts ascending by the user's simple pinyin, with an empty pinyin replaced by a
                // single space, which sorts before letters; for example "zs", "", "ls" become "",
                // "ls", "zs".
                List<DynamicObject> collect = Arrays.stream(dynamicObjects).sorted(Comparator.comparing(x -> StringUtils.isEmpty(x.getString("user.simplepinyin")) ? " " : x.getString("user.simplepinyin"))).collect(Collectors.toList());
                // Rows are added in one batch between beginInit and endInit, and then the entry
                // control is refreshed explicitly.
                this.getModel().beginInit();
                TableValueSetter vs = new TableValueSetter(new String[]{"useravatarfield", "userfield", "userfnumber"});
                for (DynamicObject superUser : collect) {
                    DynamicObject user = superUser.getDynamicObject("user");
                    // A record with no user reference gets neither a row nor an id, so list
                    // position i still matches grid row i.
                    if (null == user) {
                        continue;
                    }
                    ids.add(superUser.getString("id"));
                    vs.addRow(new Object[]{user.get("picturefield"), user.get("name"), user.get("number")});
                }
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(PROP_ENTRYENTITY, vs);
                this.getModel().endInit();
                this.getView().updateView(PROP_ENTRYENTITY);
                // The ids are saved as JSON in the same order as the rows; afterDeleteRow reads
                // them back by row index.
                this.getPageCache().putBigObject("ids", SerializationUtils.toJsonString(ids));
            } else {
                // With no records, an empty JSON list is stored under "ids" through put rather
                // than putBigObject.
                getPageCache().put("ids", SerializationUtils.toJsonString(ids));
            }
        }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        long curUserId = RequestContext.get().getCurrUserId();
        // Both add buttons open the same new-record form after the same permission test.
        if ("btn_new".equalsIgnoreCase(key) || "usercard_add".equalsIgnoreCase(key)) {
            // The check is made against the card form for the current user; adding is allowed if
            // either this check or the admin check below passes.
            boolean hasPermission = PermissionServiceHelper.checkPermission(curUserId, "0XWTKVOQW+ML",
                    FORM_SUPERUSERCARD, "47156aff000000ac");
            boolean isSuperAdminUser = PermissionServiceHelper.isAdminUser(curUserId, "10");
            if(!isSuperAdminUser && !hasPermission) {
                // The tip is shown for 2000 ms and no form opens.
                this.getView().showTipNotification(ResManager.loadKDString("没有操作权限。", "SuperUserCardPlugin_1",
                        SYSTEM_TYPE), 2000);
            } else {
                showCardAdd(null);
            }
        }
    }
    /**
     * before hook
     * 判断删除全功能用户权限
     *
     * @param args  click event
     */
    @Override
    public void beforeClick(BeforeClickEvent args) {
        String key = ((Control) args.getSource()).getKey();
        if("del_superuser".equalsIgnoreCase(key)) {
            long curUserId = RequestContext.get().getCurrUserId();
            boolean isVirtualType = PermissionServiceHelper.isAdminUser(curUserId, "10");
            boolean canDelSuperUser = PermissionServiceHelper.checkPermission(curUserId, "0XWTKVOQW+ML", FORM_SUPERUSERCARD, "4715e1f1000000ac");
            // Deleting needs both checks to pass, unlike adding, where one is enough; cancelling
            // stops the delete click before any row is removed.
            boolean canUse = isVirtualType && canDelSuperUser;
            if(!canUse) {
                this.getView().showTipNotification(ResManager.loadKDString("没有操作权限。", "SuperUserCardPlugin_1", SYSTEM_TYPE), 2000);
                args.setCancel(true);
            }
        }

    }

    /**
     * 删除某项
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Every deleted row is handled and mapped to ids by position, from the highest index down.
        int[] rowIndexs = e.getRowIndexs().clone();
        Arrays.sort(rowIndexs);

        List<String> ids = SerializationUtils.fromJsonString(this.getPageCache().getBigObject("ids"), ArrayList.class);
        // Going from the highest index down keeps lower indices valid as items are removed; for
        // rows {1,3} and ids [a,b,c,d], d is removed, then b, leaving [a,c].
        for (int r = rowIndexs.length - 1; r >= 0; r--) {
        int i = rowIndexs[r];
        Object id = ids.remove(i);

        // The user is read before the record is deleted, because afterwards the reference could no
        // longer be loaded.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(id, "perm_superuser").getDynamicObject("user");
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PERM_SUPERUSER_ENTITY), new Object[]{id});
        if (user != null) {
            Object toDeleteId = user.getPkValue();
            String strToDeleteId = toDeleteId.toString();
            // The user's pk goes through its string form to a Long for the rights-notice list.
            Long tempToDelId = Long.parseLong(strToDeleteId);
            //清缓存
            CacheMrg.clearAllCache();
            String name = user.getString("name");
            String uId = user.getString("id");
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge(
                    "删除全功能用户", "SuperUserCardPlugin_2",
                    SYSTEM_TYPE);
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("删除全功能用户：%1$s (id = %2$s) 成功",
                    "SuperUserCardPlugin_6", SYSTEM_TYPE);
            String[] opDescParam = {name, uId};
            // Besides the localized bridges, the log gets a description already formatted in the
            // current language with the user's name and id.
            String oldOpDescription = String.format(ResManager.loadKDString("删除全功能用户：%1$s (id = %2$s) 成功",
                    "SuperUserCardPlugin_6", SYSTEM_TYPE, new Object[0]), name, uId);
            PermCommonUtil.addLog(null, "perm_superuser", null, "1", "save",
                    opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription,
                    null, null, null);

            // When authority change notice is enabled, the removed user's cached form rights are
            // cancelled; an exception there is only logged, so the other deleted rows are still
            // processed.
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    List<Long> userIds = new ArrayList<>(10);
                    userIds.add(tempToDelId);
                    FormConfigFactory.cancelShowFormRights(userIds);
                } catch (Exception exception) {
                    logger.warn("[clearDynamicCache]清除领域缓存异常", exception);
                }
            }
        }
        }
        // The shortened list is stored back, so a later delete maps row indices onto the remaining
        // records.
        this.getPageCache().putBigObject("ids", SerializationUtils.toJsonString(ids));
    }

    // 显示全功能用户表单
    private void showCardAdd(Object pkValue) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(PERM_SUPERUSER_ENTITY);
        // A pk opens that record in edit mode; the only call here passes null, so the form always
        // opens for a new record.
        if (pkValue != null) {
            param.setStatus(OperationStatus.EDIT);
            param.setPkId(pkValue);
        }
        // The "addNew" action id lets closedCallBack recognise the return from this form.
        param.setCloseCallBack(new CloseCallBack(this, "addNew"));
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // No return data means nothing was saved, so the grid is left as it is.
        if (e.getReturnData() == null) {
            return;
        }
        if (e.getActionId().equals("addNew")) {
            if (e.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("“全功能用户”添加成功。", "SuperUserCardPlugin_5",
                        SYSTEM_TYPE));
            }
            QFilter[] filters = null;

            // Reusing the cached search filter keeps the user's current search applied after the
            // reload.
            String searchFilter = getPageCache().get(SUPER_CARD_SEARCH_FILTER);
            if (StringUtils.isNotEmpty(searchFilter)) {
                QFilter filter = QFilter.fromSerializedString(searchFilter);
                filters = new QFilter[]{filter};
            }
            loadSuperUserCard(filters);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 卡片界面关闭，不需要像列表界面那样显示询问
        // 界面存在数据修改时，点击关闭不会提示保存的问题
        getModel().setDataChanged(false);
        // 清除删除过的行数据记录
        getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
    }

    /**
     * 搜索
     */
    @Override
    public void search(SearchEnterEvent event) {
        QFilter[] filters = null;
        String searchText = event.getText();
        List<String> fieldNames = event.getFieldNames();
        QFilter f = null;
        // With empty search text, filters stays null, the cached filter is cleared and the full
        // list is loaded.
        if (StringUtils.isNotEmpty(searchText)) {
            IDataEntityType mainType = EntityMetadataCache.getDataEntityType("bos_user");
            DataEntityPropertyCollection properties = mainType.getProperties();
            IDataEntityProperty trueNameDEP = properties.get("name");
            IDataEntityProperty phoneDEP = properties.get("phone");
            IDataEntityProperty emailDEP = properties.get("email");
            IDataEntityProperty numberDEP = properties.get("number");
            // The language name is used in the desensitization check for each field.
            String localeName = RequestContext.get().getLang().name();

            // Each of the four user fields is checked for desensitization in list display and for
            // encryption; a search field matching a flagged one is skipped.
            boolean trueNameDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(trueNameDEP, localeName, "LIST", null);
            boolean phoneDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(phoneDEP, localeName, "LIST", null);
            boolean emailDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(emailDEP, localeName, "LIST", null);
            boolean numberDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(numberDEP, localeName, "LIST", null);

            boolean trueNameEncrypt = PrivacyCenterServiceHelper.isEncryptField(trueNameDEP);
            boolean phoneEncrypt = PrivacyCenterServiceHelper.isEncryptField(phoneDEP);
            boolean emailEncrypt = PrivacyCenterServiceHelper.isEncryptField(emailDEP);
            boolean numberEncrypt = PrivacyCenterServiceHelper.isEncryptField(numberDEP);

            //脱敏字段与加密字段不查询
            List<QFilter> qFilterList = new ArrayList<>(10);
            for (int i = 0; i < fieldNames.size(); i++) {
                String property = fieldNames.get(i);
                if ((Objects.equals("user.name", property) && (trueNameDesensitize || trueNameEncrypt)) ||
                        (Objects.equals("user.phone", property) && (phoneDesensitize || phoneEncrypt)) ||
                        (Objects.equals("user.email", property) && (emailDesensitize || emailEncrypt)) ||
                        (Objects.equals("user.number", property) && (numberDesensitize || numberEncrypt))) {
                    //如果脱敏字段或者加密字段存在于搜索框中，不进行搜索
                    continue;
                }
                // Each remaining field gets a contains match on the search text.
                qFilterList.add(new QFilter(property, "like", "%" + searchText + "%"));
            }
            // The conditions are chained onto the first with or, so a record matches if any field
            // contains the text; if every field was skipped, f stays null and filters holds a
            // single null element.
            for (int i = 0; i < qFilterList.size(); i++) {
                if (i == 0) {
                    f = qFilterList.get(i);
                } else {
                    f.or(qFilterList.get(i));
                }

            }

            filters = new QFilter[]{f};
        }

        if (f != null) {
            // The combined filter is cached in serialized form so that closedCallBack can rebuild
            // it with QFilter.fromSerializedString.
            getPageCache().put(SUPER_CARD_SEARCH_FILTER, f.toSerializedString());
        } else {
            getPageCache().put(SUPER_CARD_SEARCH_FILTER, null);
        }
        loadSuperUserCard(filters);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A non-empty message from the shared validation cancels opening and is shown as the
        // reason.
        String mes = PermCommonUtil.validateOpenSuperUserPage();
        if (!StringUtils.isEmpty(mes)){
            e.setCancel(true);
            e.setCancelMessage(mes);
        }
    }
}
