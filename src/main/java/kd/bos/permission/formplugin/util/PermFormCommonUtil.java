/*
 * Static helpers shared by the permission form plugins, with no shared state except a logger. The
 * value helpers read and write IDataModel fields: a negative row index means the header and a
 * non-negative one means that entry row. The id helpers gather ids from grid rows. The query
 * helpers read metadata tables through DB.query, filling a map or list captured by the handler.
 * The F7 builders each create a list show parameter and then apply filters in a fixed order: a
 * serialized QFilter from the page cache, or else an id list from the cache, and then the
 * exclusion filters. The remaining methods build admin-scope messages, close client forms and
 * mostly pass calls through to the permission cache helpers.
 */
package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionQuery;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermFormCommonUtil {
    /**
     * Shared message for the IllegalArgumentException thrown by the four IDataModel helpers when
     * the model is null.
     */
    private static final String MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL = "IDataModel can not be null";
    /**
     * Used only for warnings in getRuntimeFormName and cancelShowFormDataRights, where failures
     * are logged instead of rethrown.
     */
    private static Log logger = LogFactory.getLog(PermFormCommonUtil.class);

    /**
     * Writes a field value: any negative rowIndex targets the header field, and zero or more
     * targets that row of the entry that owns propName. For example, rowIndex -1 calls
     * setValue(propName, value) and rowIndex 2 calls setValue(propName, value, 2).
     */
    public static void setData(String propName, int rowIndex, IDataModel iDataModel, Object value) {
        if (iDataModel == null) {
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
        }
        if (rowIndex < 0) {
            iDataModel.setValue(propName, value);
        } else {
            iDataModel.setValue(propName, value, rowIndex);
        }
    }

    /**
     * Writes only when the value differs, so an unchanged value never reaches setValue. The old
     * value is read with the same header or row rule as setData, so the read and the write hit the
     * same cell.
     */
    public static void setDataIfChange(String propName, int rowIndex, IDataModel iDataModel, Object value) {
        if (iDataModel == null) {
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
        }

        //获得原值，相同则直接返回
        Object oldValue = null;
        // Any negative row index reads the header value here.
        if (rowIndex < 0) {
            oldValue = iDataModel.getValue(propName);
        } else {
            oldValue = iDataModel.getValue(propName, rowIndex);
        }
        // Objects.equals treats two nulls as equal, but it does not match across numeric types: an
        // old Integer 5 and a new Long 5 are unequal, so the write still happens.
        if (oldValue == value || Objects.equals(oldValue, value)) {
            return;
        } else {
            // Delegates to setData so the row index rule stays in one place.
            setData(propName, rowIndex, iDataModel, value);
        }
    }

    /**
     * Returns the base data id as a string, or null when there is no id or the id is Long 0.
     * Because loadBaseDataIdObj widens Integer to Long, an Integer 0 also gives null, and an
     * Integer 123 gives "123".
     */
    public static String loadBaseDataId(String propName, int rowIndex, IDataModel iDataModel) {
        if (iDataModel == null) {
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
        }

        Object id = loadBaseDataIdObj(propName, rowIndex, iDataModel);
        // Only a Long 0 is treated as empty here; another numeric zero type, such as a String "0",
        // would come back as "0".
        return (id == null || id.equals(0L)) ? null : id.toString();
    }

    /**
     * Reads the companion "<propName>_id" field, so propName "org" reads "org_id", using the same
     * negative-row header rule as setData.
     */
    public static <T> T loadBaseDataIdObj(String propName, int rowIndex, IDataModel iDataModel) {
        if (iDataModel == null) {
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
        }
        Object idObj = rowIndex < 0 ? iDataModel.getValue(propName + "_id")
                : iDataModel.getValue(propName + "_id", rowIndex);
        // Integer 类型的 id 统一转为 Long
        if (Integer.class.isInstance(idObj)) {
            // Widening Integer to Long lets callers compare ids as Long whatever width the field
            // stores.
            return (T) Long.valueOf(((Integer) idObj).intValue());
        }
        // The cast to T is unchecked, so a caller that expects the wrong type fails with
        // ClassCastException at its own assignment, not here.
        return (T) idObj;
    }
    /**
     * Resolves a dotted path recursively: "a.b.c" reads the DynamicObject under "a" and then
     * resolves "b.c" on it, until a segment with no dot is read with get. If an intermediate
     * object is null, the next call throws NullPointerException on entity.get or getDynamicObject.
     */
    @SuppressWarnings("unchecked")
	public static <PROPERTY_TYPE> PROPERTY_TYPE getEntityProperty(DynamicObject entity, String propertyName) {
		int firstPointIndex = propertyName.trim().indexOf('.');
		if (firstPointIndex < 0) {
			return (PROPERTY_TYPE) entity.get(propertyName);
		}

		String subPropertyName = propertyName.substring(0, firstPointIndex);
		DynamicObject subEntity = entity.getDynamicObject(subPropertyName);
		return getEntityProperty(subEntity, propertyName.trim().substring(firstPointIndex + 1));
    }
    
    /**
     * Builds a dotted display name for a property path, such as "entry.qty". Segments are split on
     * dots with optional surrounding whitespace, and each one is looked up on the current type. A
     * missing display name contributes "". Only an EntryProp segment moves the lookup into its
     * entry item type; any other segment leaves the type unchanged, so the next segment is still
     * resolved on the same type.
     */
    public static String getEntityPropertyDisplayName(DynamicObjectType dynamicObjectType, String propertyName) {
        Object currentType = dynamicObjectType;
        // The deque only keeps the names in path order; nothing is popped, so an ordinary list
        // would behave the same.
        BlockingDeque<String> displayNameStack = new LinkedBlockingDeque<String>();
        String[] propertyNameArray = propertyName.split("\\s*[.]+\\s*");
        for (String subPropertyName : propertyNameArray) {
            DynamicProperty subProperty = ((DynamicObjectType) currentType).getProperty(subPropertyName);
            LocaleString subPropertyLocaleDisplayName = subProperty.getDisplayName();
            String subPropertyDisplayName = subPropertyLocaleDisplayName == null ? ""
                    : subPropertyLocaleDisplayName.toString();
            displayNameStack.offerLast(subPropertyDisplayName);
            if (EntryProp.class.isInstance(subProperty)) {
                EntryProp entryProp = EntryProp.class.cast(subProperty);
                EntryType entryType = (EntryType) entryProp.getItemType();
                currentType = entryType;
            }

        }
        // Joins the names with '.' and adds no trailing dot. For example, names ["Order", "Lines",
        // "Qty"] give "Order.Lines.Qty".
        Iterator<String> displayNameIterator = displayNameStack.iterator();
        StringBuilder displayNameBuffer = new StringBuilder();
        while (displayNameIterator.hasNext()) {
            displayNameBuffer.append(displayNameIterator.next());
            if (displayNameIterator.hasNext()) {
                displayNameBuffer.append('.');
            }
        }
        return displayNameBuffer.toString();
    }

    /**
     * Returns the selected row indexes of an entry grid. When the control is not an EntryGrid
     * (including null) or the grid reports no selection, it falls back to a one-element array
     * holding the model's current row of that entry.
     */
    public static int[] getSelectedRowIndexArray(IFormView iFormView, IDataModel iDataModel, String listKey) {
        Control listControl = iFormView.getControl(listKey);
        if (!EntryGrid.class.isInstance(listControl)) {
            return new int[] { iDataModel.getEntryCurrentRowIndex(listKey) };
        }
        EntryGrid entryGrid = EntryGrid.class.cast(listControl);
        AbstractGrid.GridState gridState = entryGrid.getEntryState();
        int[] selectedRowIndexArray = gridState.getSelectedRows();
        // A null or empty selection array is replaced, so this method never returns an empty
        // array.
        return selectedRowIndexArray == null || selectedRowIndexArray.length == 0
                ? new int[] { iDataModel.getEntryCurrentRowIndex(listKey) } : selectedRowIndexArray;

    }

    /**
     * 
     * <p>
     * 根据列表的选中行获取其主键值
     * </p>
     * 
     * @param iFormView
     * @param iDataModel
     * @param listKey          列表标识
     * @param idPropertyName   列表中id字段名称
     * @return
     */
    public static Set<String> getSelectedIdSet(IFormView iFormView, IDataModel iDataModel, String listKey,
            String idPropertyName) {
        int[] selectedListIndexArray = getSelectedRowIndexArray(iFormView, iDataModel, listKey);
        if (selectedListIndexArray == null || selectedListIndexArray.length == 0) {
            return Collections.EMPTY_SET;
        }

        // Capacity is the number of selected rows, since each row adds at most one id.
        Set<String> idSet = new HashSet<String>(selectedListIndexArray.length);
        for (int selectedListIndex : selectedListIndexArray) {
            // Negative indexes are skipped. The value is cast to String, so idPropertyName must
            // hold string ids or a ClassCastException is thrown.
            if (selectedListIndex >= 0) {
                String id = (String) iDataModel.getValue(idPropertyName, selectedListIndex);
                // Empty ids are not added, and duplicate ids collapse because the result is a set.
                if (!StringUtils.isEmpty(id)) {
                    idSet.add(id);
                }
            }
        }
        return idSet;
    }

    /**
     * 
     * <p>
     * 根据列表的所有行获取其主键值
     * </p>
     * 
     * @param iDataModel
     * @param listKey          列表标识
     * @param idPropertyName   列表中id字段名称
     * @return
     */
    public static Set<String> getAllListIdSet(IDataModel iDataModel, String listKey, String idPropertyName) {
        Set<String> idSet = new HashSet<String>();
        // The row count comes from the model, while the values are read straight from the entry
        // collection rows.
        int listRowCount = iDataModel.getEntryRowCount(listKey);
        String id = null;
        DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);
        for (int index = 0; index < listRowCount; index++) {
            // String values are used as they are, a DynamicObject contributes its primary key as a
            // string, and a Long is converted with toString.
            Object value = entryEntity.get(index).get(idPropertyName);
            if (value instanceof String) {
                id = (String) value;
            } else if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getPkValue().toString();
            } else if (value instanceof Long) {
                id = value.toString();
            }
            if (!StringUtils.isEmpty(id)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * 
     * 获取所有列表中的ID
     * 
     * @param dataModel
     * @param entryKey
     *            分录标识
     * @param propertyNum
     *            属性标识
     * @return
     */
    public static Set<Long> getAllLongIdSet(IDataModel dataModel, String entryKey, String propertyNum) {
        // Collects Long ids from every row of an entry. No rows gives an empty mutable set rather
        // than null.
        int rowCount = dataModel.getEntryRowCount(entryKey);
        if (rowCount <= 0) {
            return new HashSet<>(0);
        }
        Set<Long> idSet = new HashSet<>(rowCount);
        for (int index = 0; index < rowCount; index++) {
            Long id = null;
            Object value = dataModel.getValue(propertyNum, index);
            // A DynamicObject value contributes its primary key, which is cast to Long, so a
            // non-Long key throws ClassCastException. A plain Long value is used directly, and any
            // other value, including null, adds nothing.
            if (value instanceof DynamicObject) {
                id = (Long) ((DynamicObject) dataModel.getValue(propertyNum, index)).getPkValue();
            } else if (value instanceof Long) {
                id = (Long) value;
            }
            if (id != null) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * <p>
     * 创建一个树节点
     * </p>
     * 
     * @param nodeId
     * @param nodeText
     * @param customParams 依次为父节点id、是否父节点、节点数据
     * @return
     */
    public static TreeNode createTreeNode(String nodeId, String nodeText, Object... customParams) {
        // customParams are positional: [parentId, isParent, data]. Any that are missing default to
        // parentId null, isParent true and data null. For example, createTreeNode("1", "A") makes
        // a parent node with no parent id, and createTreeNode("2", "B", "1", false) makes a leaf
        // under "1".
        String parentId = (customParams == null || customParams.length <= 0) ? null : (String) customParams[0];
        // A second argument that is not a Boolean, or a null one, throws at this cast or on
        // unboxing.
        boolean isParent = (customParams == null || customParams.length <= 1) ? true : (boolean) customParams[1];
        Object data = (customParams == null || customParams.length <= 2) ? null : customParams[2];

        TreeNode treeNode = new TreeNode(parentId, nodeId, nodeText, isParent, data);

        return treeNode;
    }

    /**
     * 获取树表的focusNodeId
     * 
     * @param iFormView
     * @param treeKey
     * @return
     */
    public static String getSelectedTreeNodeId(IFormView iFormView, String treeKey) {
        // The control must be a TreeView, otherwise the cast throws ClassCastException; the focus
        // node id is returned as the tree state reports it.
        TreeView fieldPermTreeView = (TreeView) iFormView.getControl(treeKey);
        TreeView.TreeState fieldPermTreeViewState = fieldPermTreeView.getTreeState();
        String focusNodeId = fieldPermTreeViewState.getFocusNodeId();
        return focusNodeId;
    }

    public static DynamicObject getDynamicObjectFromMul(DynamicObject mulDynamicObject) {
        // Takes the base data object held under "FBasedataId" in a row of a multi-value base data
        // field.
        return mulDynamicObject.getDynamicObject("FBasedataId");
    }

    public static boolean isCollectionEmpty(Collection collection) {
        // A null collection counts as empty, so callers need not null-check first.
        return collection == null || collection.isEmpty();
    }

    public static boolean isMapEmpty(Map map) {
        // A null map counts as empty, as in isCollectionEmpty.
        return map == null || map.isEmpty();
    }

    /**
     * 获取某一实体下的业务操作信息
     * @param bizObjectId
     * @return id和名称的mapping
     */
    @Deprecated
    public static Map<String, String> getOperationInfoMap(String bizObjectId) {
        // Deprecated pass-through kept for existing callers.
        return OperationHelper.getOperationInfoMap(bizObjectId);
    }

    /**
     * 获取某一实体下的数据处理方案列表
     * @param bizObjectId
     * @return
     */
    @Deprecated
    public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
        return OperationHelper.getOperationTypeInfoMap(bizObjectId);
    }

    /**
     * 获取实体的id、number、名字信息
     * @param langStr
     * @return
     */
    public static Map<String, String[]> getEntityInfoMap(String langStr) {
        // Maps each entity design id to {number, localized name} for one locale. The handler fills
        // the outer map, which is returned as is, so the handler's own return value is not used.
        final Map<String, String[]> entityIdNumMap = new HashMap<String, String[]>();
        StringBuilder sbSql = new StringBuilder();

        // The fragments carry padding spaces so the tokens stay separate once concatenated. The
        // inner join on fid means entities that have no name row in the requested locale are left
        // out.
        sbSql.append("SELECT                     ").append("\tt.fid     id,           ").append("\tt.fnumber number,       ")
                .append("\tl.fname   name          ").append("FROM                       ")
                .append("\tt_meta_entitydesign t,  ").append("\tt_meta_entitydesign_l l ")
                .append("WHERE                      ").append("\tt.fid = l.fid           ")
                .append("AND l.flocaleid = ? ");

        Object[] params = new Object[] { langStr };

        DB.query(DBRoute.meta, sbSql.toString(), params, new ResultSetHandler<Map<String, String[]>>() {
            public Map<String, String[]> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // If one id appears in several rows, the last row read wins.
                    entityIdNumMap.put(rs.getString("id"),
                            new String[] { rs.getString("number"), rs.getString("name") });
                }
                return entityIdNumMap;
            }

        });
        return entityIdNumMap;
    }

    /**
     * Copies the array into a new ArrayList in the same order. It returns null, not an empty list,
     * for a null or zero-length array, so callers must null-check.
     */
    public static <T extends Object> List<T> changeArrayToList(T[] arrStr) {
        List<T> resultList = null;
        if (arrStr != null && arrStr.length > 0) {
            int arrStrLength = arrStr.length;
            resultList = new ArrayList<T>(arrStrLength);
            for (int i = 0; i < arrStrLength; i++) {
                resultList.add(arrStr[i]);
            }
        }
        return resultList;
    }

    // 根据叶子节点找到当前对应的父节点，并且更新
    public static void updateTreeNode(TreeNode tree, TreeNode updateTreeNode) {
        // Replaces a child node with updateTreeNode inside the parent it names. A parentId of ""
        // means a root node, which is left untouched; a null parentId throws NullPointerException
        // on equals.
        String parentId = updateTreeNode.getParentid();
        String id = updateTreeNode.getId();
        if (parentId.equals(""))
            return;
        else {
            // 将树定位到当前节点的父节点
            TreeNode parentNode = tree.getTreeNode(parentId, PermTreeLevel.FIFTH.getIntLevel() + 1);// 权限组五个级别
            List<TreeNode> childList = parentNode.getChildren();
            for (int i = 0; i < childList.size(); i++) {
                TreeNode tn = childList.get(i);
                // Only the first child with a matching id is replaced, and it keeps its position.
                // If no child matches, the tree is left unchanged.
                if (tn.getId().equals(id)) {
                    childList.set(i, updateTreeNode);
                    parentNode.setChildren(childList);
                    break;
                }
            }
        }

    }

    @SdkInternal
    public static void closeClientForm(IFormView fv) {
        // Closes a client form. For a new-tab-page form with a main view, it first chooses how the
        // tab is released, then queues the closeWindow action and, when the parent registered a
        // close callback, notifies the parent.
        FormShowParameter param = fv.getFormShowParameter();
        if (param.getOpenStyle().getShowType().equals(ShowType.NewTabPage)) {
            IFormView mainview = fv.getMainView();
            if (mainview != null) {
                IFormView parentView = fv.getView(fv.getFormShowParameter().getParentPageId());
                if (param.getOpenStyle().getShowType() != ShowType.Modal) {
                    Control c = parentView == null ? null : parentView.getControl("_submaintab_");
                    // If the parent page has a "_submaintab_" Tab, the open style is retargeted to
                    // it. If the parent has no such control, or there is no parent view, the tab
                    // counter in the main view's page cache is decremented instead. A control that
                    // exists but is not a Tab leads to neither step.
                    if (c instanceof Tab) {
                        param.getOpenStyle().setTargetKey("_submaintab_");
                        mainview = parentView;
                    } else if (c == null) {
                        IPageCache pageCache = mainview.getService(IPageCache.class);
                        String _submaintab_count_ = pageCache.get("_submaintab_count_");
                        // The counter starts from 3 when absent, so the first close stores "2" and
                        // the next stores "1". A stored value that is not numeric throws
                        // NumberFormatException.
                        int count = _submaintab_count_ == null ? 3 : Integer.parseInt(_submaintab_count_);
                        pageCache.put("_submaintab_count_", new StringBuilder().append(Integer.toString(--count))
                                .append("").toString());
                    }
                }
            }
        }
        Map<String, Object> arg = new HashMap<String, Object>();
        arg.put("pageId", fv.getPageId());
        // The closeWindow action identifies the page to close by its pageId.
        fv.getService(IClientViewProxy.class).addAction("closeWindow", arg);
        IFormView parentView = fv.getParentView();
        // The parent is notified only when it exists and a close callback is set. The callback
        // runs through the parent's controller, and the pending actions are then sent to the
        // parent view.
        if (parentView != null && fv.getFormShowParameter().getCloseCallBack() != null) {
            IFormController srv = parentView.getService(IFormController.class);
            srv.formClosedCallBack(fv);
            fv.sendFormAction(parentView);
        }
    }
    
    /**
     * 根据orgId到bos_org对象中查找组织编码和名称
     * @param orgIds
     * @return
     */
    public static Map<Long, String[]> getOrgInfo(List<Long> orgIds){
        // Loads only the id, number and name fields of the bos_org records whose id is in orgIds.
        // The result maps id to {number, name}, and ids with no record get no key.
        String selFields = new StringBuilder("id").append(',').append("number").append(',').append("name").toString();
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_org", selFields, new QFilter[] { new QFilter("id", "in", orgIds) });
        Map<Long, String[]> result = new HashMap<Long, String[]>(arrDObj.length);
        for(DynamicObject dObj : arrDObj){
            Long orgId = dObj.getLong("id");
            String orgNumber = dObj.getString("number");
            String orgName = dObj.getString("name");
            result.put(orgId, new String[]{orgNumber, orgName});
        }
        
        return result;
    }
    
    /**
     * 在租户级别，获取单据类型对应的操作项目列表
     * @param entityNum
     * @return
     */
    @Deprecated
    public static List<Map<String, String>> getOpInfoList(String entityNum) {
        return OperationHelper.getOpInfoList(entityNum);
    }
    
    /**
     * 设置行过滤区域是否显示“添加”按钮
     * 
     * @param fv
     * @param filterGridKey
     * @param visible
     *            是否显示
     */
    public static void setFilterGridAddBtnVisible(IFormView fv, String filterGridKey, boolean visible) {
        IClientViewProxy clientViewProxy = fv.getService(IClientViewProxy.class);
        // Sends the inverse of visible as the argument to the client-side setAddBtnStatus call on
        // the filter grid, so visible=true sends false.
        clientViewProxy.invokeControlMethod(filterGridKey, "setAddBtnStatus", new Object[] { !visible });
    }
    
    /**
     * 判断用户是否为合作伙伴管理员
     * 
     * @param userId
     * @return
     */
    public static boolean isAdminPartnerUser(Long userId) {
        // Only the first matching partner-user record is checked. No record, or isadmin false,
        // gives false.
        DynamicObject[] bizPartner = BusinessDataServiceHelper.load("bos_bizpartneruser", "isadmin", new QFilter[] { new QFilter("user", "=", userId) });
        if ((bizPartner != null) && (bizPartner.length > 0)) {
            boolean isAdminPartner = bizPartner[0].getBoolean("isadmin");
            if (isAdminPartner) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 清空所有权限缓存
     *
     * @param roleIds
     */
    @Deprecated
    public static void refreshUserAppCache(List<Object> roleIds) {
        // roleIds is ignored; every permission cache is cleared whatever is passed.
        CacheMrg.clearAllCache();
    }

    /**
     *
     * 设置数据模型变更标识，并修改DataEntity的状态为删除 适用于删除操作
     *
     * @param dataModel
     *            IDataModel
     * @param includeEntry
     *            是否包含分录
     * @param changed
     *            boolean 是否要将DataEntity的状态设置为删除
     */
    @SdkInternal
    public static void setDataChanged(IDataModel dataModel, boolean includeEntry, boolean changed) {
        // The same flag sets both the model's changed mark and the removed-items state of the data
        // entity, which includes entries when includeEntry is true.
        dataModel.setDataChanged(changed);
        dataModel.getDataEntity(includeEntry).getDataEntityState().setRemovedItems(changed);
    }
    
    /**
     * 获取现有全部行业的id=name映射
     * 
     * @return
     */
    @Deprecated
    @SdkInternal
    public static Map<Long, String> getAllIndustryInfo() {
        // Deprecated pass-through to IndustryHelper.
        return IndustryHelper.getAllIndustryInfo();
    }
    
    /**
     * 获取页面动态名称，获取失败时返回表单编码
     * 
     * @param formNum
     * @return 获取到的动态名称
     */
    @SdkInternal
    public static String getRuntimeFormName(String formNum){
        
        String name = "";
        try {
            // Looks up the form's entity type id and then returns the caption of that entity's
            // form config, not the caption of formNum itself.
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            // Any failure, such as a missing config that causes a NullPointerException, is logged,
            // and the form number is returned as the name.
            logger.warn(e);
            name = formNum;
        } 
        return name;
    }

    /**
     * 获取所有的扩展应用id
     * @param originalAppIds 原始应用
     * @return key为原始应用id, value为原始应用下所有扩展应用id的列表
     */
    @SdkInternal
    public static Map<String, List<String>> getAllExtAppIds(List<String> originalAppIds) {
        // Groups extension app ids under their original app. The SQL selects every app whose
        // master differs from itself and is not a single space, and the Java side keeps rows whose
        // master is in originalAppIds, whose own id is not, and whose master is non-empty.
        // Originals with no extensions have no key in the result.
        Map<String, List<String>> oriAppWithExtAppIdResult = new HashMap<>();
        StringBuilder allExtAppIdsSbSql = new StringBuilder("SELECT fid, fmasterid FROM t_meta_bizapp WHERE ((fid <> fmasterid) AND (fmasterid<>' '))");
        DB.query(DBRoute.meta, allExtAppIdsSbSql.toString(), null, new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String extAppId = rs.getString("fid");
                    String orignalAppId = rs.getString("fmasterid");
                    // Excluding extension ids that are themselves in originalAppIds stops an app
                    // that was passed in as an original from also being listed as another app's
                    // extension.
                    if (originalAppIds.contains(orignalAppId) && !originalAppIds.contains(extAppId) && !orignalAppId.isEmpty()) {
                        oriAppWithExtAppIdResult.computeIfAbsent(orignalAppId, k -> new ArrayList<>()).add(extAppId);
                    }
                }
                return null;
            }
        });
        return oriAppWithExtAppIdResult;
    }

    /**
     * 获取所有的扩展应用id
     * @return
     */
    @SdkInternal
    public static List<String> getAllExtAppId(String originalAppId) {
        // Lists the ids of apps mastered by originalAppId other than itself. The same id is bound
        // to both placeholders in order, and an app with no extensions gives an empty list.
        StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ");
        sb.append(" and fid <> ? ");
        final List<String> result = new ArrayList<String>();
        Object[] params = new Object[] { originalAppId, originalAppId };
        DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getString("fid"));
                }
                return null;
            }
        });
        return result;
    }
    
    /**
     * 获取当前数据库中扩展应用与原始应用的关系
     * @return 键为扩展应用id，值为原始应用id
     */
    @Deprecated
	@SdkInternal
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        // Deprecated pass-through to AppHelper.
        return AppHelper.getExtAppAndOrgnlAppRel();
	}
	
	/**
     * 添加日志
     * @param opName 操作名称
     * @param opDescription 操作描述
     * @param bizObjID 操作对应的业务对象
     */
	@Deprecated
	@SdkInternal
	public static void addLog(String opName, String opDescription, String bizObjID) {
        // Passes a null operation time to the shared logging helper.
        PermCommonUtil.addLog(opName, opDescription, bizObjID, null);
	}

	/**
     * 添加日志
     * @param opName 操作名称
     * @param opDescription 操作描述
     * @param bizObjID 操作对应的业务对象
     * @param appId 应用ID
     */
	@Deprecated
	@SdkInternal
	public static void addLogWithAppId(String opName, String opDescription, String bizObjID, String appId) {
		// Passes nulls for the two middle arguments and adds the app id.
		PermCommonUtil.addLog(opName, opDescription, bizObjID, null, null, appId);
	}

	@Deprecated
	@SdkInternal
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
		// Deprecated overload that forwards the operation time as given.
		PermCommonUtil.addLog(opName, opDescription, bizObjID, operationTime);
	}
	
	/**
	 * 
	 * 判断当前租户是否是单组织租户
	 * @return
	 */
	@Deprecated
	@SdkInternal
	public static boolean isSingleOrg(){
		// Deprecated pass-through to PermCommonUtil.
		return PermCommonUtil.isSingleOrg();
	}


	/**
     * 判断是否单组织租户且是单组织的控制字段的控制类型
     */
    @SdkInternal
    public static boolean isSingleOrg(String curCtrlType) {
        // The tenant check runs before the type test, even when the control type is not an org
        // type.
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        // True only when the control type is "DIM_ORG" or "bos_org" and the tenant is single-org;
        // for example, "bos_user" always gives false.
        return ("DIM_ORG".equals(curCtrlType) || "bos_org".equals(curCtrlType)) && isSingleOrg;
    }

	@Deprecated
	@SdkInternal
	public static List<String> getCloudIdsFromStdBlackList(){
		// Deprecated pass-through to PermCommonUtil.
		return PermCommonUtil.getCloudIdsFromStdBlackList();
	}

	@Deprecated
	@SdkInternal
	public static List<String> getAppIdsFromStdBlackList(){
    	// Deprecated pass-through to PermCommonUtil.
    	return PermCommonUtil.getAppIdsFromStdBlackList();
	}

    /**
     * 获取黑名单配置中的formId
     */
    public static List<String> getFormNumsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        // The form blacklist comes from the product setting service, not from the permission cache
        // helpers.
        List<String> formNums = service.getFormBlackList();
        return formNums;
    }

    @SdkInternal
    public static List<String> getFormNumsByAppFromStdBlackList(String appId) {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        // The same service, narrowed to one app's forms.
        List<String> formNums = service.getFormBlackListByAppId(appId);
        return formNums;
    }

    /**
     * 获取黑名单配置中的字段Id
     */
    @Deprecated
    @SdkInternal
    public static List<String> getFieldKeysFromStdBlackList(String formNum){
        // Deprecated pass-through to PermCommonUtil.
        return PermCommonUtil.getFieldKeysFromStdBlackList(formNum);
    }
    
    /**
     * 获取runmode黑名单中某个应用下所有的业务对象编码
     * 
     * @param appId
     * @return
     */
    public static List<String> getEntNumByAppFromRunModeBlackList(String appId) {
        // Turns the run-mode blacklist of one app into entity numbers. The app id is mapped to its
        // number, and the blacklist string is split on commas; an empty blacklist gives an empty
        // list.
        List<String> resultList = new ArrayList<String>();
        // 先根据应用ID获取应用编码
        String appNumber = AppMetadataCache.getAppNumberById(appId);

        String entNumBlackListStr = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
        if (StringUtils.isEmpty(entNumBlackListStr)) {
            return resultList;
        }

        String[] arrEntNums = entNumBlackListStr.split(",");
        if (arrEntNums == null || arrEntNums.length == 0) {
            return resultList;
        }

        for (String entNum : arrEntNums) {
            String entNumTrim = entNum.trim();
            if (!StringUtils.isEmpty(entNumTrim)) {
                // 获取第一个和最后一个单引号的位置
                int firstIndex = entNumTrim.indexOf('\'');
                int lastIndex = entNumTrim.lastIndexOf('\'');

                // Keeps only the text between the first and last single quote, so "'bd_a', 'bd_b'"
                // gives ["bd_a", "bd_b"] and "'x'y'" gives "x'y". Items with fewer than two quotes
                // are skipped.
                if (firstIndex != -1 && lastIndex != -1 && firstIndex != lastIndex) {
                    resultList.add(entNumTrim.substring(firstIndex + 1, lastIndex));
                } else {
                    continue;
                }
            }
        }
        return resultList;

    }
	
	/**
	 * 获取条件查询的用户的ListshowParameter
	 * @param pageCache
	 * @param curUserIdsSet 需要排除的用户Id
	 * @return
	 */
	public static ListShowParameter getUserF7ListShowParameter(IPageCache pageCache, Set<Long> curUserIdsSet) {
		// The defaults pass isOrgBaseAdmin TRUE and isforbidden FALSE, so only users who are not
		// forbidden are listed.
		return getUserF7ListShowParameter(pageCache, curUserIdsSet,Boolean.TRUE,Boolean.FALSE);
	}
	
	/**
	 * 获取条件查询的用户的ListshowParameter
	 * @param pageCache
	 * @param curUserIdsSet 需要排除的用户Id
	 * @param isOrgBaseAdmin
	 * @param isforbidden 是否禁用，为空时不过滤
	 * @return
	 */
	public static ListShowParameter getUserF7ListShowParameter(IPageCache pageCache, Set<Long> curUserIdsSet,Boolean isOrgBaseAdmin,Boolean isforbidden) {
		// Builds a multi-select bos_user F7. The base filter comes from the page cache, the
		// exclusion filter is appended to it, and then the admin-only and external-type custom
		// params are set.
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true, 0);
		
        if (curUserIdsSet == null) {
            // A null exclusion set is replaced locally; a non-null set passed in is modified,
            // because the current user is added to the caller's own set.
            curUserIdsSet = new HashSet<Long>(1);
        }
        curUserIdsSet.add(RequestContext.get().getCurrUserId());
		String userQFilterJson = pageCache.get("CustomQFilter_UserIds");
		List<QFilter> qList = new ArrayList<QFilter>();
		// 缓存中没有自定义QFilter时，使用缓存中的用户id作为过滤条件
		if (StringUtils.isNotEmpty(userQFilterJson)) {
			// 对界面控制了存储的人员值到缓存，进行赋值处理
			QFilter userQFilter = QFilter.fromSerializedString(userQFilterJson);
			qList.add(userQFilter);
			lsp.setListFilterParameter(new ListFilterParameter(qList, null));
		} else {
			// 获取用户对象对应的id，并作为默认的过滤条件
			String customUserObjIds = pageCache.get("CustomFilter_UserIds");
			if (StringUtils.isNotEmpty(customUserObjIds)) {
				List<String> strDimUserIdList = (List<String>) SerializationUtils.fromJsonString(customUserObjIds, List.class);
				List<Long> userObjIdList = new ArrayList<Long>(strDimUserIdList.size());
				for (Object strUserObjId : strDimUserIdList) {
					// Cached ids are JSON strings or numbers; each is parsed with Long.parseLong,
					// so a non-numeric entry throws NumberFormatException.
					userObjIdList.add(Long.parseLong(strUserObjId.toString()));
				}
				qList.add(new QFilter("id", "in", userObjIdList));
				// 存到ListShowParameter上
				lsp.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		}
		// The exclusion filter is appended to whatever filters are already present and is then
		// reassigned with setListFilterParameter.
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		// 排除已有用户和普通外部用户，只显示启用的用户
		QFilter qFilter = new QFilter("id", "not in", curUserIdsSet)
				.and("usertype", "!=", "6")
				.and("enable", "=", "1");
		if(null != isforbidden) {
			// isforbidden true adds "1", false adds "0", and null adds no forbidden condition.
			qFilter.and("isforbidden", "=", isforbidden?"1":"0");
		}
        qFilters.add(qFilter);
		lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // isOrgBaseAdmin reaches the list only when the current user is an admin user.
        if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            lsp.setCustomParam("isOrgBaseAdmin", isOrgBaseAdmin);
        }
		// 选择用户 类别 不加任何条件
		lsp.setCustomParam("externalUserType", "all");
		return lsp;
	}
	
	
	/**
	 * 获取条件查询的维度的ListshowParameter
	 * @param pageCache
	 * @param curDimIdsSet 需要排除的维度成员Id
	 * @param curDimType 维度类型
	 * @return
	 */
	public static ListShowParameter getDimF7ListShowParameter(IPageCache pageCache, Set<Long> curDimIdsSet, String curDimType) {
		
		// 查询控制字段对应的业务对象名称作为F7的Caption
		DynamicObject curCtrlTypeObj = QueryServiceHelper.queryOne("perm_ctrltype",
				"name", new QFilter[] { new QFilter("bizobjectid", "=", curDimType) });
		// The F7 caption is the name of the perm_ctrltype record whose bizobjectid equals
		// curDimType.
		String curDimTypeName = curCtrlTypeObj.getString("name");
		
		// Builds a multi-select F7 on the dimension entity. It follows the same cache priority as
		// the user F7, but uses the "CustomQFilter_DimObjIds" and "CustomFilter_DimObjIds" keys.
		ListShowParameter lsp = ShowFormHelper.createShowListForm(curDimType, true, 0);
		lsp.setCaption(curDimTypeName);
		
		String dimObjQFilterCache = pageCache.get("CustomQFilter_DimObjIds");
		List<QFilter> qList = new ArrayList<QFilter>();
		// 缓存中没有自定义QFilter时，使用缓存中的维度成员id作为过滤条件
		if(StringUtils.isNotEmpty(dimObjQFilterCache)) {
			//对界面控制了存储的维度成员值到缓存，进行赋值处理
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			qList.add(dimObjQFilter);
			lsp.setListFilterParameter(new ListFilterParameter(qList, null));
		    
		} else {
			//获取维度成员对象对应的id，并作为默认的过滤条件
			String customDimObjIds = pageCache.get("CustomFilter_DimObjIds");
			if (StringUtils.isNotEmpty(customDimObjIds)) {
				List<String> strDimObjIdList = (List<String>) SerializationUtils.fromJsonString(customDimObjIds, List.class);
				List<Long> dimObjIdList  = new ArrayList<Long>(strDimObjIdList.size());
				for(Object srtDimObjId : strDimObjIdList) {
					dimObjIdList.add(Long.parseLong(srtDimObjId.toString()));
				}
				qList.add(new QFilter("id", "in", dimObjIdList));
				//存到ListShowParameter上
				lsp.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		}
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		// For org dimensions, three extra custom params are set on the list: isOrgBaseAdmin,
		// isAddChargeOrgFilter and showAdminOrgViewType.
		if ("bos_org".equals(curDimType)) {
            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
			lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
			lsp.setCustomParam("showAdminOrgViewType",Boolean.TRUE);
		}
		// 组成最后的Filter
        qFilters.add(new QFilter("id", "not in", curDimIdsSet));
		lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
		
		lsp.setF7ClickByFilter(true);
		return lsp;
	}
	
	
	/**
	 * 获取条件查询的字段权限方案的ListshowParameter
	 * @param pageCache
	 * @param paramQFilterList  在addNew时，传入的qFilter  
	 * @return
	 */
	public static ListShowParameter getFpsF7ListShowParameter(IPageCache pageCache, List<QFilter> paramQFilterList) {
		// Builds a multi-select perm_fieldscheme F7. The caller's filters are applied first, then
		// the cached "CustomQFilter_Fps" filter is appended when present; no exclusion is added.
		ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_fieldscheme", true, 0);
		List<QFilter> qList = new ArrayList<QFilter>(10);
		if(null != paramQFilterList && !paramQFilterList.isEmpty()) {
			qList.addAll(paramQFilterList);
		}
		// 获取通过控制方式存储到缓存中的QFilter json
		String customQFilterJson = pageCache.get("CustomQFilter_Fps");
		if(StringUtils.isNotEmpty(customQFilterJson)) {
			//将缓存中的QFilter加入过滤条件
			QFilter customQFilter = QFilter.fromSerializedString(customQFilterJson);
			qList.add(customQFilter);
		} 
		lsp.setListFilterParameter(new ListFilterParameter(qList, null));
		return lsp;
	}
    
	/**
	 * 分录字段对应F7修改标题
	 * 
	 */
    public static void entF7ChangeF7Caption(String propEnt,String captionName, BeforeF7SelectEvent evt) {
        // Changes the F7 caption only when the event source is a BasedataEdit whose field key
        // equals propEnt; any other source, or an empty propEnt, leaves the event untouched.
        Object source = evt.getSource();
        if(StringUtils.isEmpty(propEnt) || null == source) 
            return;
        if (source instanceof BasedataEdit) {
        	BasedataEdit bd = (BasedataEdit)source;
        	if(null == bd)
        		return;
        	String fieldKey = bd.getFieldKey();
        	if(StringUtils.isEmpty(fieldKey))
        		return;
        	if(Objects.equals(propEnt, fieldKey)){
        		FormShowParameter formShowParameter = evt.getFormShowParameter();
                if (null == formShowParameter)
                	return;
                formShowParameter.setCaption(captionName);
        	}
        } 
    }
    
    
    /**
     * 分配或删除权限时，先过滤掉权限分组中管理员不负责的应用
     * 
     * @param curPermDetail
     * @return
     */
    public static List<String> getPermDetailInAdminCharge(IFormView view, List<String> curPermDetail) {
        // Keeps only the permission detail entries whose app is in the current admin's charge, and
        // shows an error notification naming the rest. An empty charge list returns the input list
        // as is.
        List<String> chargePermDetail = new ArrayList<String>(10);
        List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
        if (adminChargeApps.isEmpty()) {
            return curPermDetail;
        }
        Set<String> appNotInCharge = new HashSet<String>(10);
        for (String permDetail : curPermDetail) {
            // Each entry is split on four spaces, and field index 5 is taken as the app id; an
            // entry with fewer than six fields throws ArrayIndexOutOfBoundsException.
            String[] arr = permDetail.split("    ");
            String appId = arr[5];
            if (adminChargeApps.contains(appId)) {
                chargePermDetail.add(permDetail);
                continue;
            }
            appNotInCharge.add(appId);
        }
        // partSuccess is true when at least one entry was kept, so the message opens with the
        // success prefix for the remove operation.
        String notInChargeAppMes = getNotInChargeAppMes(!chargePermDetail.isEmpty(), appNotInCharge,
                ResManager.loadKDString("移除", "PermFormCommonUtil_5", "bos-permission-formplugin", new Object[0]));
        if (StringUtils.isNotEmpty(notInChargeAppMes)) {
        	view.showErrorNotification(notInChargeAppMes);
        }
        return chargePermDetail;
    }
    
    /**
     * Builds the message for apps outside the admin's charge, or returns null for an empty set. At
     * most three app names are quoted, and each name is followed by a full-width comma that is
     * trimmed after the last one.
     */
    public static String getNotInChargeAppMes(boolean partSuccess, Set<String> appNotInCharge, String operationName) {
    	if (CollectionUtils.isEmpty(appNotInCharge)) {
    		return null;
    	}
    	
    	int dontChargeAppCount = appNotInCharge.size();
		StringBuilder builder = new StringBuilder();
		if (partSuccess) {
			String mes = String.format(ResManager.loadKDString("%1$s成功", "PermFormCommonUtil_0",
	                "bos-permission-formplugin", new Object[0]), operationName);
			builder.append(mes).append("，");
		}
		// 最多加入3个应用，超过的应用返回时会提示一共多少个应用不在当前用户所在管理员分组应用范围内
		// 这两个变量来控制不同场景文案的不同
		
		int threshold = Math.min(dontChargeAppCount, 3);
		// With three apps or fewer, the message carries an "app:" label before the names; with
		// more, it instead adds a "and N apps" count after them.
		if (dontChargeAppCount <= 3) {
			builder.append(ResManager.loadKDString("应用", "PermFormCommonUtil_1", "bos-permission-formplugin", new Object[0]))
					.append("：");
		}
		
		// 加入应用名称
		Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(appNotInCharge);
		Collection<String> appNames = allAppIdNameMap.values();
		int count = 0;
		for (String appName : appNames) {
			builder.append("“").append(appName).append("”，");
			if (++count == threshold) {
				break;
			}
		}
		// Removes the comma after the last name.
		builder.deleteCharAt(builder.length() - 1);
		
		// Example: five apps, partSuccess false, operation "remove" lists the first three names,
		// then "and 5 apps", then the not-in-charge suffix.
		if (dontChargeAppCount > 3) {
			builder.append(String.format(
					ResManager.loadKDString("等%1$s个应用", "PermFormCommonUtil_2", "bos-permission-formplugin", new Object[0]),
					dontChargeAppCount));
		}
		
		builder.append(String.format(ResManager.loadKDString("不在当前用户所在管理员分组应用管辖范围内，无法%1$s。",
                "PermFormCommonUtil_4", "bos-permission-formplugin", new Object[0]), operationName));
		
		return builder.toString();
    }

    /**
     *
     * 获取构造树操作配置的单据实体
     *
     * @return
     */
    public static String getOperationRuleEntity() {
        // Always returns the fixed entity number "bos_billorgtpl".
        return "bos_billorgtpl";
    }

    /**
     * Returns the distinct top-level field names used in a filter-grid rule JSON. Backslashes are
     * normalized first, then each filterRow fieldName is cut at its first dot, so "org.name" gives
     * "org"; a name starting with a dot is kept whole.
     */
    public static Set<String> parseFilterGrid(String rule) {
        if (StringUtils.isEmpty(rule)) {
            return new HashSet<>(0);
        }
        rule =  PermCommonUtil.replaceBackSlach(rule);
        JSONObject jsonObj = JSONObject.parseObject(rule);
        JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
        Set<String> fields = new HashSet<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);
            String fieldName = filterRow.getString("fieldName");
            int pointIndex = fieldName.indexOf('.');
            if (pointIndex > 0) {
                fieldName = fieldName.substring(0, pointIndex);
            }
            fields.add(fieldName);
        }
        return fields;
    }
    
    
    public static void cancelShowFormDataRights(List<Map<String, String>> appEntityList) {
    	// Does nothing when the list is empty or the permission change notice is disabled.
    	if(CollectionUtils.isEmpty(appEntityList) || !PermCommonUtil.isEnableAuthorityChangeNotice()) {
    		return;
    	}
    	try {
    		//获取当前登录的所有账号
            List<SessionInfo> sessionIds = SessionQuery.getUserSessions(RequestContext.get().getAccountId());
            Set<Long> userIdSet = new HashSet<Long>(128);
	    	for(SessionInfo sessionInfo : sessionIds) {
	    		Long userId = Long.parseLong(sessionInfo.getUserId());
	    		userIdSet.add(userId);
	    	}
            //清除在线用户的表单数据权限缓存
            FormConfigFactory.cancelShowFormDataRights(new ArrayList<>(userIdSet), appEntityList);
    	}catch(Exception e) {
    		// Any failure, including a user id that cannot be parsed, is logged and swallowed, so
    		// the caller's permission change is not interrupted.
    		logger.warn("[PermFormCommonUtil.cancelShowFormDataRights]清除领域缓存异常", e);
    	}
    }
}
