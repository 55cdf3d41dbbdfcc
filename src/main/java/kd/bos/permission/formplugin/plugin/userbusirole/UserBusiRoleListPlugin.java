/*
 * Backs the two list layouts of user–business-role assignment records. The bill form id tells them
 * apart: "perm_userbusirole_layout" is the user view, and any other id is the role view. The
 * plugin limits the user filter F7 to users the administrator is in charge of and checks search
 * input. It turns fast-search text into id "in" filters, adds a sort order and installs a custom
 * data provider that shares this page's cache. The page cache also carries the "isSearchMode"
 * flag: setFilter writes it and filterContainerSearchClick clears it. Delete operations receive
 * log, row and admin-scope variables, and hyperlink clicks open assignment pages under a mutex
 * lock.
 */
package kd.bos.permission.formplugin.plugin.userbusirole;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UserBusiRoleListProvider;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @description 用户分配业务角色、业务角色分配用户
 */
public class UserBusiRoleListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Used only by billListHyperLinkClick to log failures that are not business exceptions.
     */
    private static Log logger = LogFactory.getLog(kd.bos.permission.formplugin.plugin.userbusirole.UserBusiRoleListPlugin.class);

    public void chat(ChatEvent e) {
        // 关闭列表扩展按钮"群聊"
        e.setCancel(true);
    }

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, so the framework's own listeners stay in place before
        // this plugin adds its F7 hook.
        super.registerListener(e);

        // 添加F7监听事件
        FilterContainer filterContainer = (FilterContainer) getView().getControl("filtercontainerap");
        // Registering on the filter container sends the F7 selections of its filter fields to
        // beforeF7Select below.
        filterContainer.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // Only the "user.id" filter field is narrowed; for every other field the event's filters
        // stay as they are.
        switch (fieldName) {
            case "user.id":
                // 用户：按管理员负责的用户增加F7过滤
                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> userParamMap = new HashMap<>(8);
                userParamMap.put("userField", "id");
                userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
                // The helper builds a filter on the user "id" field from the admin-charge setting;
                // when it returns null, no filter is added and the F7 is not narrowed.
                QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
                if (null != userFilter) {
                    event.getQfilters().add(userFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Runs on the search click, before setFilter builds the query.
        super.filterContainerSearchClick(args);

        QFilter bizRoleIdFilter = args.getQFilter("bizrole.id");
        QFilter userIdFilter = args.getQFilter("user.id");
        List<QFilter> fastQFilters = args.getFastQFilters();

        List<QFilter> qFilters = (null == args.getFilterParameter()) ?
                new ArrayList<QFilter>(0) : args.getFilterParameter().getQFilters();
        // The flag is removed when neither a role, a user nor a fast filter is given. This happens
        // before the empty check below, so even a rejected search clears it.
        if (null == bizRoleIdFilter && null == userIdFilter && CollectionUtils.isEmpty(fastQFilters)) {
            getPageCache().remove("isSearchMode");
        }

        // Advanced filter-parameter filters also count. A search with no criteria at all is
        // rejected with a business exception, which stops the query.
        if (null == bizRoleIdFilter && null == userIdFilter
                && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)) {
            throw new KDBizException(ResManager.loadKDString("业务角色、用户不能同时为空，请至少输入一项。",
                    "UserBusiRoleListPlugin_0", "bos-permission-formplugin"));
        }

        // The count is checked only when the filter value is a List. For example, 101 selected
        // roles throw and 100 pass; a single scalar value is never counted.
        if (null != bizRoleIdFilter && null != bizRoleIdFilter.getValue() && bizRoleIdFilter.getValue() instanceof List) {
            List<Object> valueList = (List<Object>) bizRoleIdFilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                throw new KDBizException(ResManager.loadKDString("业务角色不能超过100个。",
                        "UserBusiRoleListPlugin_1", "bos-permission-formplugin"));
            }
        }
        // Same limit of 100 applied to the selected users.
        if (null != userIdFilter && null != userIdFilter.getValue() && userIdFilter.getValue() instanceof List) {
            List<Object> valueList = (List<Object>) userIdFilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                throw new KDBizException(ResManager.loadKDString("“用户”不能超过100个。",
                        "PermUserRoleMulTypeListPlugin_2", "bos-permission-formplugin"));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 根据搜索界面，将查询参数转换为查询条件
        List<QFilter> qFilters = e.getQFilters();
        // Runs only when there are filters; an empty list leaves the search-mode flag untouched.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            // Converted filters are collected apart and appended only after the loop, so the list
            // is not grown while its iterator is still walking it.
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                // Each call consumes exactly one element through next() and may remove it through
                // the same iterator.
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }
            // 标记当前场景为搜索模式
            getPageCache().put("isSearchMode", "1");
        }

        // 添加按照用户、业务角色编码排序条件
        StringBuilder appendOrderStr = new StringBuilder();
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        boolean busiRoleAssignUser = busiRoleAssignUser(billFormId);
        // The primary entity of the view sorts first. With an empty incoming order, the user
        // layout gets "user.number, bizrole.number" and the role layout the reverse.
        if (busiRoleAssignUser) {
            appendOrderStr.append("bizrole.number, user.number");
        } else {
            appendOrderStr.append("user.number, bizrole.number");
        }
        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            // An existing order keeps priority. For example, "name asc" becomes "name
            // asc,bizrole.number, user.number" in the role view.
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }
    }

    /**
     * Only fast-search filters with compare "ftlike", property "1" and a "field#text" value are
     * rewritten. For example, "user.name#li" becomes "%li%"; the ids of bos_user rows whose name
     * is like that become QFilter("user","in",ids), and the original filter is removed.
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();
        if (null == filter) {
            return;
        }
        String cp = filter.getCP();
        String property = filter.getProperty();
        if (!Objects.equals("ftlike", cp) || !Objects.equals("1", property)) {
            return;
        }

        Object valueObj = filter.getValue();
        if (null == valueObj) {
            return;
        }
        // The cast assumes every fast-search value that passed the checks above is a String.
        String value = (String) valueObj;

        // The limit of 2 keeps any further "#" inside the search text; "user.name#a#b" searches
        // for "a#b".
        String[] split = value.split("#", 2);
        // A value with no "#" gives one part and is left in the list unchanged.
        if (null != split && Objects.equals(Integer.valueOf(2), Integer.valueOf(split.length))) {
            // "bizrole.number#" with nothing after the separator gives an empty text, so the
            // filter stays in place.
            if (StringUtils.isEmpty(split[1])) {
                return;
            }

            String searchContent = String.format("%s%s%s", "%", split[1], "%");

            if (value.startsWith("bizrole.number#")) {
                // The text is matched against perm_busirole numbers in a separate query, and the
                // list is then filtered by role id with the resulting id set.
                Set<Object> idSet = SqlUtil.getIdSet("perm_busirole", Lists.newArrayList(new QFilter("number", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("bizrole", "in", idSet));
                // Removing through the iterator drops the raw fast filter, so only the id filter
                // is applied.
                iterator.remove();
                return;
            }
            if (value.startsWith("bizrole.name#")) {
                Set<Object> idSet = SqlUtil.getIdSet("perm_busirole", Lists.newArrayList(new QFilter("name", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("bizrole", "in", idSet));
                iterator.remove();
                return;
            }
            if (value.startsWith("user.number#")) {
                Set<Object> idSet = SqlUtil.getIdSet("bos_user", Lists.newArrayList(new QFilter("number", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
                iterator.remove();
                return;
            }
            // Last recognized prefix, so it needs no return. Any other prefix keeps the original
            // filter.
            if (value.startsWith("user.name#")) {
                Set<Object> idSet = SqlUtil.getIdSet("bos_user", Lists.newArrayList(new QFilter("name", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
                iterator.remove();
            }
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 设置自定义列表数据适配器
        args.setListDataProvider(new UserBusiRoleListProvider(this.getPageCache(), this.getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Delete button: checks the selection and picks the confirmation text for the current
            // layout.
            case "tbldel":

                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
                // With nothing selected, a tip is shown and the click is cancelled.
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                            "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin"));
                    evt.setCancel(true);
                }

                // The default text describes role-assigns-user records; the user layout replaces
                // it below.
                String confirmTips = ResManager.loadKDString("业务角色分配用户记录删除后，所选用户的对应权限也同步删除，确认删除？",
                        "UserBusiRoleListPlugin_5", "bos-permission-formplugin");

                AbstractListView abstractListView = (AbstractListView) this.getView();
                String billFormId = abstractListView.getBillFormId();
                if (Objects.equals("perm_userbusirole_layout", billFormId)) {
                    confirmTips = ResManager.loadKDString("用户分配业务角色记录删除后，所选用户的对应权限也同步删除，确认删除？",
                            "UserBusiRoleListPlugin_6", "bos-permission-formplugin");
                }

                // 设置删除确认提示
                abstractListView.setConfirmDeleteMsg(confirmTips);

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        Object source = e.getSource();
        // Everything passed to the delete operation travels as string variables on its
        // OperateOption, so flags become "1"/"0" and collections become JSON.
        if (source instanceof Delete) {
            // The cast relies on the Delete source also being a FormOperate.
            OperateOption option = ((FormOperate) e.getSource()).getOption();

            // 如果启用了权限日志，则记录操作日志
            if (PermCommonUtil.isEnablePermLog()) {
                // 记录当前操作日志用的变量
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());

                option.setVariableValue("permlog_interfacemethod", "kd.bos.permission.formplugin.plugin.userbusirole.UserBusiRoleListPlugin.beforeDoOperation");

                // 业务角色分配用户列表存在两个界面，通过当前表单编码来进行区分
                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                boolean busiRoleAssignUser = busiRoleAssignUser(billFormId);
                // The log business type follows the layout, e.g. "user_assignbusirolelist_del" for
                // perm_userbusirole_layout.
                String permlog_busitype = busiRoleAssignUser ? "busi_role_assignuserlist_del" : "user_assignbusirolelist_del";
                option.setVariableValue("permlog_busitype", permlog_busitype);

                option.setVariableValue("permlog_formnum", billFormId);
            }

            // Maps each selected record's primary key, as a string, to its row key, e.g.
            // {"123":0,"456":1}, so each deleted record's list position travels with the
            // operation.
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            BillList billlistap = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                permPkRowNumMap.put(String.valueOf(selectedRow.getPrimaryKeyValue()), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            // 当前管理员负责的用户范围
            long currUserId = RequestContext.get().getCurrUserId();
            // The administrator's user scope is computed here with the second flag false and
            // passed on as an all-users flag plus a JSON id list.
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            boolean allUser = adminChargeUser.isAllUser();
            List<Long> userIDs = adminChargeUser.getUserIDs();
            option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
            option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));
        }
    }

    /**
     * 获取权限中心-权限服务类
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        // Passes null to the factory and casts the result to the abstract implementation so
        // getAdminChargeUser can be called.
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }

    /**
     * 校验当前场景是否为“业务角色分配用户”
     */
    private boolean busiRoleAssignUser(String billFormId) {
        // Every form id other than "perm_userbusirole_layout", null included, counts as the
        // role-assigns-user view.
        if (Objects.equals("perm_userbusirole_layout", billFormId)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // The default hyperlink navigation is cancelled first; each missing piece below then
            // ends the click silently.
            args.setCancel(true);

            ListView listView = (ListView) this.getView();
            if (null == listView) {
                return;
            }
            String billFormId = listView.getBillFormId();
            if (StringUtils.isEmpty(billFormId)) {
                return;
            }

            HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
            if (null == hyperLinkClickEvent) {
                return;
            }

            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
            String fieldName = billListHyperLinkClickEvent.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                return;
            }

            ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
            if (null == currentRow) {
                return;
            }

            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            if (null == primaryKeyValue) {
                return;
            }

            // Loads only the role id, role number and user id of the assignment record, from the
            // cache.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,
                    "perm_userbizrole", "bizrole_id, bizrole.number, user_id");
            if (null == dyn) {
                return;
            }

            // In the role layout only the "bizrole_number" column opens a page; in the user layout
            // any hyperlink column opens that user's page.
            switch (billFormId) {
                case "perm_busiroleuser_layout":

                    if (Objects.equals("bizrole_number", fieldName)) {
                        String bizRoleId = dyn.getString("bizrole_id");
                        String bizRoleNumber = dyn.getString("bizrole.number");
                        showBusiRoleAssignUserOrUsrGrpPage(args, bizRoleId, bizRoleNumber, billFormId);
                    }

                    break;
                case "perm_userbusirole_layout":

                    String userId = dyn.getString("user_id");
                    showUserAssignBusiRolePage(args, userId);

                    break;
                default:
                    break;
            }
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.warn("UserBusiRoleListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    /**
     * 用户分配业务角色界面
     */
    private void showUserAssignBusiRolePage(HyperLinkClickArgs args, String userId) {
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> customParamsFromFsp = this.getView().getFormShowParameter().getCustomParams();
        // DIM_ORG is a default only. The caller's custom params are merged over these later, so an
        // explicit dimension still wins.
        if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
            params.put("FormShowParam_dimension", "DIM_ORG");
        }

        //分配业务角色标品参数
        params.put("paramUserId", userId);

        // A non-numeric user id throws NumberFormatException here, which the caller's generic
        // handler logs.
        Long userLongId = Long.valueOf(userId);
        // Disabled users and robot users are checked with the given messages before any page is
        // opened.
        PermCommonUtil.checkUserEnable(userLongId, ResManager.loadKDString("该用户使用状态已被禁用，不可操作。", "UserGroupTreeListPlugin_46", "bos-permission-formplugin"));
        PermCommonUtil.checkRobots(userLongId, ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权。", "UserGroupTreeListPlugin_6", "bos-permission-formplugin"));

        // 防越权,不能给自己授权
        Long adminId = RequestContext.get().getCurrUserId();
        // String forms are compared: an administrator 1001 clicking user "1001" gets an error and
        // no page opens.
        if (adminId.toString().equals(params.get("paramUserId"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_5", "bos-permission-formplugin"));
            return;
        }

        //分配业务角色标品页面
        String formId = "perm_user_assignbizrole";

        FormShowParameter fsp = new FormShowParameter();
        String pageId = this.getView().getParentView().getPageId();
        // The page id joins the parent page id, form id and user id, so a user has one assignment
        // tab per parent page; an open tab is brought to the front instead.
        String newPageId = pageId + "|" + formId + "|" + userId;
        fsp.setPageId(newPageId);
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }
        IFormView fv = this.getView().getView(newPageId);
        // The mutex is requested only when no view exists under this page id.
        if (fv == null) {
            String opKey = "assignbizrole";
            StringBuilder sbErrorInfo = new StringBuilder();

            // Locks the user on entity bos_usergroup_user with op "assignbizrole". On success, the
            // entity, op and object id go into this page's cache as a record of the lock this page
            // holds.
            boolean require = MutexHelper.require("bos_usergroup_user", userId, opKey, sbErrorInfo);
            if (require) {
                IPageCache pageCache = getPageCache();
                pageCache.put("MUTEX_ENTITY_KEY","bos_usergroup_user");
                pageCache.put("MUTEX_OPER_KEY",opKey);
                pageCache.put("MUTEX_OBJ_ID",userId);
            }

            // If the lock is not obtained, the reason is shown and the page opens read-only;
            // otherwise it opens for editing.
            if (!require) {
                this.getView().showMessage(sbErrorInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            // Merging the list's own params after the defaults lets the caller's values override
            // "paramUserId" and the dimension.
            params.putAll(originalCustParams); // 原有参数优先
            fsp.setCustomParams(params);
        }

        //允许通过参数指定分配业务角色页面
        String assignPermFormName = (String) originalCustParams.get("formShowParam_formName_assignBizRole");
        if (StringUtils.isNotEmpty(assignPermFormName)){
            formId = assignPermFormName;
        }

        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 业务角色分配用户或分配用户组界面
     */
    private void showBusiRoleAssignUserOrUsrGrpPage(HyperLinkClickArgs args, String bizRoleId,
                                                    String roleNumber, String billFormId) {
        // The only caller passes perm_busiroleuser_layout, so that path opens
        // perm_bizroleassignuser.
        String formId = Objects.equals("perm_busiroleuser_layout", billFormId) ?
                "perm_bizroleassignuser" : "perm_bizroleassignusrgrp";

        // 同一个业务角色分配用户界面只呈现一个
        String newPageId = bizRoleId + "-" + formId + "-" + this.getView().getParentView().getPageId();
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setPageId(newPageId);

        IFormView fv = this.getView().getView(newPageId);
        if (fv == null) {
            StringBuilder sbErrorInfo = new StringBuilder();
            String opkey;
            if (formId.equals("perm_bizroleassignuser")){
                opkey = "donothing_bizroleassignuser";
            } else {
                opkey = "donothing_bizroleassignusrgrp";
            }
            // Locks the business role itself under an op key that depends on the target form.
            boolean require = MutexHelper.require("perm_busirole",bizRoleId,opkey,sbErrorInfo);

            IPageCache pageCache = getPageCache();
            // The cache key is scoped by this page id and maps op key to "perm_busirole|<roleId>".
            // It is written even when the lock fails, and an existing map is extended rather than
            // replaced.
            String type = "BUSIROLE_MUTEXT_TYPE" +"|"+ pageCache.getPageId();
            Map<String, String> busiRoleMutexTypeMap = CacheMrg.getCache(type);
            if (kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(busiRoleMutexTypeMap)) {
                busiRoleMutexTypeMap = new HashMap<>(8);
            }

            busiRoleMutexTypeMap.put(opkey,"perm_busirole" + "|" + bizRoleId);
            CacheMrg.putCache(type, busiRoleMutexTypeMap);
            if (!require) {
                this.getView().showMessage(sbErrorInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        fsp.setFormId(formId);
        if("perm_bizroleassignusrgrp".equals(formId)) {
            fsp.setCaption(ResManager.loadKDString("分配用户组","BusiRoleListPlugin_2", "bos-permission-formplugin"));
        }
		// The list's custom params are copied first, so the "id" and "FromList" entries set next
		// override any values of the same name.
		fsp.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        fsp.getCustomParams().put("id", Long.valueOf(bizRoleId));
        fsp.getCustomParams().put("FromList", "true");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }
}
