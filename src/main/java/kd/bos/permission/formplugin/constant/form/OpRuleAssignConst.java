package kd.bos.permission.formplugin.constant.form;

/**
 * 操作权限编辑页面常量
 */
public interface OpRuleAssignConst{
	/**
	 * 控件Id
	 */
	/*
	 * 操作权限树标识
	 */
	String TREE_OPERATIONRULE = "operationrule_tree";
	/*
	 * 快速搜索标识
	 */
	String SEARCH = "searchap";
	/**
	 * 工具条标识
	 */
	String UI_TOOL_BAR = "toolbarap";
	
	/**
	 * 工具条按钮标识
	 */
	/*	
	 *新建
	 */
	String BARITEM_NEW_OPRULE = "baritem_new_operationrule";
	/*
	 * 删除
	 */
	String BARITEM_DEL_OPRULE = "baritem_del_operationrule";
	/*
	 * 指定总监
	 */
	String BARITEM_SPEC_DIRECTOR = "baritem_specifydirector";
	/*
	 * 例外人员
	 */
	String BARITEM_EXCEPT_USER = "baritem_exceptuser";
	/**
	 * 刷新工具条
	 */
	String BARITEM_REFRESH = "baritem_refresh";
	/**
	 * 授权组织
	 */
	String BARITEM_APPLYORG = "baritem_applyorg";
	
	/**
	 * 操作权限编辑表单
	 */
	String FORM_PERM_OPERATIONRULE_EDIT = "perm_operationrule_edit";
	/**
	 * 指定总监表单
	 */
	String FORM_SPEC_DIRECTOR = "perm_director_edit";
	
	/**
	 * 例外用户表单
	 */
	String FORM_EXCEPT_USER = "perm_exceptuser_edit";
	/**
	 * 例外角色表单
	 */
	String FORM_EXCEPT_ROLE = "perm_exceptrole_edit";
	
	/**
	 * 批量授权的表单
	 */
	String FORM_OPRULEOBJORG_EDIT = "perm_opruleobjorg_edit";
	
	/**
     * 缓存类型
     */
    String CACHE_OPERATIONRULE_DATA_TYPE = "cacheFieldPermDataCacheType";
    /*
     * 操作权限树，根节点数据存入缓存。
     */
    String CACHE_OPERATIONRULE_DATA_KEY = "cacheFieldPermDataRoot";
    /**
     * 缓存类型
     */
    String CACHE_OPERATIONRULE_ROOT_TYPE = "cacheFieldPermRootType";
    /*
     * 操作权限树，根节点存入缓存。
     */
    String CACHE_OPERATIONRULE_ROOT_KEY = "cacheFieldPermRoot";
    
    /**
     * 缓存类型
     */
    String CACHE_OPERATION_NAME_TYPE = "cacheOperationNameType";
    
    /*
     * 操作的名称的key值。
     */
    String CACHE_OPERATION_NAME_KEY = "cacheOperationNameKey";
	/*
	 * 操作权限项对象列表
	 */
	String LIST_OPERATIONRULEOBJ = "operationruleobj_list";
	/*
	 * 操作权限项对象分录。
	 */
	String ENTRY_OPRULEOBJ_ID = "operationruleobj_id";
	/*
	 * 操作权限Id
	 */
	String ENTRY_OPRULE_ID = "operationrule_id";
	/*
	 * 名称————某个操作的名称
	 */
	String ENTRY_NAME = "name";
	/*
	 * 操作
	 */
	String ENTRY_OPERATION = "operation";
	/*
	 * 操作类型
	 */
	String ENTRY_OP_TYPE = "operation_type";
	/*
	 * 操作关键值
	 */
	String ENTRY_OP_KEY = "operation_key";
	/*
	 * 启用标志
	 */
	String ENTRY_ENABLE = "enable";
	/*
	 * 公有标志
	 */
	String ENTRY_ISPUBLIC = "ispublic";
	/*
	 * 预置标志
	 */
	String ENTRY_ISPRESET = "ispreset";
	/*
	 * 指定总监
	 */
	String ENTRY_DIRECTOR = "director";
	/*
	 *例外用户 
	 */
	String ENTRY_EXCEPTUSER = "exceptuser";
	/*
	 * 例外角色
	 */
	String ENTRY_EXCEPTROLE = "exceptrole";
	/*
	 * 操作权限项可编辑实体分录
	 */
	String ENTRY_ENTITIES = "entities";
	
	/*
	 * 批量分配和编辑权限页面
	 */
	String PERM_OPRULEASSIGN_BATCH = "perm_opruleassign_batch";
	/*
	 * 模板
	 */
	String TEMPLATE = "template";
	/*
	 * 行数
	 */
	String ROW_COUNT = "rowCount";
	/*
	 * 行索引
	 */
	String ROW_INDEX = "rowIndex";
	/*
	 * 操作权限
	 */
	String PERM_OPERATIONRULE = "perm_operationrule";
	/*
	 * 操作权限项
	 */
	String PERM_OPERATIONRULEOBJ = "perm_operationruleobj";
	/*
	 * 控制对象字段
	 */
	String RULE_FIELD = "rule_field";
	
	/**
	 * 自定义参数
	 */
	/*
	 * 操作权限项ID。
	 */
	String CUSTPARAM_OPRULEOBJ_ID = "CustParam_OperationRuleObjId";
	/*
	 * 操作类型
	 */
	String CUSTPARAM_OPTYPE = "CustParam_OperationType";
	/*
	 * 实体标识
	 */
	String CUSTPARAM_ENTITYNUM = "CustParam_EntityNum";
	
	/*
	 * 应用ID
	 */
	String CUSTPARAM_APPID = "CustParam_APPID";
	
	/**
	 * 页面缓存
	 */
	String PGCACHE_FOCUSNODEID = "pageCache_FocusNodeId";
	
	/*
	 * 所有单据的树型。
	 */
	String PGCACHE_ALLBILLTREE = "pageCache_allBillTree";
}
