package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户权限分配页面树节点的增删改工具类
 *
 */
@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
	
	private TreeView[] userTreeViews = null;
	
	private TreeView fieldPermTreeView = null;
	
	private TreeView dataPermTreeView = null;
	
	// 树节点父子关系的映射map
	private Map<String,List<String>> nodeMap = null;
	private Map<String,String> parentMap = null;
	
	private PermPageCacheUtil permPageCacheUtil = null;
	
	/**
     * 递归删除树节点下的权限项子节点
     *
     */
    private void recursiveDelPermItemNode(TreeNode tn, int recursiveLevel) {
		// recursiveLevel is raised before the check, and callers pass 0, so at most five levels
		// are visited, counting the starting node as the first; deeper permission items are kept.
		int maxRecursiveLevel = 5;
		recursiveLevel++;
		if (recursiveLevel > maxRecursiveLevel) {
			return;
		}
		if (tn == null || StringUtils.isEmpty(tn.getId())) {
			return;
		}
		List<TreeNode> childrenNodes = tn.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			// An entity left without children gets null rather than an empty list.
			if (tn.getId().endsWith("#entity")) {
				tn.setChildren(null);
			}
			return;
		}
		Iterator<TreeNode> iterator = childrenNodes.iterator();
		while (iterator.hasNext()) {
			TreeNode childNode = iterator.next();
			if (childNode == null || StringUtils.isEmpty(childNode.getId())) {
				continue;
			}
			if (childNode.getId().endsWith("#permItem")) {
				// The iterator's remove is used because the list is changed while it is being
				// walked.
				iterator.remove();
			} else {
				recursiveDelPermItemNode(childNode, recursiveLevel);
			}
		}
		if (tn.getId().endsWith("#entity") && (childrenNodes == null || childrenNodes.isEmpty())) {
			tn.setChildren(null);
		}
	}

	/**
	 * 用户页面字段权限树增加树节点
	 * 
	 */
	private void addNodeToFieldTree(TreeView tvForSingleShow, List<TreeNode> addNodeList,
			Set<String> hasDoneTreeViewEvents) {
		if (tvForSingleShow != null && tvForSingleShow != fieldPermTreeView) {
			return;
		}
		int addNodeListSize = addNodeList.size();
		List<TreeNode> newAddNodeList = new ArrayList<TreeNode>(addNodeListSize);
		for (TreeNode addNode : addNodeList) {
			TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
			String addNodeId = addNode.getId();
			if(addNodeId.contains("#permItem")){
				continue;
			}
			if (addNodeId.contains("#entity")) {
				newAddNode.setChildren(null);
			}
			recursiveDelPermItemNode(newAddNode, 0);
			newAddNodeList.add(newAddNode);
		}
		// Event keys are built from the list's text and recorded in hasDoneTreeViewEvents, so the
		// same delete, add or expand is sent at most once per shared set.
		String addNodesEvtInfo = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
		if (!hasDoneTreeViewEvents.contains(addNodesEvtInfo)) {
			int newAddNodeListCount = newAddNodeList.size();
			if (newAddNodeListCount > 0) {
				List<String> nodeIds = new ArrayList<String>(newAddNodeListCount);
				for (TreeNode treeNode : newAddNodeList) {
					nodeIds.add(treeNode.getId());
				}
				String delNodesEventStr = fieldPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
				// Existing nodes with these IDs are deleted before the add, so re-adding replaces
				// them instead of duplicating them.
				if (hasDoneTreeViewEvents.add(delNodesEventStr)) {
					fieldPermTreeView.deleteNodes(nodeIds);
				}
				String addNodesEventStr = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
				if (hasDoneTreeViewEvents.add(addNodesEventStr)) {
					fieldPermTreeView.addNodes(newAddNodeList);
				}
			}
		}
		// Expansion uses the unfiltered list, so IDs of permission items skipped above are still
		// included.
		List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
		// Sorting by ascending level expands parents before their children.
		Collections.sort(needExpandNodeIdList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				int l1 = PermTreeUtil.getTreeNodeLevel(s1);
				int l2 = PermTreeUtil.getTreeNodeLevel(s2);
				return l1 - l2;
			}
		});
		String expandEvtStr = fieldPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
		if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
			for (String nodeId : needExpandNodeIdList) {
				fieldPermTreeView.expand(nodeId);
			}
			hasDoneTreeViewEvents.add(expandEvtStr);
		}
	}

	/**
	 * 用户页面数据权限增加树节点
	 *
	 * 
	 */
	private void addNodeToDataTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree,
			Set<String> hasDoneTreeViewEvents) {
		if (dataPermTreeView == null) {
			return;
		}
		if (tvForSingleShow != null && tvForSingleShow != dataPermTreeView) {
			return;
		}
		int addNodeListSize = addNodeList.size();
		List<TreeNode> newAddNodeList = new ArrayList<TreeNode>(addNodeListSize);
		for (TreeNode addNode : addNodeList) {
			TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
			String addNodeId = newAddNode.getId();
			if (addNodeId.contains("#permItem")) {
				continue;
			}
			if (addNodeId.contains("#entity")) {
				newAddNode.setChildren(null);
			}
			recursiveDelPermItemNode(newAddNode, 0);
			newAddNodeList.add(newAddNode);
		}
		String addNodesStr = dataPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
		if (hasDoneTreeViewEvents.contains(addNodesStr)) {
		} else {
			int newAddNodeListCount = newAddNodeList.size();
			if (newAddNodeListCount > 0) {
				if (ifListLikeTree) {
					// List-like mode adds nodes one by one, and only the last node is deleted
					// first.
					for (int i = 0; i < newAddNodeListCount; i++) {
						TreeNode newAddNode = newAddNodeList.get(i);
						String nodeId = newAddNode.getId();
						if (i == (newAddNodeListCount - 1)) {
							dataPermTreeView.deleteNode(nodeId);
							dataPermTreeView.addNode(newAddNode);
						} else {
							dataPermTreeView.addNode(newAddNode);
						}
					}
				} else {
					dataPermTreeView.addNodes(newAddNodeList);
				}
			}
			hasDoneTreeViewEvents.add(addNodesStr);
		}

		List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
		Collections.sort(needExpandNodeIdList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				int l1 = PermTreeUtil.getTreeNodeLevel(s1);
				int l2 = PermTreeUtil.getTreeNodeLevel(s2);
				return l1 - l2;
			}
		});
		String expandEvtStr = dataPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
		if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
			for (String nodeId : needExpandNodeIdList) {
				dataPermTreeView.expand(nodeId);
			}
			hasDoneTreeViewEvents.add(expandEvtStr);
		}
	}

	/**
	 * 用户页面树增加树节点
	 * 
	 */
	private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifNeedExpand,
			boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
		List<TreeNode> newAddNodeList = mergeAddNode(addNodeList);
		addNodeToFuncTree(tvForSingleShow, newAddNodeList, hasDoneTreeViewEvents);
		if (fieldPermTreeView != null) {
			addNodeToFieldTree(tvForSingleShow, newAddNodeList, hasDoneTreeViewEvents);
		}
		if (dataPermTreeView != null) {
			addNodeToDataTree(tvForSingleShow, newAddNodeList, ifListLikeTree, hasDoneTreeViewEvents);
		}
	}
	
	/**
	 * 合并新增节点
	 * 
	 */
	private List<TreeNode> mergeAddNode(List<TreeNode> addNodeList){
		// The result is ordered cloud, app, entity, then permission item, each in arrival order. A
		// repeated ID keeps the last node, and IDs with any other suffix are dropped. Parent nodes
		// passed in get the merged children added to their own child lists.
		List<TreeNode> resultList = new ArrayList<TreeNode>();
		Map<String,TreeNode> cloudNodeMap = new LinkedHashMap<String,TreeNode>(8);
		Map<String,TreeNode> appNodeMap = new LinkedHashMap<String,TreeNode>(8);
		Map<String,TreeNode> entityNodeMap = new LinkedHashMap<String,TreeNode>(8);
		Map<String,TreeNode> permItemNodeMap = new LinkedHashMap<String,TreeNode>(8);
		for (TreeNode tn : addNodeList) {
			String tnId = tn.getId();
			if(StringUtils.isEmpty(tnId)) {
				continue;
			}
			if(tnId.endsWith("#cloud")) {
				cloudNodeMap.put(tnId, tn);
				continue;
			}
			if(tnId.endsWith("#app")) {
				appNodeMap.put(tnId, tn);
				continue;
			}
			if(tnId.endsWith("#entity")) {
				entityNodeMap.put(tnId, tn);
				continue;
			}
			if(tnId.endsWith("#permItem")) {
				permItemNodeMap.put(tnId, tn);
			}
		}
		// Merge from the bottom up (items into entities, entities into apps, apps into clouds) so
		// one cloud node carries its whole batch subtree. A node whose parent is not in the batch
		// stays at the top level.
		mergeNodeToParentNode(entityNodeMap, permItemNodeMap);
		mergeNodeToParentNode(appNodeMap, entityNodeMap);
		mergeNodeToParentNode(cloudNodeMap, appNodeMap);
		
		if(cloudNodeMap != null && !cloudNodeMap.isEmpty()) {
			resultList.addAll(cloudNodeMap.values());
		}
		if(appNodeMap != null && !appNodeMap.isEmpty()) {
			resultList.addAll(appNodeMap.values());
		}
		if(entityNodeMap != null && !entityNodeMap.isEmpty()) {
			resultList.addAll(entityNodeMap.values());
		}
		if(permItemNodeMap != null && !permItemNodeMap.isEmpty()) {
			resultList.addAll(permItemNodeMap.values());
		}
		return resultList;
	}
	
	private void mergeNodeToParentNode(Map<String, TreeNode> parentNodeMap, Map<String, TreeNode> curNodeMap) {
		Iterator<Map.Entry<String, TreeNode>> iterator = curNodeMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, TreeNode> entry = iterator.next();
			TreeNode tn = entry.getValue();
			String parentId = tn.getParentid();
			if(StringUtils.isEmpty(parentId)) {
				continue;
			}
			TreeNode parentNode = parentNodeMap.get(parentId);
			if(parentNode != null) {
				List<TreeNode> childrenNodes = parentNode.getChildren();
				if(childrenNodes == null) {
					childrenNodes = new ArrayList<TreeNode>(8);
					parentNode.setChildren(childrenNodes);
				}
				childrenNodes.add(tn);
				// Merged nodes leave their own level's map so they are not returned twice.
				iterator.remove();
			}
		}
	}
	
	/**
	 * 新增云树节点
	 * 
	 */
	private void userTreeAddCloudNode(TreeNode forAddCloudNode) {
		TreeNode treeNodeForFuncPermTree = forAddCloudNode;
		TreeNode newNodeForFieldPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
		TreeNode newNodeForDataPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
		// The function tree gets the original node and the field and data trees get copies, so no
		// two views share one instance. For any other key, the node chosen for the previous view
		// is reused.
		for (TreeView userTreeView : userTreeViews) {
			if (userTreeView != null) {
				String treeViewKey = userTreeView.getKey();
				if ("tree_funcperm".equals(treeViewKey) || "funcpermtree".equals(treeViewKey)) {
					forAddCloudNode = treeNodeForFuncPermTree;
				} else if ("tree_fieldperm".equals(treeViewKey)) {
					forAddCloudNode = newNodeForFieldPermTree;
				} else if ("tree_dataperm".equals(treeViewKey)) {
					forAddCloudNode = newNodeForDataPermTree;
				}
				userTreeView.addNode(forAddCloudNode);
				userTreeView.expand("root#FIRST");
			}
		}
	}

	/**
	 * 删除功能权限树节点（包含页面字段权限树节点和页面数据树节点）
	 * 
	 */
	public void removeFuncPermNode(List<Map<String, Object>> selectedNodes) {
		if (selectedNodes == null || selectedNodes.size() == 0) {
			return;
		}
		String isSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
		List<String> nodeIds = new ArrayList<String>(selectedNodes.size());
		List<String> entityNodeIds = new ArrayList<String>();
		boolean isContainRoot = false;
		boolean isInSearch = "true".equals(isSearchMode);
		if (isInSearch) {
			for (Map<String, Object> selectNode : selectedNodes) {
				// Every selected map needs a non-null "id"; "parentid" is read for each node that
				// gets past the skips.
				String id = selectNode.get("id").toString();
				if (id.equals("root#FIRST")) {
					isContainRoot = true;
					continue;
				}
				if (id.endsWith("#cloud") || id.endsWith("#app")) {
					continue;
				}
				if (id.contains("#permItem")) {
					String parentId = selectNode.get("parentid").toString();
					entityNodeIds.add(parentId);
				}

				nodeIds.add(id);
			}
		}

		List<String> ids = new ArrayList<String>(selectedNodes.size());
		Set<String> treeNeedDelFunPermSet = new HashSet<String>(8);
		for (Map<String, Object> selectNode : selectedNodes) {
			String id = selectNode.get("id").toString();
			ids.add(id);
			if (id.equals("root#FIRST")) {
				isContainRoot = true;
			}

			// In search mode, cloud and app nodes, and entities whose permission item was also
			// selected, are removed from the views but not from the relationship maps.
			if (isInSearch && (!nodeIds.contains(id) || entityNodeIds.contains(id))) {
				continue;
			}

			String parentId = selectNode.get("parentid").toString();
			if (nodeMap.containsKey(id)) {
				recursionDel(id, this.nodeMap, this.parentMap, treeNeedDelFunPermSet);
			}
			List<String> childSet = nodeMap.get(parentId);
			if (childSet != null) {
				childSet.remove(id);
			}
		}

		if (!ids.isEmpty()) {
			for (TreeView userTreeView : userTreeViews) {
				if (userTreeView != null) {
					if (!isContainRoot) {
						userTreeView.deleteNodes(ids);
					} else {
						TreeNode userTree = createRootNode();
						userTreeView.deleteAllNodes();
						userTreeView.addNode(userTree);
					}

					userTreeView.uncheckNode("root#FIRST");
				}
			}
		}

		// The cache is refreshed only after the maps have been changed, so it holds the reduced
		// relationships.
		updateCache();
		// 如果是直接分配权限的界面，则需要清除功能权限集合
		if (isDirectAssignPermScene()) {
			Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
			List<String> afterDelFuncPermSet = ListUtil.removeAll(new LinkedList<>(treeCachedFuncPermSet),
					new LinkedList<String>(treeNeedDelFunPermSet));
			setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
		}
	}

	/**
	 * 管理员只能操作管控范围内的业务应用的权限配置<br>
	 *
	 */
	public String removeFuncPermNodeInAppChargeRange(List<Map<String, Object>> selectedNodes){
		if (selectedNodes == null || selectedNodes.size() == 0) {
			return null;
		}
		// 当前页面权限管理员被授予的管控范围（当前授权应用和应用内实体可操作，其他不允许）
		List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
		// With no managed apps the admin is unrestricted and everything selected is removed.
		if(adminChargeApps.isEmpty()){
			removeFuncPermNode(selectedNodes);
			return null;
		}
		boolean isInSearch = "true".equals(permPageCacheUtil.get("isUserFuncPermTreeSearchMode"));
		String busiRoleTab = permPageCacheUtil.get("pgCache_tabSel");
		// When a tab is selected, that tab's own search flag overrides the page-level flag.
		if(StringUtils.isNotEmpty(busiRoleTab)){
			isInSearch = "true".equals(permPageCacheUtil.get(busiRoleTab + "_rightTreeIsSearchMode"));
		}
		List<String> needDelNodeIds = new ArrayList<String>(selectedNodes.size());
		Set<String> appNotInCharge = new HashSet<String>(10);
		if(isInSearch){
			handleDataInSearch(selectedNodes, adminChargeApps, needDelNodeIds, appNotInCharge);
		}else{
			for (Map<String, Object> selectNode : selectedNodes) {
				String id = selectNode.get("id").toString();
				if (id.equals("root#FIRST")) {
					continue;
				}
				String parentId = selectNode.get("parentid").toString();
				if (nodeMap.containsKey(id)) {
					boolean idCanDel = recursionDel(id, this.nodeMap, this.parentMap, adminChargeApps, needDelNodeIds, appNotInCharge);
					if(idCanDel){
						needDelNodeIds.add(id);
					}
					List<String> childSet = nodeMap.get(parentId);
					if (childSet != null && idCanDel) {
						childSet.remove(id);
					}
					continue;
				}else if(id.contains("#permItem")){// 处理权限项节点
					// The app ID is the text between "@" and the next "#", so "e1@a1#permItem"
					// gives "a1"; an ID with no "@" throws here.
					String appId = id.split("@")[1].split("#")[0];
					if(!adminChargeApps.contains(appId)){
						appNotInCharge.add(appId);
						continue;
					}else{
						needDelNodeIds.add(id);
						parentMap.remove(id);
						List<String> parentChildList = nodeMap.get(parentId);
						if(!CollectionUtils.isEmpty(parentChildList)){
							parentChildList.remove(id);
						}
					}
				}
			}
		}
		if (!needDelNodeIds.isEmpty()) {
			for (TreeView userTreeView : userTreeViews) {
				if (userTreeView != null) {
					userTreeView.deleteNodes(needDelNodeIds);
					List<String> checkedNodeIds = userTreeView.getTreeState().getCheckedNodeIds();
					if(checkedNodeIds.isEmpty()){
						userTreeView.uncheckNode("root#FIRST");
					}else if(checkedNodeIds.size() == 1 && "root#FIRST".equals(checkedNodeIds.get(0))){
						TreeNode userTree = createRootNode();
						userTreeView.deleteAllNodes();
						userTreeView.addNode(userTree);
					}
				}
			}
		}
		updateCache();
		return PermFormCommonUtil.getNotInChargeAppMes(!needDelNodeIds.isEmpty(), appNotInCharge,
				ResManager.loadKDString("移除", "UserFuncPermTreeUtil_4", "bos-permission-formplugin", new Object[0]));
	}
	
	/**
	 * 树搜索情况下，仅处理符合管控范围内的业务应用项
	 * 
	 * @param selectedNodes 选中的树节点数据
	 * @param adminChargeApps 当前管理员管控的应用ID集合
	 * @param needDelNodeIds 确定需要删除的树功能权限项ID集合
	 * @param appNotInCharge 当前管理员不在授权管控内的应用ID集合
	 * 
	 */
	private void handleDataInSearch(List<Map<String, Object>> selectedNodes, List<String> adminChargeApps,
			List<String> needDelNodeIds, Set<String> appNotInCharge) {
		// 当前页面权限管理员在搜索情况下，可能受影响的树权限项ID（在管控范围内的）
		Set<String> mayInfluencedNodeIds = new HashSet<String>(selectedNodes.size());
		// 待删除节点的父节点ID
		Set<String> parentNodeIds = new HashSet<String>(selectedNodes.size());
		for (Map<String, Object> selectNode : selectedNodes) {
			String id = selectNode.get("id").toString();
			String parentNodeId = selectNode.get("parentid").toString();
			if (id.equals("root#FIRST")) {
				continue;
			}
			parentNodeIds.add(parentNodeId);// 待删除节点的父节点可能受影响
			if (id.contains("#cloud")) {// 云
				mayInfluencedNodeIds.add(id);
				continue;
			}
			String appId;
			if (id.contains("#app")) {// 应用
				appId = id.split("#")[0];
				mayInfluencedNodeIds.add(id);// 待删除应用节点可能受影响
			} else {// 实体或权限项
				appId = id.split("@")[1].split("#")[0];
				// 实体节点待删除的才可能受影响
				if (id.contains("#entity")) {
					mayInfluencedNodeIds.add(id);
				}
			}
			// 在管控范围内的
			if (adminChargeApps.contains(appId)) {
				if (!id.contains("#app")) {// 属于管控范围内的实体或权限项直接添加到待删除
					needDelNodeIds.add(id);
					// 确定删除的就都移除
					nodeMap.remove(id);
					parentMap.remove(id);
				}
				continue;
			}
			// 不在管控范围内的，记录其应用ID，即为不可操作
			appNotInCharge.add(appId);
			// 根据待删除树权限项，还原搜索条件可能受影响的树权限项
			mayInfluencedNodeIds.remove(id);
			mayInfluencedNodeIds.remove(parentNodeId);
		}
		// 处理受影响的父节点，需要将其直接子项重置
		for (String nodeId : parentNodeIds) {
			// 看当前父节点还有可用的直接子节点
			List<String> childList = nodeMap.get(nodeId);
			if (childList != null && !childList.isEmpty()) {
				Iterator<String> iterator = childList.iterator();
				while (iterator.hasNext()) {
					String childId = iterator.next();
					// A child is dropped if it is being deleted, or if it has no child list and is
					// not a permission item, which leaves a container with nothing under it.
					if (needDelNodeIds.contains(childId)
							|| (nodeMap.get(childId) == null && !childId.contains("#permItem"))) {
						iterator.remove();
						parentMap.remove(childId);
					}
				}
				// 当前父节点子项都移除后，移除当前父节点的父子关系
				if (childList.isEmpty()) {
					nodeMap.remove(nodeId);
					String parentNodeId = parentMap.get(nodeId);
					if(null != parentMap){
						parentMap.remove(nodeId);
					}
					// 当前节点也有父可能也需要删除
					if(StringUtils.isNotEmpty(parentNodeId)){
						List<String> parentChildList = nodeMap.get(parentNodeId);
						if(parentChildList != null){
							parentChildList.remove(nodeId);
							if(parentChildList.isEmpty()){
								nodeMap.remove(parentNodeId);
								parentMap.remove(parentNodeId);
							}
						}
					}
				}
			}
		}
		// Clouds, apps and entities still in this set are deleted along with the selected in-range
		// items.
		if (!mayInfluencedNodeIds.isEmpty()) {
			needDelNodeIds.addAll(mayInfluencedNodeIds);
		}
	}

	/**
	 * 清空所有树节点
	 * 
	 */
	public void clearAllTreeNode(TreeView... tvs) {
		// A null or empty argument does nothing; a null element inside the array throws.
		if (ArrayUtils.isEmpty(tvs)) {
			return;
		}
		for (TreeView tv : tvs) {
			tv.deleteAllNodes();
		}
	}

	/**
	 * 递归删除树节点（相关应用管控范围内的），返回子节点是否都在管控范围内
	 * 
	 * @param id
	 *            树节点id
	 * @param pNodeMap
	 *            树节点父子关系的映射map
	 * @param pParentMap 树节点子父关系映射map
	 * @param adminChargeApps 当前管理员管控的应用ID集合
	 * @param needDelIds 保存树权限项ID的集合
	 * @param appNotInCharge 保存当前管理员不在授权管控内的应用ID集合
	 * 
	 */
	private boolean recursionDel(String id, Map<String, List<String>> pNodeMap, Map<String, String> pParentMap,
			List<String> adminChargeApps, List<String> needDelIds, Set<String> appNotInCharge) {
		boolean childrenAllInCharge = true;
		List<String> childs = pNodeMap.get(id);
		// An ID with no child entry counts as fully removable; the caller decides whether to queue
		// it.
		if (childs == null) {
			return true;
		}
		String appId = null;// 当前待删除节点（可能是应用、实体、权限项）所在应用ID
		if(id.contains("#app")){
			appId = id.split("#")[0];
		}else if(id.contains("#entity") || id.contains("#permItem")){
			appId = id.split("@")[1].split("#")[0];
		}
		// 当前（子）节点属应用或实体时，判断所在应用是否在当前管理员授权管控范围内
		if(appId != null){
			if(!adminChargeApps.contains(appId)){
				appNotInCharge.add(appId);
				return false;// 当前应用及其实体或权限项都不能操作
			}else{// 所在应用在授权管控范围内时，直接添加到待删除列表并移除父子关系
				needDelIds.add(id);
				// 同时移除父子映射关系，便于后面的删除操作准确
				pNodeMap.remove(id);
				pParentMap.remove(id);
			}
		}
		Iterator<String> iterator = childs.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			boolean allInCharge = recursionDel(key, pNodeMap, pParentMap, adminChargeApps, needDelIds, appNotInCharge);
			if(!allInCharge){
				childrenAllInCharge = false;
			}else{
				iterator.remove();
			}
		}
		if(childrenAllInCharge){
			pNodeMap.remove(id);
			pParentMap.remove(id);
		}else{
			// Some descendant was out of range, so the entry is restored with only the children
			// that could not be removed, and this node stays in the tree.
			pNodeMap.put(id, childs);
		}
		return childrenAllInCharge;
	}

}
