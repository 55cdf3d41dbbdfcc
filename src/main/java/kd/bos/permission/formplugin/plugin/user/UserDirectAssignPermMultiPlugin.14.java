package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 功能授权界面插件
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends
        AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;
    private boolean hasEnableOldDataRule;

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        if(source instanceof BasedataEdit){
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            // When no data rule node has been clicked, entityNum stays empty.
            String nodeId = (String)this.getPageCache().get("lastClickDataRuleNode");
            String entityNum = "";
            if(StringUtils.isNotEmpty(nodeId)){
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",nodeId);
                entityNum = nodeInfoArr[1];
            }
            if("user".equals(fieldKey)){
                List<QFilter> qList = new ArrayList(10);
                QFilter qFilter = new QFilter("id", "!=", 1L);
                qList.add(qFilter);
                //屏蔽机器人账号
                List<Long> robotIds = PermCommonUtil.getRobotIds();
                //屏蔽当前用户
                robotIds.add(RequestContext.get().getCurrUserId());
                qList.add(new QFilter("id", "not in",robotIds));
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin",Boolean.TRUE);

                //添加允许过滤的用户参数
                if(evt.getFormShowParameter() instanceof ListShowParameter) {
                	// A cached serialized filter takes precedence; the custom user id list is used
                	// only when there is no cached filter.
                	String userQFilterCache=(String)getPageCache().get("CustomQFilter_UserIds");
                	if (StringUtils.isNotEmpty(userQFilterCache)) {
                		QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                		qList.add(userQFilter);
                		((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                	} else {
                		//获取自定义用户
                		String customUserIds=(String)this.getPageCache().get("CustomFilter_UserIds");
                		if (StringUtils.isNotEmpty(customUserIds)) {
                			List<String> strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
                			List<Long> userIdList = new ArrayList(strUserIdList.size());
                			for (Object strUserId : strUserIdList) {
                				// toString lets JSON numbers and strings both parse. A non-numeric
                				// id throws NumberFormatException.
                				userIdList.add(Long.parseLong(strUserId.toString()));
                			}
                			qList.add(new QFilter("id", "in",userIdList));
                			((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                		}

                	}
                }
            }else if("permitem".equals(fieldKey)){
                Set<String> permItems= new HashSet(EntityMetadataCache.getPermissionItems(entityNum));
                // These two permission items are never offered in the list.
                permItems.remove("4730fc9f000003ae");//去除新增
                permItems.remove("4730fc9f000004ae");//去除批量创建
                //查询grid中已经选中的权限项
                EntryGrid eg = (EntryGrid)this.getControl("datarule_entry");
                DynamicObject[] col = eg.getEntryData().getDataEntitys();
                // Items already present in the grid are removed so each item can be chosen only
                // once; null rows are skipped.
                for(DynamicObject o : col){
                    if(o != null) {
                        //剔除已被选中的权限项
                        permItems.remove(o.getString("permitem_id"));
                    }
                }

                List<QFilter> qList = new ArrayList();
                // If every item is already used, the "in" filter gets an empty set.
                QFilter q = new QFilter("id", "in",permItems);
                qList.add(q);
                //隐藏已经选择了的权限项
                ListShowParameter lsp= (ListShowParameter) evt.getFormShowParameter();
                // A fresh, empty selection is passed so no rows open preselected.
                ListSelectedRowCollection lsrc = new ListSelectedRowCollection();
                lsp.setListSelectedRowCollection(lsrc);
                lsp.setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("datarule".equals(fieldKey)){
                List<QFilter> qList = new ArrayList();
                QFilter q1 = new QFilter("isdetail", "=","1");
                qList.add(q1);
                QFilter q3 = new QFilter("entity", "=",entityNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("bddatarule".equals(fieldKey)){
                List<QFilter> qList = new ArrayList();
                QFilter q1 = new QFilter("isdetail", "=","1");
                qList.add(q1);
                // The entity comes from the bdentity field of the current bddatarule row.
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject)getModel().getValue("bdentity", index);
                // Without an entity on that row, the method returns before any list filter is set.
                if(bdObj == null){
                    return ;
                }
                // The primary key of bdentity is used as the entity number in the filter.
                String bdPropEntNum = bdObj.getPkValue().toString();
                QFilter q3 = new QFilter("entity", "=",bdPropEntNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }

        }
    }


    /**
     * 传入当前实体，供快速新增数据规则使用
     * @param evt 快速新增事件
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        Object source = evt.getSource();
        if(source instanceof BasedataEdit) {
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            String nodeId = (String)this.getPageCache().get("lastClickDataRuleNode");
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",nodeId);
            String entityNum = nodeInfoArr[1];
            if ("datarule".equals(fieldKey)) {
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",entityNum);
            } else if("bddatarule".equals(fieldKey)){
                // As in beforeF7Select, the current row's bdentity primary key is passed on as the
                // selected entity.
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject)getModel().getValue("bdentity", index);
                if(bdObj == null){
                    return ;
                }
                String bdPropEntNum = bdObj.getPkValue().toString();
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",bdPropEntNum);
            }
        }
    }

    /**
     * 处理点击关闭按钮关闭页面事件
     * @param e 关闭页面事件
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        boolean dataChange = (boolean)this.getModel().getValue("datachangeflag");
        if(dataChange || !dimDataChangeSet.isEmpty()){
            final ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("continue_close",this);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "UserDirectAssignPermMultiPlugin_31", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo,confirmCallBacks);
            // Closing is cancelled here. The confirm callback keyed "continue_close" decides
            // whether the page closes.
            e.setCancel(true);
        }else {
            // release() runs only when neither the change flag nor any dimension change is
            // pending.
            release();
        }
    }

    /**
     * 需要更新数据权限缓存信息，只针对旧版数据权限
     * @param sourceKey 维度|分配对象id
     * @param assignPermCurInfoMap 当前权限
     */
    private void needUpdateDataPermPageCache(String sourceKey,Map<String, Map<String, String>> assignPermCurInfoMap){
        // This applies only when the old data rule mode is enabled.
        if(!hasEnableOldDataRule){
            return ;
        }
        String lastClickDataPermNode = (String)this.getPageCache().get("lastClickDataPermNode");
        if(StringUtils.isEmpty(lastClickDataPermNode)){
            return ;
        }
        // When no key is passed, the last clicked row is used.
        if(StringUtils.isEmpty(sourceKey)){
            sourceKey = (String)this.getPageCache().get("lastEntryRowClick");
        }
        // lastEntryRowClick holds comma-separated keys when several rows are selected, so
        // "a|1,b|2" is skipped. Only a single dimension's data permission is cached.
        if(sourceKey == null || sourceKey.contains(",")){
            return ;
        }
        // A caller may pass its own map so that further changes go to the same instance that is
        // written back below.
        if(assignPermCurInfoMap == null){
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }
        //获取当前的分配信息
        Map<String, String>  curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        //用户当前数据权限
        Map<String, String>  dimCurDataPerm = (Map<String, String>)SerializationUtils.fromJsonString(curDataPerm.get(sourceKey),Map.class);

        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        //用来保存有改变数据权限的数据
        Set<String> changeDataPermDimSet=assignPermCacheUtil.getChangeDataPermDimSet();
        //数据权限设置错误缓存
        Map<String, Map<String, String>> dataPermSettingErrorMap=assignPermCacheUtil.getDataPermSettingErrorMap();
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergrid_dataperm");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",lastClickDataPermNode);
        final String entityNumber = nodeInfoArr[1];
        //对象的错误设置是否有变化
        boolean errorSettingChange=false;
        //该对象的错误缓存
        Map<String, String> entityDataPermSettingError=dataPermSettingErrorMap.computeIfAbsent(sourceKey,k -> new HashMap<>(16));
        //实体编码-名称
        Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
        try {
            PermCommonUtil.validateFilterCondition(entityNumber,fc);
            //只有之前有错误的情况下才需要清除错误信息
            if(entityDataPermSettingError.containsKey(lastClickDataPermNode)){
                entityDataPermSettingError.remove(lastClickDataPermNode);
                // Once no node of this dimension has an error, the dimension's key is dropped so
                // no empty map is stored.
                if(CollectionUtils.isEmpty(entityDataPermSettingError)){
                    dataPermSettingErrorMap.remove(sourceKey);
                }
                errorSettingChange=true;
            }
        } catch (Exception e) {
            Map<String, String> dimInfoMap=assignPermCacheUtil.getDimInfoMap();
            String message = e.getMessage();
            // The dimension info value is comma-separated with the name at index 1. The tab key is
            // "|"-separated with the type name at index 1. The error is stored as
            // "type|name|entity|message".
            String dimName = dimInfoMap.get(sourceKey).split(",")[1];
            String dimTypeName = ((Tab)getControl("dimtab")).getCurrentTab().split("\\|")[1];
            String entityName = entityNumNameMap.get(entityNumber);
            entityDataPermSettingError.put(lastClickDataPermNode, String.join("|",dimTypeName,dimName,entityName,message));
            errorSettingChange=true;
        }

        List<SimpleFilterRow> filterRowList = fc.getFilterRow();
        // An empty filter is stored as a single space, not removed, so the node keeps its key in
        // the dimension's data permission map. For example, zero filter rows store " ".
        String newValue = " ";
        if (!CollectionUtils.isEmpty(filterRowList)) {
            newValue = SerializationUtils.toJsonString(fc);
        }
        dimCurDataPerm.put(lastClickDataPermNode, newValue);
        //放入数据权限变化信息中
        curDataPerm.put(sourceKey,SerializationUtils.toJsonString(dimCurDataPerm));
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        Map<String,String> newCacheData=new HashMap<>(16);
        changeDataPermDimSet.add(sourceKey);
        newCacheData.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        dimDataChangeSet.add(sourceKey);
        newCacheData.put("dimDataChangeSet",SerializationUtils.toJsonString(dimDataChangeSet));
        // The error map is written back only when it changed; otherwise the cached copy stays as
        // it was.
        if(errorSettingChange){
            newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
        // All changed sets are written in one put, after the current info map has been saved.
        this.getPageCache().put(newCacheData);
    }

    /**
     * 清除数据权限过滤控件
     */
    private void clearDataPermFilterGrid(){
        if(!hasEnableOldDataRule){
            return ;
        }
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergrid_dataperm");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        // The grid is given an empty condition first and then null; both calls are kept in this
        // order so the grid ends with no condition set.
        filterCondition=null;
        //清除数据权限过滤控件
        filterGrid.SetValue(filterCondition);
    }

    /**
     * 用户直接分配功能，保存成功后刷新当前分配对象的功能权限、字段权限、数据权限信息
     * @param updateDimUserPermMap 当前缓存的分配对象的授权信息
     */
    private void fillDimUserPermInfo(Map<String, Map<String, String>> updateDimUserPermMap){
        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        //功能权限
        Map<String,String> funcPermUpdateInfo=updateDimUserPermMap.get("tree_funcperm");
        //字段权限
        Map<String,String> fieldPermUpdateInfo=updateDimUserPermMap.get("tree_fieldperm");
        //数据权限
        Map<String,String> dataPermUpdateInfo=updateDimUserPermMap.get("tree_dataperm");
        Map<String, Map<String, String>> userDirectAssignDim=(Map<String, Map<String, String>>)SerializationUtils.fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"),Map.class);
        for (String sourceKey : dimDataChangeSet) {
            // sourceKey has the form "dimType|dimId".
            String[] dimInfo = sourceKey.split("\\|");
            String dimType=dimInfo[0];
            String dimId=dimInfo[1];
            Map<String,String> curDimTypeAssignInfo=userDirectAssignDim.get(dimType);
            // split(",") drops trailing empty fields, so the stored string must still hold fields
            // up to index 5 for the writes below.
            String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
            //分配对象名称,授权维度集合,是否启用,功能权限,字段权限,数据权限,数据规则,适用终端,缓存标识
            //功能权限需要重新加载，以前其它地方设置过功能权限的，该页面的功能权限为空，但是列表的功能权限为实际值
            permInfoArr[2]="0";
            String userPermId = permInfoArr[3];
            // The function permission id is filled only when it is empty; an existing id is kept.
            if(StringUtils.isEmpty(userPermId)){
                userPermId=funcPermUpdateInfo.get(sourceKey);
                permInfoArr[3]=userPermId;
            }
            String userFieldPermId=fieldPermUpdateInfo.get(sourceKey);
            // Field and data permission ids are overwritten only when the save returned a value
            // for this dimension.
            if(StringUtils.isNotNull(userFieldPermId)){
                permInfoArr[4]=userFieldPermId;
            }
            String userDataPermId=dataPermUpdateInfo.get(sourceKey);
            if(StringUtils.isNotNull(userDataPermId)){
                permInfoArr[5]=userDataPermId;
            }
            curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
        }
        // The change flag is cleared so closing the page no longer asks for confirmation.
        this.getModel().setValue("datachangeflag",false);
        this.getPageCache().put("pgcache_user_assign_dim_info",SerializationUtils.toJsonString(userDirectAssignDim));
    }
    /**
     * 保存成功之后清除所有的缓存信息
     */
    private void clearCacheAfterSave(){
        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        //新增授权对象
        Set<String> addDimSet=assignPermCacheUtil.getAddDimSet();
        //移除授权对象
        Set<String> removeDimSet=assignPermCacheUtil.getRemoveDimSet();

        //有字段权限变更的维度
        Set<String> changeFieldPermDimSet=assignPermCacheUtil.getChangeFieldPermDimSet();
        //移除了字段权限
        Set<String> removeFieldPermDimSet=assignPermCacheUtil.getRemoveFieldPermDimSet();
        //有字段权限操作的维度集合(含字段等级和列表显示字段操作)
        Set<String> changeFpsDimSet=assignPermCacheUtil.getChangeFpsDimSet();
        //移除了字段权限设置的维度集合
        Set<String> removeFpsDimSet=assignPermCacheUtil.getRemoveFpsDimSet();

        //有数据权限变更的维度
        Set<String> changeDataPermDimSet=assignPermCacheUtil.getChangeDataPermDimSet();
        //移除了数据权限
        Set<String> removeDataPermDimSet=assignPermCacheUtil.getRemoveDataPermDimSet();
        //有数据规则操作的维度
        Set<String> changeDataRuleDimSet=assignPermCacheUtil.getChangeDataRuleDimSet();
        //移除了数据规则
        Set<String> removeDataRuleDimSet=assignPermCacheUtil.getRemoveDataRuleDimSet();

        Map<String, String> newDataCache = new HashMap<>(16);

        Map<String, Map<String, String>> assignPermOriInfoMap=assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap=assignPermCacheUtil.getAssignPermCurInfoMap();
        //清除授权对象维度缓存,标识
        dimDataChangeSet.clear();
        newDataCache.put("dimDataChangeSet",SerializationUtils.toJsonString(dimDataChangeSet));
        //清除分配对象的标识
        addDimSet.clear();
        newDataCache.put("addDimSet",SerializationUtils.toJsonString(addDimSet));
        removeDimSet.clear();
        newDataCache.put("removeDimSet",SerializationUtils.toJsonString(removeDimSet));

        // temp is built from the current function permissions before both maps are cleared below;
        // reversing this order would leave both maps empty.
        Map<String, String> temp = new HashMap<>(16);
        String sourceKey = (String)this.getPageCache().get("lastEntryRowClick");
        if (!StringUtils.isEmpty(sourceKey)){
            Map<String, String>  curPermMap = assignPermCurInfoMap.get("tree_funcperm");
            // Only the selected rows are kept. For example, "a|1,b|2" keeps two entries and drops
            // the rest.
            String[] sourceKeyArr= sourceKey.split(",");
            temp = new HashMap<>(sourceKeyArr.length);
            for (String rowInfo:sourceKeyArr) {
                temp.put(rowInfo, curPermMap.get(rowInfo));
            }
        }

        //前端原始版本的分配信息功能权限,只保留选中的维度数据
        Map<String, String>  oriPerm = assignPermOriInfoMap.get("tree_funcperm");
        oriPerm.clear();
        //更新当前分配信息功能权限
        Map<String, String>  curPerm = assignPermCurInfoMap.get("tree_funcperm");
        curPerm.clear();
        // The original and current maps are refilled with the same entries, so nothing counts as
        // changed after the save.
        oriPerm.putAll(temp);
        curPerm.putAll(temp);
        //清除更改字段权限的维度
        changeFieldPermDimSet.clear();
        newDataCache.put("changeFieldPermDimSet",SerializationUtils.toJsonString(changeFieldPermDimSet));
        //清除删除字段权限的维度
        removeFieldPermDimSet.clear();
        newDataCache.put("removeFieldPermDimSet",SerializationUtils.toJsonString(removeFieldPermDimSet));

        //清除更改字段权限的维度
        changeFpsDimSet.clear();
        newDataCache.put("changeFpsDimSet",SerializationUtils.toJsonString(changeFpsDimSet));
        //清除删除字段权限的维度
        removeFpsDimSet.clear();
        newDataCache.put("removeFpsDimSet",SerializationUtils.toJsonString(removeFpsDimSet));

        String flagBatchAssign = (String)this.getPageCache().get("batchAssignFlag");
        //字段权限
        Map<String, String>  oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        oriFieldPerm.clear();
        Map<String, String>  curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
        // Without the batch flag, only the last clicked dimension's field permission is kept, in
        // both maps. With the flag, both maps end up empty.
        if (StringUtils.isEmpty(flagBatchAssign)){
            // The value is read before the clear on the next line, which would otherwise remove
            // it.
            String curDimCurFieldPermStr = curFieldPerm.get(sourceKey);
            curFieldPerm.clear();
            if(StringUtils.isNotEmpty(curDimCurFieldPermStr)) {
                curFieldPerm.put(sourceKey,curDimCurFieldPermStr);
                oriFieldPerm.put(sourceKey,curDimCurFieldPermStr);
            }
        }else {
            curFieldPerm.clear();
        }

        //清除更改数据权限的维度
        changeDataPermDimSet.clear();
        newDataCache.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        //清除删除数据权限的维度
        removeDataPermDimSet.clear();
        newDataCache.put("removeDataPermDimSet",SerializationUtils.toJsonString(removeDataPermDimSet));
        //数据权限
        Map<String, String>  oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        oriDataPerm.clear();
        Map<String, String>  curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        if (StringUtils.isEmpty(flagBatchAssign)){
            //只保留当前分配对象的数据权限
            String curDimDataPermStr = curDataPerm.get(sourceKey);
            if(StringUtils.isNotEmpty(curDimDataPermStr)) {
                Map<String, String> nodeDataPermMap = (Map<String, String>) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                curDataPerm.clear();
                curDataPerm.put(sourceKey, SerializationUtils.toJsonString(nodeDataPermMap));
                // The original map stores a set of "appId|entityNum|rule" strings, while the
                // current map keeps the node-to-rule JSON. For example, a node of app A and entity
                // E with rule R becomes "A|E|R".
                Set<String> curDataPermDetail=new HashSet<>(16);
                for (Map.Entry<String, String> dataPerm:nodeDataPermMap.entrySet()) {
                    String nodeId= dataPerm.getKey();
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    String rule=dataPerm.getValue();
                    curDataPermDetail.add(appId+"|"+entityNum+"|"+rule);
                }
                oriDataPerm.put(sourceKey, SerializationUtils.toJsonString(curDataPermDetail));
            }
        }else {
            curDataPerm.clear();
        }

        //清除更改数据规则的维度
        changeDataRuleDimSet.clear();
        newDataCache.put("changeDataRuleDimSet",SerializationUtils.toJsonString(changeDataRuleDimSet));
        //清除删除数据规则的维度
        removeDataRuleDimSet.clear();
        newDataCache.put("removeDataRuleDimSet",SerializationUtils.toJsonString(removeDataRuleDimSet));

        //数据规则
        Map<String, String>  oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        oriDataRule.clear();
        Map<String, String>  curDataRule = assignPermCurInfoMap.get("tree_datarule");
        if (StringUtils.isEmpty(flagBatchAssign)){
            // The value is read before the map is cleared, just as for field permissions.
            String curDimDataRuleStr = curDataRule.get(sourceKey);
            curDataRule.clear();
            if(StringUtils.isNotEmpty(curDimDataRuleStr)) {
                curDataRule.put(sourceKey,curDimDataRuleStr);
                oriDataRule.put(sourceKey,curDimDataRuleStr);
            }
        }else {
            curDataRule.clear();
        }
        // Both info maps are written back only after every section has been reset.
        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        this.getPageCache().put(newDataCache);
        //清除数据变更标识
        this.getModel().setValue("datachangeflag",false);
        // The permission caches are cleared last, after the page cache and the model flag have
        // been reset.
        CacheMrg.clearAllCache();
    }

}
