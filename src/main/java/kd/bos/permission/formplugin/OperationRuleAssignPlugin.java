/*
 * Runs the special data permission rule assignment page: a left tree of cloud, app and entity
 * nodes and a right entry list of the rules for the focused node, with toolbar, search, delete,
 * create and enable or disable actions. A tree click stores the node id in the page cache under
 * "pageCache_FocusNodeId", sets button and column state, and reloads the list through
 * queryOpRuleObjInfo. Refresh, new, delete and enable all read that same cached node id. Deleting
 * runs in order: beforeDoOperation checks the selection, afterDoOperation asks for confirmation,
 * confirmCallBack calls delOperationRule, and that calls delete inside a transaction. Per-row
 * "data_status_" page cache entries record each row's enable value, so propertyChanged only acts
 * on real toggles.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.oprule.AbstractOperationRuleAssignFromPlugin;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.OpRuleLeftTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for the rule assignment page; the tree, list and page cache state described above
 * are all driven from its event overrides.
 */
public class OperationRuleAssignPlugin extends AbstractOperationRuleAssignFromPlugin {
	
	private static final String PROP_NAMNE = "name";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_OPERATIONRULEID = "foperationruleid";
    private static final String PROP_ENTITYTYPEID = "fentitytypeid";
    private static final String SQL_COUNT = "count(*) count";
    /**
     * Prefix for page cache keys holding each list row's enable value by row index, e.g.
     * "data_status_2" for row 2; refreshList and enable write them, hasEnableChanged reads them.
     */
    private static final String DATA_STATUS_PRE = "data_status_";
	/**
	 * Wraps the left tree control; it is null until initialize runs, and both the search listener
	 * and refreshAllBillTree depend on it.
	 */
	private OpRuleLeftTreeUtil allBillTreeUtil = null;
	
	@Override
	public void initialize() {
		super.initialize();
		// The tree utility must exist with its listeners before registerListener and
		// afterCreateNewData use it.
		TreeView allBillTreeView = this.getView().getControl("operationrule_tree"); 
    	allBillTreeUtil = new OpRuleLeftTreeUtil(allBillTreeView);
    	allBillTreeUtil.initListener();

	}

    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        // Any value other than the string "true", including an absent parameter, falls through to
        // the administrator check below.
        String showFormSpecial = (String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        //用户授权可忽略超级管理员判断
        if ("true".equals(showFormSpecial))
        {
            return;
        }
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView operationTreeView = (TreeView) this.getControl("operationrule_tree");
		// Tree clicks go straight to afterTreeNodeClick, which caches the node id and reloads the
		// list.
		operationTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				afterTreeNodeClick((String) evt.getNodeId());
				
			}
		});
		Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
		toolbar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				EntryGrid eg = (EntryGrid) getView().getControl("operationruleobj_list");
				// The focused entry row is read at click time and handed to the director and
				// excepted-user dialogs.
				int focusRowIndex = eg.getEntryState().getFocusRow();
				String itemKey = evt.getItemKey();
				if ("baritem_specifydirector".equals(itemKey)) {
					showSpecifyDirector(focusRowIndex);
				} else if ("baritem_exceptuser".equals(itemKey)) {
					showExceptUser(focusRowIndex);
				} else if ("baritem_refresh".equals(itemKey)) {
					// Refresh uses the cached focus node rather than the tree's current state, so
					// it reloads the list of the last clicked node.
					String focusNodeId = getPageCache().get("pageCache_FocusNodeId");
					refreshList(focusNodeId);
				}
			}
		});

		Search search = (Search) this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {
			
			@Override
			public void search(SearchEnterEvent see) {
				String searchText = see.getText();
				// The shownum field value is passed on so that the rebuilt or searched tree
				// follows the current setting.
				boolean isShowNum = (boolean) getModel().getValue("shownum");
				if (StringUtils.isEmpty(searchText)) {
					// An empty search text rebuilds the whole tree, which refocuses the root node
					// and reloads the list for it.
					refreshAllBillTree(isShowNum);
					getView().updateView("operationrule_tree");
					return;
				}
				//按照名称或中文名搜索
				allBillTreeUtil.searchBillTreeByText(searchText, isShowNum);
			}
		});
		
	}
	
	@Override
    public void confirmCallBack(MessageBoxClosedEvent event)
    {
        String callBackId = event.getCallBackId();
        // Only the "del" confirmation answered with Yes deletes; Cancel or any other callback id
        // does nothing.
        if (callBackId.equals("del") && event.getResult() == MessageBoxResult.Yes)
        {
            delOperationRule();
            
        }
	}


	  /**
     * 对按钮操作进行校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e)
    {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate)(e.getSource());
        String operateKey = op.getOperateKey();
        // Only the delete operation is checked here; cancelling it means afterDoOperation never
        // shows the delete confirmation.
        if ("delete".equals(operateKey))
        {
        	EntryGrid eg = (EntryGrid) getView().getControl("operationruleobj_list");
        	int[] selectRows = eg.getSelectRows();
        	//无法判断是否全选，因此只判断是否全不选
        	if ((null == selectRows) || (0 == selectRows.length))
        	{
        		getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OperationRuleAssignPlugin_3", "bos-permission-formplugin", new Object[0]), 2500);
        		e.setCancel(true);
        		return;
        	}
        }
    }

   	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		boolean opSuccess = false;
		// A missing OperationResult is treated as success, so the follow-up confirmation or edit
		// page still appears.
		if (operationResult != null) {
			opSuccess = operationResult.isSuccess();
		} else {
			opSuccess = true;
		}

		if ("delete".equals(opKey)) {
			if (opSuccess) {
				delOperationRulevalidate();
			}
		} else if ("new".equals(opKey)) {
			if (opSuccess) {
				// New rules default to non-public ("0"); only the root "All" node makes them
				// public ("1").
				String isPublic = "0";
				TreeView tv = (TreeView) this.getView().getControl("operationrule_tree");
				// The tree's focus state can be empty, so the id cached by the last tree click is
				// used instead.
				String focusNodeId = tv.getTreeState().getFocusNodeId();
				if (StringUtils.isEmpty(focusNodeId)) {
					focusNodeId = getPageCache().get("pageCache_FocusNodeId");
				}
				//选择的是实体类型时，需要判断该实体是否有操作，没有操作则不能添加
				if (focusNodeId.endsWith("#entity")) {
					// Node ids for entity nodes carry the entity number between '|' and '@' and
					// end in "#entity". For example "p|demo_bill@demo_app#entity" gives
					// "demo_bill". This number is mapped through the form config to the entity
					// type id.
					String entityNum = getEntityNumFromNodeId(focusNodeId);
					List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNum);
					// An entity with no bound operations gets a notice and no edit page is opened.
					if (dataEntityOperate.isEmpty()) {
						getView().showTipNotification(ResManager.loadKDString("表单没有绑定任何操作，不能添加特殊数据权限规则，如存在历史数据，请手动禁用或删除。", "OperationRuleAssignPlugin_2", "bos-permission-formplugin", new Object[0]));
						return;
					}
				//选择的是'全部'节点，则添加的规则默认为公用规则
				} else if (focusNodeId.equals("root#FIRST")) {
					isPublic = "1";
				}
				//针对该节点实体做快捷创建操作
				String ruleId = ORM.create().genStringId("perm_operationrule");
				showOperationRuleEditPage(ruleId, focusNodeId, isPublic, null, null, null, true);
			}
		}

	}
	
	  //有选中的记录时，提示确认删除
    private void delOperationRulevalidate() {
    	// Only asks for confirmation; the real removal happens in delOperationRule after the user
    	// answers Yes.
    	EntryGrid eg = (EntryGrid) this.getView().getControl("operationruleobj_list");
		int[] selectRows = eg.getSelectRows();
		int count = selectRows.length;
		if(count>0){
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del", this);
			// The selected row count fills the %s placeholder, e.g. 3 selected rows produce a
			// prompt about 3 records; the "del" id routes the answer back to confirmCallBack.
			this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "OperationRuleAssignPlugin_4",
				"bos-permission-formplugin", new Object[] { count }), MessageBoxOptions.OKCancel, confirmCallBacks);
		}

	}

    /**
     * Sorts each selected row into deletable or failed: preset rules fail; private rules are
     * deletable only when disabled; public rules need the root node to be focused and no existing
     * entity still referencing them. It then deletes the accepted rows and shows one summary of
     * the failures.
     */
    private void delOperationRule()
    {
        EntryGrid eg = (EntryGrid)this.getView().getControl("operationruleobj_list");
        int[] selectRows = eg.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("operationruleobj_list");
        // Loads every enabled rule object row, grouped by rule id, e.g. rows
        // (r1,e1),(r1,e2),(r2,e3) give {r1:[e1,e2], r2:[e3]}; only the public rule reference check
        // uses this map.
        StringBuilder sql = new StringBuilder()
                .append("select foperationruleid , fentitytypeid from t_perm_operationruleobj where fobjenabled = '1' ");
        Map<String, List<String>> ids = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                Map<String, List<String>> resultMap = new HashMap<>();
                while(rs.next()){
                    String foperationruleid = rs.getString("foperationruleid");
                    String fentitytypeid = rs.getString("fentitytypeid");
                    resultMap.computeIfAbsent(foperationruleid,k -> new ArrayList<>()).add(fentitytypeid);
                }
                return resultMap;
            }
        });

        List delList = new ArrayList();
        List delIds = new ArrayList();
        List<OperateErrorInfo> errorInfolist =new ArrayList<>();
		//只选择了一条规则时，校验规则是否还存在
        if (selectRows.length == 1)
        {
            String opRuleId = entryEntity.get(selectRows[0]).getString("operationrule_id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(opRuleId, "perm_operationrule", "id");
            if (dynamicObject == null)
            {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新或关闭页面。", "OperationRuleAssignPlugin_5", "bos-permission-formplugin", new Object[0]));
                return;
            }
        }

        String clickNode = getPageCache().get("pageCache_FocusNodeId");
        // Rows are visited from last to first, so delList and delIds are filled in the same
        // descending order; delete relies on their positions matching when it reads each rule's
        // name from its row.
        for (int i = selectRows.length - 1; i >= 0; i--)
        {
            DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
            String id = dynamicObject.getString("operationrule_id");
            String isPreset = dynamicObject.getString("ispreset");
            String isPublic = dynamicObject.getString("ispublic");
            String name = dynamicObject.getString("name");
            String enable = dynamicObject.getString("enable");
            //预置数据不允许删除
            if (!StringUtils.isEmpty(isPreset) && (isPreset.equals("true") || isPreset.equals("1"))) {
            	OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
            	operateErrorInfo.setMessage(ResManager.loadKDString("%s：删除失败，系统预置数据不允许删除。", "OperationRuleAssignPlugin_6", "bos-permission-formplugin", new Object[] {name}));
            	errorInfolist.add(operateErrorInfo);
            	continue;
            } 
            
            // A rule whose ispublic is empty or anything other than "true" or "1" is private; it
            // is deleted only when disabled and skips the reference check.
            if (StringUtils.isEmpty(isPublic) || (!isPublic.equals("true") && !isPublic.equals("1"))) {
            	if (enable.equals("true")) {
            		OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
            		operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s：删除失败，“启用”状态的数据不允许删除。", "OperationRuleAssignPlugin_10", "bos-permission-formplugin", new Object[0]), name));
            		errorInfolist.add(operateErrorInfo);
            	} else {
            		delList.add(selectRows[i]);
                    delIds.add(id);
            	}
            	continue;
            } 
            
            //公有的规则只能在全部节点点击删除
            if (!"root#FIRST".equals(clickNode)) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
                operateErrorInfo.setMessage(ResManager.loadKDString("%s：删除失败，“公有”的特殊数据规则必须在“全部”节点才可删除。", "OperationRuleAssignPlugin_7", "bos-permission-formplugin", new Object[] {name}));
                errorInfolist.add(operateErrorInfo);
                continue;
            }
            
            // A rule with no enabled object rows gets null here, getExistEntities returns null for
            // it, and the rule counts as unreferenced.
            List<String> entityTypeIds = ids.get(id);
            // This call can also delete rule object rows that point at entities that no longer
            // exist, before this rule is judged.
            List<String> entities = getExistEntities(entityTypeIds);
            //判断该数据是否被引用, 未引用，则删除该数据，已引用，则提示信息
            if (null == entities || entities.isEmpty()) {
            	delList.add(selectRows[i]);
                delIds.add(id);
            } else {
            	int count = entities.size();
            	//该数据被超过3个表单引用的，则只列出前3个，后面加 "等"。
            	if (count > 3) {
                	List<String> idArray = entities.subList(0, 3);
                    String entityTypeAndName = getEntityTypeAndName(idArray);
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s：删除失败，该数据被“%2$s”等%3$s个表单引用。", "OperationRuleAssignPlugin_8", "bos-permission-formplugin", new Object[0]), name, entityTypeAndName, count));
                	errorInfolist.add(operateErrorInfo);
            	} else {
            		String entityTypeAndName = getEntityTypeAndName(entities);
                	OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
                	operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s：删除失败，该数据被表单“%2$s”引用。", "OperationRuleAssignPlugin_9", "bos-permission-formplugin", new Object[0]), name, entityTypeAndName));
                	errorInfolist.add(operateErrorInfo);
            	}
            }
        }
        // Deletion runs before the failure summary, so the accepted rows are removed even when
        // other selected rows failed.
        delete(delList, delIds);
        // The summary appears only when some row failed; when every row is accepted, only delete's
        // own success notice is shown.
        if (!CollectionUtils.isEmpty(errorInfolist)) {
    		OperationResult operationResult = new OperationResult();
    		ValidateResultCollection validateResultCollection = new ValidateResultCollection();
        	ValidateResult validateResult = new ValidateResult();
        	validateResult.setShowMessage(true);
        	validateResult.setSuccessPkIds(delIds);
        	validateResult.setAllErrorInfo(errorInfolist);
        	String delete = ResManager.loadKDString("删除","OperationRuleAssignPlugin_11", "bos-permission-formplugin", new Object[0]);
        	validateResultCollection.addValidateError(delete, validateResult);
        	operationResult.setValidateResult(validateResultCollection);
        	operationResult.setShowMessage(true);
        	operationResult.setBillCount(delIds.size());
        	operationResult.setBillCount(selectRows.length);
        	operationResult.setSuccessPkIds(delIds);
        	this.getView().showOperationResult(operationResult, delete);
        }
    }
    
    /**
     * Builds text such as "Name A（a），Name B（b）" using full-width commas and parentheses; an id
     * whose metadata load throws is logged and left out without adding a separator.
     */
    private String getEntityTypeAndName(List<String> entityTypeIds){
    	if (CollectionUtils.isEmpty(entityTypeIds)) {
    		return "";
    	}
    	StringBuilder entityInfo = new StringBuilder();
    	int size = entityTypeIds.size();
    	boolean isFirstTime = true;
    	for (int j = 0; j < size; j++) {
    		String entityTypeId = entityTypeIds.get(j);
    		String localEntityName = "";
    		try {
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityTypeId);
				localEntityName = dataEntityType.getDisplayName().getLocaleValue();
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
				continue;
			}
    		if (!isFirstTime) {
    			entityInfo.append('\uFF0C');
    		} else {
    			isFirstTime = false;
    		}
    		entityInfo.append(localEntityName).append('\uFF08').append(entityTypeId).append('\uFF09');
    	}
    	return entityInfo.toString();
    }
    
    //按列表元素个数生成 in 子句的参数占位符
    private String arrayToSql(List<String> array) {
    	// For example, three elements give "( ?,?,? )"; an empty or null list gives null, so
    	// callers must pass a non-empty list.
    	if (CollectionUtils.isEmpty(array)) {
    		return null;
    	}
    	StringBuilder sqlArray = new StringBuilder();
    	boolean isFiest = true;
    	for (String entityNum: array) {
    		if (isFiest) {
    			sqlArray.append("( ").append('?');
    			isFiest = false;
    		} else {
    			sqlArray.append(',').append('?');
    		}
    	}
    	sqlArray.append(" )");
    	return sqlArray.toString();
    }

    /**
     * Returns the subset of the given entity type ids that still exist in t_meta_entitydesign;
     * null input returns null, and an empty result means nothing still references the rule.
     */
    private List<String> getExistEntities(List<String> entityNums) {
    	if (CollectionUtils.isEmpty(entityNums)) {
    		return null;
    	}
    	StringBuilder sql = new StringBuilder();
    	sql.append("select fnumber from t_meta_entitydesign where fnumber in ").append(arrayToSql(entityNums));
    	List<String> existEntities = DB.query(DBRoute.meta, sql.toString(), entityNums.toArray(), new ResultSetHandler<List<String>>(){
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> result = new ArrayList<>(8);
				while (rs.next()) {
					String entityNum = rs.getString("fnumber");
					result.add(entityNum);
				}
				return result;
			}
    	});
    	//存在的实体少于引用的实体时，删除引用已不存在实体的规则条目
    	if (entityNums.size() > existEntities.size()) {
    		if (!CollectionUtils.isEmpty(existEntities)) {
    			entityNums.removeAll(existEntities);
    		}
    		if (!entityNums.isEmpty()) {
    			StringBuilder operationDelSql = new StringBuilder();
    			operationDelSql.append("DELETE FROM t_perm_operationruleobj WHERE fentitytypeid in ").append(arrayToSql(entityNums));
    			// This delete matches on fentitytypeid alone, so it removes rows for those missing
    			// entities under every rule, not only the rule being checked.
    			DB.execute(DBRoute.permission, operationDelSql.toString(), entityNums.toArray());
    		}
    		return existEntities;
    	} else {
    		return existEntities;
    	}
    }
    /**
     * Removes the given rules and their object rows in one transaction and writes the delete log;
     * only after that completes without an exception are the grid rows removed and success shown.
     */
    private void delete(List<Integer> delArray, List<String> opRuleIds)
    {
        // Nothing is deleted when either list is empty, e.g. when every selected row failed
        // validation.
        if (CollectionUtils.isEmpty(delArray)
        		|| CollectionUtils.isEmpty(opRuleIds)) {
        	return;
        }
        
        int count = delArray.size();
        int[] delRows = new int[count];
        for (int i = 0; i < count; i++) {
            delRows[i] = delArray.get(i);
        }
        
        String langStr = RequestContext.get().getLang().name();
        String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(this.getView(), "operationrule_tree");
        if (StringUtils.isEmpty(treeNodeId)) {
            treeNodeId = this.getPageCache().get("pageCache_FocusNodeId");
        }
        //需要判断是否实体or系统，方便取得系统
        String entityNum = "";
        String appId = "";
        // Entity and app ids are only parsed from entity nodes; on the root node both stay empty
        // strings in the log records.
        if (treeNodeId.endsWith("#entity")) {
            entityNum = getEntityNumFromNodeId(treeNodeId);
            appId = getAppIdFromNodeId(treeNodeId);
        }
        
        
        int size = opRuleIds.size();
        Map<String, Map<String, Object>> deleteLogMap = new HashMap(size);
        PermLogBusiType oprDelBusiType = null;
        // The log map is filled only when permission logging is enabled; otherwise it stays empty
        // and the log type stays null.
        if (PermCommonUtil.isEnablePermLog())
        {
            oprDelBusiType = PermLogService.getPermLogBusiType("opr_del");
            String opName = ConstantsHelper.getDel();
            //操作规则
            for (int i = 0; i < opRuleIds.size(); i++) {
            	String ruleId = opRuleIds.get(i);
                LogOprInfo logOprInfo = new LogOprInfo();
                Map<String, Object> logInfoMap = new HashMap(4);
                deleteLogMap.put(ruleId, logInfoMap);
                logInfoMap.put("esloginfo", logOprInfo);
                // The event image is captured before the delete so the log keeps the rule's state
                // prior to removal.
                logInfoMap.put("pre_data",OprLogHelper.oprEventImage(ruleId, langStr, false, oprDelBusiType, appId, entityNum, null));
                logOprInfo.setAppId(appId);
                logOprInfo.setEntityId(entityNum);
                logOprInfo.setOperationKey("baritem_del_operationrule");
                logOprInfo.setOperation(opName);
                logOprInfo.setOperationRuleId(ruleId);
                // Reads the name from the grid row at the same position, which depends on delArray
                // and opRuleIds being aligned.
                String opRuleName = (String)this.getModel().getValue("name", delArray.get(i));
                logOprInfo.setName(opRuleName);
            }
        }
        try(TXHandle h = TX.required()){
        	try {
        		// Rule objects that reference the rules are deleted first, then the rules
        		// themselves.
        		DeleteServiceHelper.delete("perm_operationruleobj", new QFilter[] { new QFilter("operationrule", "in", opRuleIds) });
        		DeleteServiceHelper.delete("perm_operationrule", new QFilter[] { new QFilter("id", "in", opRuleIds) });
        		// Both rule and rule object caches are cleared so later reads do not return the
        		// deleted rules.
        		CacheMrg.clearCache(CacheMrg.getType4OperationRule());
        		CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
        		//删除操作权限记录日志
        		String opFormNum = "perm_operationruleassign";
        		String currbizappnum = this.getView().getFormShowParameter().getAppId();
        		String opAppId = AppHelper.getCurAppId(opFormNum, currbizappnum);
        		OprLogHelper.add(oprDelBusiType, deleteLogMap, opFormNum, opAppId);
        	}catch(Exception e){
        		// On any exception the transaction is marked for rollback and the method returns,
        		// leaving the grid untouched and showing no success notice.
        		h.markRollback();
        		logger.error(e);
        		return;
        	}
        }
        // The grid rows are removed only after the transactional block completes without error.
        getModel().deleteEntryRows("operationruleobj_list", delRows);
        getView().updateView("operationruleobj_list");

        getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "OperationRuleAssignPlugin_12", "bos-permission-formplugin", new Object[0]));
    }

	

	private void afterTreeNodeClick(String nodeId) {
		// Every other handler reads this cached id, so it is written before anything else happens.
		getPageCache().put("pageCache_FocusNodeId", nodeId);
		
		Boolean publicEnable = Boolean.TRUE;
		Boolean buttonEnable = Boolean.TRUE;
		//根据点击的节点类型设置按钮和列的可用性
		if (nodeId.endsWith(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) {
			//第一层节点
			publicEnable = Boolean.FALSE;
		} else if (nodeId.endsWith("#cloud") || nodeId.endsWith("#app")) {
			//云、应用节点
			publicEnable = Boolean.FALSE;
			buttonEnable = Boolean.FALSE;
		} else if (nodeId.endsWith("#entity")) {
			//对于实体节点默认可以进行相应操作。
			publicEnable = Boolean.TRUE;
		}
		getView().setEnable(buttonEnable, "baritem_new_operationrule");
		getView().setEnable(buttonEnable, "baritem_del_operationrule");
		getView().setEnable(buttonEnable, "baritem_refresh");
		getView().setEnable(publicEnable, "baritem_specifydirector");
		getView().setEnable(publicEnable, "baritem_exceptuser");
		getView().setVisible(publicEnable, "enable");
		getView().setVisible(publicEnable, "director");
		getView().setVisible(publicEnable, "exceptuser");
		getView().setVisible(publicEnable, "exceptrole");
		getView().setVisible(publicEnable, "baritem_applyorg");
		getView().setVisible(!(publicEnable), "entities");
		// refreshList runs last and then enables or disables the director and excepted-user
		// buttons again according to the list's row count.
		refreshList(nodeId);
	}

	/**
	 * 刷新右侧列表
	 * 
	 * @param focusNodeId
	 */
	private void refreshList(String focusNodeId) {
		IDataModel dataModel = this.getModel();
		// The list is cleared first, so a blank node id with no cached id leaves it empty.
		dataModel.deleteEntryData("operationruleobj_list");
		
		if (StringUtils.isBlank(focusNodeId)) {
			focusNodeId = getPageCache().get("pageCache_FocusNodeId");
			if (StringUtils.isBlank(focusNodeId)) {
				return;
			}
		}
		//规则及规则对象数据
		TreeMap<String,Map<String, Object>> ruleObjMap = null;
		Set<String> ruleIdSet = new HashSet(16), ruleObjIdSet = new HashSet(16);
		boolean isPublicNode = false;
		// Entity nodes load that entity's rules plus public ones, and the root suffix loads public
		// rules only; cloud and app nodes leave the map null.
		if (focusNodeId.endsWith("#entity")) {
			String entityNum = getEntityNumFromNodeId(focusNodeId);
			String appId = getAppIdFromNodeId(focusNodeId);
			ruleObjMap = queryOpRuleObjInfo(entityNum, appId, false, ruleIdSet,ruleObjIdSet);
		} else if (focusNodeId.endsWith(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) {
			isPublicNode = true;
			ruleObjMap = queryOpRuleObjInfo(null, null, true, ruleIdSet,ruleObjIdSet);
		}
		loadOpRuleObjData(ruleObjMap, ruleIdSet,ruleObjIdSet, isPublicNode);
		
		int listRowCount = dataModel.getEntryRowCount("operationruleobj_list");
		IFormView view = getView();
		
		if (listRowCount == 0) {
			view.setEnable(Boolean.FALSE, "baritem_specifydirector");
			view.setEnable(Boolean.FALSE, "baritem_exceptuser");
		} else {
			view.setEnable(Boolean.TRUE, "baritem_specifydirector");
			view.setEnable(Boolean.TRUE, "baritem_exceptuser");
		}

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("operationruleobj_list");
		Map<String, String> dataStatus = new HashMap(listRowCount);
		// Stores each row's enable value, e.g. row 0 enabled gives "data_status_0" = "true", as
		// the baseline that hasEnableChanged compares against.
		for (int i = 0; i < listRowCount; i++) {
			dataStatus.put(DATA_STATUS_PRE + i, entryEntity.get(i).getString(PROP_ENABLE));
		}
		getPageCache().put(dataStatus);
	}
	
	@Override
	protected void setOtherEntryColumn(int row, Map<String, Object> rowMap, boolean isPublicNode) {
		// Copies the operation, name and type display values from the row map, and fills the
		// entities column with the entities listed for this rule id.
		String operationRuleId = (String)rowMap.get("operationrule_id");
        //赋值到分录
        this.getModel().setValue("operation", rowMap.get("operation"), row);
        this.getModel().setValue("name", rowMap.get("name"), row);
        this.getModel().setValue("operation_type", rowMap.get("operation_type"), row);
        this.getModel().setValue("entities", this.getLinkLabel(getPublicRuleEntities(null, isPublicNode).get(operationRuleId)), row);
	}


	private String getEntityNumFromNodeId(String pNodeId){
		String entityNum =  AllFuncPermTreeUtil.getEntityNumFromNodeId(pNodeId);
		//由表单编码取得实体编码
		entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
		return entityNum;
	}
	
	private String getAppIdFromNodeId(String pNodeId){
		// Takes the text between the first '@' and the first '#', e.g. "a|bill_x@app_y#entity"
		// gives "app_y".
		String entityNum = pNodeId.substring(pNodeId.indexOf('@') + 1, pNodeId.indexOf('#'));
		return entityNum;
	}
	
	
	/**
	 * Empty body without a super call, so entry row clicks do nothing on this page.
	 */
	@Override
	public void entryRowClick(RowClickEvent rce) {
	}
	
	  @Override
	  public void closedCallBack(ClosedCallBackEvent event)
	    {
	        super.closedCallBack(event);
	        String actionId = event.getActionId();
	        // Any closing page whose action id starts with "perm_operationrule_edit" reloads the
	        // list for the cached node.
	        if (actionId.startsWith("perm_operationrule_edit"))
	        {
	            String focusNodeId = getPageCache().get("pageCache_FocusNodeId");
	            refreshList(focusNodeId);
	        }
	        
	    }

	/**
	 * Empty body without a super call, so nothing extra runs after data binding.
	 */
	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// Runs in order: cache the administrator's apps, disable the two row-dependent buttons,
		// then build the tree, which focuses the root and loads its list.
		loadSomeInfoToPageCache();

		getView().setEnable(Boolean.FALSE, "baritem_specifydirector");
		getView().setEnable(Boolean.FALSE, "baritem_exceptuser");
		
		refreshAllBillTree(false);
		
	}
	
	/**
	 * Caches the apps the current user administers, expanded with their extension apps, as JSON
	 * under "pageCache_adminChargeApp"; when the user administers none, nothing is stored.
	 */
	private void loadSomeInfoToPageCache(){
		//获取当前用户负责管理的应用
		Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
		List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
		if (!CollectionUtils.isEmpty(adminChargeApps)) {
			//补充对应的扩展应用
			adminChargeApps = PermCommonUtil.getExtAppByAppId(adminChargeApps);
			getPageCache().put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
		}
	}
	
	
    /**
     * Returns rule rows for the list, keyed by getOrderBy in a TreeMap so iteration follows that
     * key order. The public-only path returns rule fields alone. The entity path joins rule
     * objects, drops stale disabled rows and adds enable state. It also fills ruleIdSet and
     * ruleObjIdSet for the caller.
     */
    private TreeMap<String, Map<String, Object>> queryOpRuleObjInfo(String entityNum, String appId, boolean isPublic,Set<String> ruleIdSet, Set<String> ruleObjIdSet) {
    	String ruleId = "ruleId", ruleObjId = "ruleObjId";
    	TreeMap<String,Map<String, Object>> result = new TreeMap<>();
    	StringBuilder sbOpRuleSelField = new StringBuilder();
		sbOpRuleSelField.append("id").append(' ').append(ruleId).append(", ")
						.append(PROP_NAMNE).append(", ")
						.append("operation_key, ")
						.append("operation_type").append(", ")
						.append("ispublic").append(", ")
						.append("ispreset").append(", ")
						.append("rule");
		String opRuleSelField = sbOpRuleSelField.toString();
		// Splits on commas with any surrounding whitespace, giving ["id
		// ruleId","name","operation_key",...]; the first element is then replaced by the alias
		// alone, so the join selects "ruleId".
		String[] operationRuleSelArray = opRuleSelField.split("\\s*[,]\\s*");
		//规则表和规则对象表都有一个ID，所以要进行区分
		operationRuleSelArray[0] = ruleId; 

		StringBuilder sbOpRuleObjSelField = new StringBuilder();
		sbOpRuleObjSelField.append("id").append(' ').append(ruleObjId).append(", ")
						.append("operationrule.id").append(", ")
						.append("entitytype.id").append(", ")
						.append("objenabled");
		String opRuleObjSelField = sbOpRuleObjSelField.toString();
		String[] opRuleObjSelArray = opRuleObjSelField.split("\\s*[,]\\s*");
		opRuleObjSelArray[0] = ruleObjId;

        //这里从模版获取描述，所以entityNumber为bos_billtpl
        Map<String, String> templateOpInfoMap = OperationHelper.getOperationInfoMap("bos_billtpl");

		//获取该实体操作的操作类型化后的编号和名称
		Map<String, String> curEntityOpInfoMap = OperationHelper.getOperationTypeInfoMap(entityNum);
		
		// Maps operation keys to names; whenever a row has an operation key, this map's name
		// replaces the type-based name.
		Map<String, String> operationKeyMap = OperationHelper.getOperationInfoMap(entityNum);
		
		boolean existNoOperationRule = false;
        QFilter[] filterArr = null;

        if (isPublic) {
        	filterArr = new QFilter[] { new QFilter("ispublic", "=", "1") };
        } else {
        	// Entity nodes match rules for this entity and app, combined by or with public rules,
        	// so public rules also appear under every entity.
        	filterArr = new QFilter[]{new QFilter("entitytype", "=", entityNum).and(new QFilter("bizapp", "=", appId)).or(new QFilter("ispublic", "=", "1"))};
        }
        ORM orm = ORM.create();
        // Both datasets are closed when the block ends, including on the early return of the
        // public path.
        try (DataSet opRuleDataSet = orm.queryDataSet(this.getClass().getName(), "perm_operationrule",
                opRuleSelField, filterArr);
        		DataSet resultDataSet = getResultDataSet(entityNum, appId, isPublic, ruleId, operationRuleSelArray,opRuleObjSelField, opRuleObjSelArray, orm, opRuleDataSet);){
            Iterator<Row> resultIter = resultDataSet.iterator();
            //是否系统预置
            String ispreset = null;
            //是否公有规则
            String ispublic = null;
            //实体的所有字段
            Set<String> fieldKeys = null;
            //如果没有实体类型，则是进行公共规则查询，不需要其他细节操作
            MainEntityType entityTypeInfo = null;
            // With no entity number (the public path), rows are stored without enable state or
            // object ids, and the two id sets are left unfilled.
            if (!StringUtils.isNotEmpty(entityNum)) {
            	while (resultIter.hasNext()) {
                    Row row = resultIter.next();
                    String opRuleId = row.getString(ruleId);
                    String opRuleName = row.getString(PROP_NAMNE);
                    String opType = row.getString("operation_type");
                    String opKey = row.getString("operation_key");
                    ispublic = row.getString("ispublic");
                    ispreset = row.getString("ispreset");
                    String opName = templateOpInfoMap.get(opType);
                    if (StringUtils.isNotEmpty(opKey) && operationKeyMap!=null) {
                    	opName = operationKeyMap.get(opKey);
					}
                    Map<String, Object> oneOfResult = new HashMap<>();
                    oneOfResult.put("id", opRuleId);
                    oneOfResult.put("operationrule_id", opRuleId);
                    oneOfResult.put("operation", opName);
                    oneOfResult.put(PROP_NAMNE, opRuleName);
                    oneOfResult.put("operation_type", opType);
                    oneOfResult.put("ispublic", ispublic);
                    oneOfResult.put("operation_key",opKey);
                    oneOfResult.put("ispreset",ispreset);
                    //可排序
                    result.put(getOrderBy(opKey, ispublic, ispreset, opRuleId), oneOfResult);
                }
            	return result;
            }
            entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
            if (null != entityTypeInfo && null != entityTypeInfo.getAllFields()) {
            	fieldKeys = entityTypeInfo.getAllFields().keySet();
            }
            //规则字段已不属于当前实体的未启用规则整行跳过
            rowLoop:
            while (resultIter.hasNext()) {
                Row row = resultIter.next();
                String opRuleId = row.getString(ruleId);
                // Every rule id is recorded here, before the skip checks, so ruleIdSet also holds
                // rules whose rows are dropped below.
                ruleIdSet.add(opRuleId);
                // A rule with no matching object row from the left join has null objenabled, which
                // counts as disabled.
                Boolean objEnable = ((null == row.get("objenabled")) ? false : (Boolean)row.get("objenabled"));
                objEnable = ((null == objEnable) ? false : objEnable);
                //如果有实体类型，则需要判断实体类型的字段是否改动
                if (StringUtils.isNotEmpty(entityNum)) {
                    String rule = row.getString("rule");
		            Set<String> ruleFields = PermFormCommonUtil.parseFilterGrid(rule);
		            //针对规则语法解析的字段，判断是否被修改，是否是当前实体包含的字段
		            for (String fieldName : ruleFields) {
		            	if (StringUtils.isEmpty(fieldName)) {
		            		continue;
		            	}
		            	// Only disabled rows are dropped, when the rule's filter uses a field the
		            	// entity no longer has, or (below) a property not found or without an
		            	// alias; enabled rows are always kept.
		            	if ((null != objEnable) && objEnable.equals(Boolean.FALSE) && (null != fieldKeys) && !fieldKeys.contains(fieldName)) {
		            		continue rowLoop;
		            	}
		            	if(null != entityTypeInfo && objEnable.equals(Boolean.FALSE)){
		            		IDataEntityProperty prop = entityTypeInfo.findProperty(fieldName);
		            		if (null == prop || StringUtils.isEmpty(prop.getAlias())) {
		            			continue rowLoop;
		            		}
		            	}
		            }
                }
                String opRuleObjId = row.getString(ruleObjId);
                String opRuleName = row.getString(PROP_NAMNE);
                String opType = row.getString("operation_type");
                String opKey = row.getString("operation_key");
                ispublic = row.getString("ispublic");
                ispreset = row.getString("ispreset");
                
                // Public disabled rules whose operation type this entity does not have are dropped
                // entirely.
                if ((null == curEntityOpInfoMap.get(opType)) && "1".equals(ispublic) && objEnable.equals(Boolean.FALSE)) {
    				continue;
    			}
                
                // Any kept row with an unknown operation type sets the flag, and one notice is
                // shown after the loop.
                if((null == curEntityOpInfoMap.get(opType))){
                	existNoOperationRule = true;
                }
                
                String opName;
                // Public rule names come from the bos_billtpl template map; private ones come from
                // this entity's page-cached names.
                if ("1".equals(ispublic)) {
                	opName = templateOpInfoMap.get(opType);
                } else {
                	//非公有规则从页面缓存获取当前实体的操作名称
                	opName = getOperationName(entityNum, opType);
                }
                if (StringUtils.isNotEmpty(opKey) && operationKeyMap!=null) {
                	opName = operationKeyMap.get(opKey);
				}
                
                Map<String, Object> oneOfResult = new HashMap<>();
                oneOfResult.put("operationruleobj_id", opRuleObjId);
                oneOfResult.put("id", opRuleId);
                oneOfResult.put("operationrule_id", opRuleId);
                oneOfResult.put("operation", opName);
                oneOfResult.put(PROP_NAMNE, opRuleName);
                oneOfResult.put("operation_type", opType);
                oneOfResult.put("objenabled", objEnable);
                oneOfResult.put(PROP_ENABLE, objEnable);
                oneOfResult.put("ispublic", ispublic);
                oneOfResult.put("operation_key", opKey);
                oneOfResult.put("ispreset",ispreset);
                //可排序
                result.put(getOrderBy(opKey, ispublic, ispreset, opRuleId), oneOfResult);
                // Only object ids of rows actually placed in the result are collected.
                ruleObjIdSet.add(opRuleObjId);
            }
            
            if (existNoOperationRule) {
            	getView().showTipNotification(ResManager.loadKDString("已被删除的操作或非实体操作存在历史规则，注意操作字段为空的数据，请及时删除或禁用。", "OperationRuleAssignPlugin_16", "bos-permission-formplugin", new Object[0]));
            }
        }
        return result;
    }

    /**
     * With null entity and app and the public flag set, the rule dataset itself is returned.
     * Otherwise rules are left-joined on ruleId = operationrule.id with this entity and app's rule
     * objects, so rules without an object row still appear with null object columns.
     */
    private DataSet getResultDataSet(String entityNum, String appId, boolean isPublic, String ruleId, String[] operationRuleSelArray, String opRuleObjSelField, String[] opRuleObjSelArray, ORM orm, DataSet opRuleDataSet) {
        DataSet resultDataSet ;
        //只查询公有规则的数据
		if (entityNum == null && appId == null && isPublic) {
			resultDataSet = opRuleDataSet;
		} else {
			try (DataSet opRuleObjDataSet = orm.queryDataSet(this.getClass().getName(),
					"perm_operationruleobj", opRuleObjSelField,
					new QFilter[] { new QFilter("entitytype.id", "=", entityNum), new QFilter("bizapp", "=", appId) })) {
				resultDataSet = opRuleDataSet
						.join(opRuleObjDataSet, JoinType.LEFT)
                        .on(ruleId, "operationrule.id")
                        .select(operationRuleSelArray, opRuleObjSelArray)
                        .finish();

			}
		}
		return resultDataSet;
    }
    
    private String getOrderBy(String opKey, String isPublic, String isPreset, String id) {
		// Flags are inverted: "1" or a case-insensitive "true" becomes "0", anything else becomes
		// "1"; e.g. isPublic "1" and isPreset "false" pass "0" and "1" to getOrderKey.
		if ("1".equals(isPublic) || Boolean.parseBoolean(isPublic)) {
			isPublic = "0";
		}else {
			isPublic = "1";
		}
		if ("1".equals(isPreset) || Boolean.parseBoolean(isPreset)) {
			isPreset = "0";
		}else {
			isPreset = "1";
		}
		return getOrderKey(opKey, isPublic, isPreset, id);
	}

    //使用页面缓存的方式，获取当前实体的操作名称
    private String getOperationName(String entityNumber, String opType){
    	// The per-entity JSON map under "cacheOperationNameType_<entity>" is built on first use; a
    	// missing type triggers one reload from OperationHelper, after which the name may still be
    	// null.
    	String opNameJson = getPageCache().get("cacheOperationNameType_" + entityNumber);
    	//判断无缓存，则初始化缓存
    	if (StringUtils.isEmpty(opNameJson)) {
    		initOpInfoCache(entityNumber);
    		opNameJson = getPageCache().get("cacheOperationNameType_" + entityNumber);
    	}
    	JSONObject opNameMap = JSONObject.parseObject(opNameJson);
    	String opName = opNameMap.getString(opType);
    	if (StringUtils.isEmpty(opName)) {
    		updateOpInfoCache(opNameMap, entityNumber);
    		opName = opNameMap.getString(opType);
    	}
    	return opName;
    }
    
    //初始化实体的操作编码和操作名称。
    private void initOpInfoCache(String entityNumber){
    	// Starts from an empty JSON object so the cache holds exactly the entity's current
    	// operation types.
    	JSONObject opInfoJsonMap = new JSONObject();
    	updateOpInfoCache(opInfoJsonMap, entityNumber);
    }
    //将最新的操作编码和操作名称更新到缓存中
    private void updateOpInfoCache(JSONObject opInfoMap, String entityNumber){
    	Map<String, String> newOperationInfoMap = OperationHelper.getOperationTypeInfoMap(entityNumber);
    	// Fresh entries overwrite matching keys, while keys no longer returned stay in the cached
    	// map.
    	opInfoMap.putAll(newOperationInfoMap);
    	getPageCache().put("cacheOperationNameType_" + entityNumber, opInfoMap.toJSONString());
    }
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change entry is used, for both its row index and its new value.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propName = e.getProperty().getName();
        if ("enable".equals(propName)) {
        	enable(rowIndex, (Boolean)changeData.getNewValue());
        } else if ("shownum".equals(propName)) {
        	boolean isShowNum = (boolean) getModel().getValue("shownum");
        	// A changed shownum setting rebuilds the tree and clears the search box, because the
        	// old search results came from the previous tree.
        	refreshAllBillTree(isShowNum);
        	Search search = (Search) this.getControl("searchap");
        	search.setSearchKey("");
        }
	}
	
    //只有满足业务规则才准许禁用
    private void enable(int rowIndex, Boolean enable){
    	
    	// This guard also stops the change caused by the revert below: if a disable fails, the
    	// value is set back to true and propertyChanged fires again, but the cache still holds
    	// "true", so nothing repeats.
    	if (!hasEnableChanged(rowIndex, enable)) {
    		return;
    	}
    	
        String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(getView(), "operationrule_tree");
        if (StringUtils.isEmpty(treeNodeId)) {
        	treeNodeId = getPageCache().get("pageCache_FocusNodeId");
        }
        String entityNum = getEntityNumFromNodeId(treeNodeId);
        String appId = getAppIdFromNodeId(treeNodeId);
        
        String opObjId = (String)getModel().getValue("operationruleobj_id", rowIndex);
        String opRuleId = (String)getModel().getValue("operationrule_id",rowIndex);
		
        if(enable(opObjId, opRuleId, entityNum, appId, enable, rowIndex)){
			return;
		}else {
			// When saving fails, the checkbox is set back to its previous value.
			getModel().setValue(PROP_ENABLE, !enable, rowIndex);
			return;
		}
    }
    
    /**
     * Saves one rule object for the single entity and app pair; an empty rule id or an empty save
     * result returns false so the caller reverts the checkbox.
     */
    private boolean enable(String opObjId, String opRuleId,String entityTypeId, String appId, Boolean enable, int rowIndex) {
    	if (StringUtils.isEmpty(opRuleId)) {
    		return false;
    	}
    	
    	Map<String, List<String>> entityAppMap = new HashMap<>(1);
    	entityAppMap.computeIfAbsent(entityTypeId, v -> new ArrayList<>(1)).add(appId);
    	//封装单个对象
        List<DynamicObject> objList = saveOperationRuleObj(opRuleId, opObjId, entityAppMap, enable);
        if(objList.isEmpty()){
        	return false;
        }
        opObjId = objList.get(0).getPkValue().toString();
        
        if (enable) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("启用成功。", "OperationRuleAssignPlugin_19", "bos-permission-formplugin", new Object[0]));
        } else {
            getView().showSuccessNotification(
                    ResManager.loadKDString("禁用成功。", "OperationRuleAssignPlugin_20", "bos-permission-formplugin", new Object[0]));
        }
        // After a successful save the cached status is updated, so a later toggle of this row
        // compares against the new value.
        getPageCache().put(DATA_STATUS_PRE + rowIndex, enable.toString());
        
        // The saved object's key is written into the row, and the next toggle of this row passes
        // it back.
        getModel().setValue("operationruleobj_id", opObjId, rowIndex);
        return true;
	}
    
    private boolean hasEnableChanged(int rowIndex, Boolean newEnable) {
		String oldStatus = getPageCache().get(DATA_STATUS_PRE + rowIndex);
		// An absent cache entry parses as false, so a row with no stored status behaves as if it
		// was disabled; for example, setting it to true counts as a change, setting it to false
		// does not.
		if (newEnable.booleanValue() == Boolean.parseBoolean(oldStatus)) {
			return false;
		}
		return true;
	}

	/**
	 * 刷新所有单据的树形
	 */
	private void refreshAllBillTree(boolean isShowNum) {
		TreeView tree = (TreeView) this.getView().getControl("operationrule_tree");
		// All nodes are removed first so the rebuilt tree does not duplicate them.
		tree.deleteAllNodes();
		TreeNode allBillTree = allBillTreeUtil.initTree(true, isShowNum);//重新加载树节点
		// The rebuilt tree is also stored as JSON under "pageCache_allBillTree".
		getPageCache().put("pageCache_allBillTree", SerializationUtils.toJsonString(allBillTree));
		tree.addNode(allBillTree);
		tree.focusNode(allBillTree);
		// afterTreeNodeClick is called directly with the root id, so the cached node, buttons and
		// list all match the root.
		afterTreeNodeClick(allBillTree.getId());
	}
}
