/*
 * A form plugin for editing which users belong to one user group. The group's members are loaded
 * into the "entryentity" grid when the form opens. A toolbar button opens a user list, and the
 * users picked there are appended to the grid. On OK the grid is compared with the group's stored
 * members, and the removals and additions are sent as one cancel request and one increment
 * request, with an optional permission log. For administrators, both loading and saving are
 * limited to the users in their charge, and deleting grid rows outside that charge is blocked.
 */
package kd.bos.permission.formplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 给用户组分配用户表单插件
 */
public class UsrGrpAssignUserPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(UsrGrpAssignUserPlugin.class);

    //用户组根节点id
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initialize() {
        super.initialize();
        // Registering the OK button here is what makes click() receive its events.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts from an empty grid so that only the rows built below are shown.
        this.getModel().deleteEntryData("entryentity");

        String usrGrpId = (String) this.getView().getFormShowParameter().getCustomParam("usrgrpid");
        // When the group id is empty or equals the root node id, no rows are loaded and the grid
        // stays empty.
        if (!StringUtils.isEmpty(usrGrpId) && !usrGrpId.equals(ID_ROOTNODE)) {
            // With admin isolation on and a current user who is an administrator not in charge of
            // all users, members outside the charge list are dropped: members {1,2,3} with charge
            // [2,3,9] leave {2,3}.
            Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId), null);
            //判断是否开启了「对管理员加以隔离控制」，是否是管理员，仅展示负责范围的用户
            if (PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, false);
                    if (!adminChargeUser.isAllUser()) {
                        List<Long> chargeUserList = adminChargeUser.getUserIDs();
                        userIds.removeIf(k -> !chargeUserList.contains(k));
                    }
                }
            }
            // Department and position per user are looked up in the request's language and keyed
            // by user id.
            Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(userIds, RequestContext.get().getLang().name());
            IDataModel dataModel = this.getModel();
            // The rows are written as one batch between beginInit and endInit, and updateView then
            // refreshes the grid on the client.
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("user");
            vs.addField("department");
            vs.addField("job");
            // A user missing from the position map still gets a row, with null department and job.
            for (Long userId : userIds) {
                User userPositionInfo = userPositionMap.get(userId);
                if (null == userPositionInfo) {
                    vs.addRow(new Object[]{userId, null, null});
                } else {
                    vs.addRow(new Object[]{userId, userPositionInfo.getDpId(), userPositionInfo.getPosition()});
                }
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("entryentity", vs);
            dataModel.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView currentView = this.getView();
        Toolbar tb = (Toolbar) this.getControl("usertoolbar");
        // Only the "user_add" item is handled, and the list it opens returns its selection through
        // closedCallBack under the action id "userAdd".
        tb.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("user_add".equals(itemKey)) {
                    // The user ids already in the grid are collected and passed to the F7 list
                    // builder; with an empty grid an empty set is passed.
                    Set<Long> userSet = new HashSet<>(8);
                    DynamicObjectCollection userRows = UsrGrpAssignUserPlugin.this.getModel().getEntryEntity("entryentity");
                    if (null != userRows && !userRows.isEmpty()) {
                        userSet = userRows.parallelStream().map(x -> (x.getDynamicObject("user")).getLong("id")).collect(Collectors.toSet());
                    }

                    // This flag stays true unless the parent view was opened with the special-user
                    // parameter set to "true".
                    boolean isOrgBaseAdmin = Boolean.TRUE;

                    IFormView parentView = UsrGrpAssignUserPlugin.this.getView().getParentView();
                    if (parentView != null) {
                        String showFormSpecial = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
                        if (StringUtils.isNotEmpty(showFormSpecial) && "true".equals(showFormSpecial)) {
                            isOrgBaseAdmin = Boolean.FALSE;
                        }
                    }
                    //弹出用户F7
                    ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(UsrGrpAssignUserPlugin.this.getPageCache(), userSet, isOrgBaseAdmin, null);
                    // The action id "userAdd" must match the check in closedCallBack, or the
                    // selection is ignored.
                    lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignUserPlugin.this, "userAdd"));
                    currentView.showForm(lsp);
                }

            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.isNotEmpty(actionId)) {
            //用户新增-返回回来用户列表
            if (actionId.equals("userAdd")) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // A null return leaves the grid unchanged.
                if (returnData == null) {
                    return;
                }

                IDataModel dataModel = this.getModel();
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("user");
                vs.addField("department");
                vs.addField("job");
                // Selected primary keys are cast to Long and gathered into a set, so a key picked
                // twice gives one row.
                Set<Long> collect = returnData.parallelStream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
                //获取用户部门岗位map
                Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(collect, RequestContext.get().getLang().name());
                // The rows are appended to the existing ones in the same way as the initial load;
                // this method does not compare them with users already in the grid.
                for (Long userId : collect) {
                    User userPositionInfo = userPositionMap.get(userId);
                    if (null == userPositionInfo) {
                        vs.addRow(new Object[]{userId, null, null});
                    } else {
                        vs.addRow(new Object[]{userId, userPositionInfo.getDpId(), userPositionInfo.getPosition()});
                    }
                }

                ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("entryentity", vs);
                dataModel.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            // save() catches failures inside its try block and shows them as an error message, so
            // the form still closes afterward unless an exception is raised before that block.
            if (key.equals("btnok")) {
                save();
                this.getView().close();
            }
        }

    }

    public void save() {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection userRows = dataModel.getEntryEntity("entryentity");
        // The grid rows are the intended final membership, with duplicates collapsed by the set.
        Set<Long> userSet = userRows.parallelStream().map(x -> (x.getDynamicObject("user")).getLong("id")).collect(Collectors.toSet());

        //获取用户组id
        String usrGrpId = (String) view.getFormShowParameter().getCustomParam("usrgrpid");
        // The group id must be numeric here; Long.valueOf throws on any other text.
        Long usrGrpIdLong = Long.valueOf(usrGrpId);
        //用户组编号
        String usrGrpNumber = (String) view.getFormShowParameter().getCustomParam("usrgrpnumber");
        //用户组名称
        String usrGrpName = (String) view.getFormShowParameter().getCustomParam("usrgrpname");
        //权限日志必备
        String formIdentity = (String) view.getFormShowParameter().getCustomParam("formIdentity");
        //权限日志业务类型
        String busiType = (String) view.getFormShowParameter().getCustomParam("permLogBusiType");
        // The group's stored membership is the baseline that the grid is compared against.
        Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(usrGrpIdLong, null);
        //控制管理员只能操作负责范围内的用户
        long currUserId = RequestContext.get().getCurrUserId();
        // Non-administrators, and administrators in charge of all users, compare against the full
        // membership.
        if (PermissionServiceHelper.isAdminUser(currUserId)) {
            UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(currUserId, true);
            if (!adminChargeUser.isAllUser()) {
                List<Long> adminChargeUserIds = adminChargeUser.getUserIDs();
                // Removal candidates are narrowed to users in the admin's charge, also when he is
                // in charge of none. Group members outside that range are not listed in the grid,
                // so they are not read as deleted rows and cancelled.
                preUserIds = Sets.intersection(preUserIds, new HashSet<>(adminChargeUserIds));
            }
        }

        try {
            Map<Long, Set<Long>> cancelGAndUMap = new HashMap(8);
            Map<Long, Set<Long>> increGAndUMap = new HashMap(8);
            // Removals are the stored members missing from the grid, and additions are grid users
            // not yet stored: stored {1,2,3} and grid {2,3,4} give removals [1] and additions [4].
            List<Long> removeUList = ListUtil.removeAll(new LinkedList<>(preUserIds), new LinkedList<>(userSet));
            if (!CollectionUtils.isEmpty(removeUList)) {
                // Each map holds at most one key, the group id, and a key is added only when its
                // list is non-empty.
                cancelGAndUMap.put(usrGrpIdLong, new HashSet<>(removeUList));
            }

            List<Long> addUList = ListUtil.removeAll(new LinkedList<>(userSet), new LinkedList<>(preUserIds));
            if (!CollectionUtils.isEmpty(addUList)) {
                increGAndUMap.put(usrGrpIdLong, new HashSet<>(addUList));
            }

            // The service is called only when there is something to change, but it then always
            // gets both requests, even if one of their maps is empty.
            if (!CollectionUtils.isEmpty(cancelGAndUMap) || !CollectionUtils.isEmpty(increGAndUMap)) {
                GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
                String reason = "UsrGrpAssignUserPlugin.save, " + grpUsrFromTypeEnum.getDesc();
                //权限日志请求参数
                PermLogReq permLogReq = getPermLogReq(usrGrpId, usrGrpNumber, usrGrpName, formIdentity, busiType);
                //用户组分配代码
                List<UserGroupAssignUserReq> reqList = new ArrayList(2);
                reqList.add(new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL, grpUsrFromTypeEnum, reason));
                reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT, grpUsrFromTypeEnum, reason));
                UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
            }

            // The success notice goes to the parent view and is shown even when nothing changed;
            // sendFormAction then pushes the parent's pending updates to the client.
            view.getParentView().showSuccessNotification(ResManager.loadKDString("操作成功。", "UsrGrpAssignUserPlugin_0", "bos-permission-formplugin"));
            view.sendFormAction(view.getParentView());
        } catch (Exception e) {
            logger.warn("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save error", e);
            view.showErrMessage(e.getMessage(), ResManager.loadKDString("操作失败。", "UsrGrpAssignUserPlugin_1", "bos-permission-formplugin"));
        }
    }

    /**
     * 获取权限日志请求体
     */
    private PermLogReq getPermLogReq(String usrGrpId, String usrGrpNumber, String usrGrpName, String formIdentity, String busiType) {
        PermLogReq permLogReq = new PermLogReq();
        //是否开启权限日志
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        // With permission logging off, only the flag is set and every other field stays unset.
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }
        permLogReq.setSignPermLog(Boolean.TRUE);
        //业务类型
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busiType);
        //模块
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        //业务类型
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        //application
        String appId = AppHelper.getCurAppId(formIdentity, this.getView().getFormShowParameter().getAppId());
        permLogReq.setAppId(appId);
        permLogReq.setFormIdentity(formIdentity);
        //op
        permLogReq.setOp("btnok");
        permLogReq.setOpbtn(ConstantsHelper.getSureDesc());
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save");
        //操作数据item
        permLogReq.setOpItemId(usrGrpId);
        permLogReq.setOpItemNumber(usrGrpNumber);
        permLogReq.setOpItemName(usrGrpName);
        //操作时间
        permLogReq.setOperTime(TimeServiceHelper.now());
        //客户端
        permLogReq.setClientType(RequestContext.get().getClient());
        //ip地址
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate operate = (FormOperate) source;
            String operateKey = operate.getOperateKey();
            // Only row deletion in the grid is checked; all other operations pass through.
            if ("deleteentry".equals(operateKey)) {
                //判断当前用户是否为管理员
                long currUserId = RequestContext.get().getCurrUserId();
                final boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
                if (!adminUser) {    //非管理员，直接返回
                    return;
                }

                //管理员操作时，判断是否是权限控制弹出的window
                Object showForSpecial = this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
                // The special-user parameter is compared as the string "true", the same value that
                // registerListener checks on the parent view.
                if ("true".equals(showForSpecial)) {    //权限控制弹出的window，不控制
                    return;
                }

                EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
                int[] selectRows = entryEntity.getSelectRows();
                String opName = ResManager.loadKDString("删除", "UsrGrpAssignUserPlugin_2", "bos-permission-formplugin");

                // The check takes the selected row indexes and the "user" field of each row, and
                // returns two arrays; rows[1] being non-null is what triggers the handling below.
                final int[][] rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(this.getModel(), this.getView(), "entryentity", null, "user", selectRows, currUserId, opName);
                if (rows[1] != null) {
                    // With a single selected row the delete is cancelled; with several, the
                    // selection is cleared and rows[0], if present, is selected again so the
                    // delete goes ahead on those rows only, otherwise it is cancelled.
                    if (selectRows.length != 1) {
                        entryEntity.clearEntryState();

                        if (rows[0] != null) {
                            entryEntity.selectRows(rows[0], rows[0][0]);
                        } else {
                            args.setCancel(true);
                        }
                    } else {
                        args.setCancel(true);
                    }
                }
            }
        }
    }
}
